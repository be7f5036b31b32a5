package io.github.meltevan.flecs;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;

/**
 * Base for query wrappers that hold the owning world and the native query handle. Iteration here
 * always goes through the world's component registry and its native world segment.
 */
public abstract class QueryBase {
    protected final World world;
    protected final MemorySegment querySeg;

    /**
     * Find the first entity matching the query and predicate test.
     *
     * @param componentClassA Class of first component to read
     * @param predicate     predicate to test each entity's components
     * @param <A>           type of first component to read
     * @return              entity ID of the first matching entity, or 0 if none found
     */
    public <
            A, B, C, D, E, F, G, H, I, J,
            K, L, M, N, O, P, Q, R, S, T,
            U, V, W, X, Y, Z, AA, AB, AC
            > long find(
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
            Class<AC> componentClassAC,
            Component29Predicate<A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X, Y, Z, AA, AB, AC> predicate
    ) {
        // Fails before any native call if this query was already destroyed, so the native handle
        // below is never passed in after release.
        this.checkDestroyed();

        // The iterator struct is allocated in this confined arena, so it is freed when the block
        // exits, including on the early return. It may only be used from the calling thread.
        try (Arena tmpArena = Arena.ofConfined()) {
            MemorySegment iterSeg = flecs_h.ecs_query_iter(tmpArena, this.world.worldSeg(), this.querySeg);
            // An iterator at address 0 cannot be advanced, so this fails fast instead of passing
            // it to ecs_iter_next.
            if (iterSeg.address() == 0) {
                throw new IllegalStateException("ecs_query_iter returned a null iterator");
            }

            // Registry lookups are done once, before the loop, rather than per batch or per row.
            // The order A..AC must match the query's term order, because each component is later
            // read from field index 0..28 in that same order.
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
            Component<X> componentX = this.world.componentRegistry().getComponent(componentClassX);
            Component<Y> componentY = this.world.componentRegistry().getComponent(componentClassY);
            Component<Z> componentZ = this.world.componentRegistry().getComponent(componentClassZ);
            Component<AA> componentAA = this.world.componentRegistry().getComponent(componentClassAA);
            Component<AB> componentAB = this.world.componentRegistry().getComponent(componentClassAB);
            Component<AC> componentAC = this.world.componentRegistry().getComponent(componentClassAC);

            // Each size is used twice: as the element size given to ecs_field_w_size and as the
            // byte stride between rows. It must equal the native size of the term's component.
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
            long sizeX = componentX.size();
            long sizeY = componentY.size();
            long sizeZ = componentZ.size();
            long sizeAA = componentAA.size();
            long sizeAB = componentAB.size();
            long sizeAC = componentAC.size();

            // Each step yields one batch of matching entities. Running the loop to exhaustion lets
            // ecs_iter_next finish the iterator itself, so no ecs_iter_fini is needed on the
            // fall-through path.
            while (flecs_h.ecs_iter_next(iterSeg)) {
                MemorySegment entities = ecs_iter_t.entities(iterSeg);
                // The byte argument is the zero-based term index within the query. Fields and
                // sizes must be re-fetched on every batch because the data pointers change from
                // batch to batch.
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
                MemorySegment fieldV = flecs_h.ecs_field_w_size(iterSeg, sizeV, (byte) 21);
                MemorySegment fieldW = flecs_h.ecs_field_w_size(iterSeg, sizeW, (byte) 22);
                MemorySegment fieldX = flecs_h.ecs_field_w_size(iterSeg, sizeX, (byte) 23);
                MemorySegment fieldY = flecs_h.ecs_field_w_size(iterSeg, sizeY, (byte) 24);
                MemorySegment fieldZ = flecs_h.ecs_field_w_size(iterSeg, sizeZ, (byte) 25);
                MemorySegment fieldAA = flecs_h.ecs_field_w_size(iterSeg, sizeAA, (byte) 26);
                MemorySegment fieldAB = flecs_h.ecs_field_w_size(iterSeg, sizeAB, (byte) 27);
                MemorySegment fieldAC = flecs_h.ecs_field_w_size(iterSeg, sizeAC, (byte) 28);

                // This is the number of entity rows in the current batch. A batch with count 0
                // skips the inner loop.
                int count = ecs_iter_t.count(iterSeg);

                // A self field holds one value per row. A non-self field holds a single value,
                // taken from another entity, that is shared by every row in the batch. Like the
                // data pointers, these flags are re-read on every batch.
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
                boolean isSelfV = flecs_h.ecs_field_is_self(iterSeg, (byte) 21);
                boolean isSelfW = flecs_h.ecs_field_is_self(iterSeg, (byte) 22);
                boolean isSelfX = flecs_h.ecs_field_is_self(iterSeg, (byte) 23);
                boolean isSelfY = flecs_h.ecs_field_is_self(iterSeg, (byte) 24);
                boolean isSelfZ = flecs_h.ecs_field_is_self(iterSeg, (byte) 25);
                boolean isSelfAA = flecs_h.ecs_field_is_self(iterSeg, (byte) 26);
                boolean isSelfAB = flecs_h.ecs_field_is_self(iterSeg, (byte) 27);
                boolean isSelfAC = flecs_h.ecs_field_is_self(iterSeg, (byte) 28);


                // Rows are scanned in order, and the first row whose components pass the predicate
                // wins.
                for (int i = 0; i < count; i++) {
                    // A field at address 0 has no data in this batch, so the predicate receives
                    // null for that component. Otherwise the byte offset is row times size for a
                    // self field and 0 for a shared one. For example, with a size of 12, row 3
                    // reads at offset 36 when the field is self, and always at offset 0 when it is
                    // not. The cast to long keeps row times size from overflowing int.
                    A  componentInstanceA  = fieldA.address()  == 0 ? null : componentA.read(fieldA,   (isSelfA  ? (long)i : 0L) * sizeA );
                    B  componentInstanceB  = fieldB.address()  == 0 ? null : componentB.read(fieldB,   (isSelfB  ? (long)i : 0L) * sizeB );
                    C  componentInstanceC  = fieldC.address()  == 0 ? null : componentC.read(fieldC,   (isSelfC  ? (long)i : 0L) * sizeC );
                    D  componentInstanceD  = fieldD.address()  == 0 ? null : componentD.read(fieldD,   (isSelfD  ? (long)i : 0L) * sizeD );
                    E  componentInstanceE  = fieldE.address()  == 0 ? null : componentE.read(fieldE,   (isSelfE  ? (long)i : 0L) * sizeE );
                    F  componentInstanceF  = fieldF.address()  == 0 ? null : componentF.read(fieldF,   (isSelfF  ? (long)i : 0L) * sizeF );
                    G  componentInstanceG  = fieldG.address()  == 0 ? null : componentG.read(fieldG,   (isSelfG  ? (long)i : 0L) * sizeG );
                    H  componentInstanceH  = fieldH.address()  == 0 ? null : componentH.read(fieldH,   (isSelfH  ? (long)i : 0L) * sizeH );
                    I  componentInstanceI  = fieldI.address()  == 0 ? null : componentI.read(fieldI,   (isSelfI  ? (long)i : 0L) * sizeI );
                    J  componentInstanceJ  = fieldJ.address()  == 0 ? null : componentJ.read(fieldJ,   (isSelfJ  ? (long)i : 0L) * sizeJ );
                    K  componentInstanceK  = fieldK.address()  == 0 ? null : componentK.read(fieldK,   (isSelfK  ? (long)i : 0L) * sizeK );
                    L  componentInstanceL  = fieldL.address()  == 0 ? null : componentL.read(fieldL,   (isSelfL  ? (long)i : 0L) * sizeL );
                    M  componentInstanceM  = fieldM.address()  == 0 ? null : componentM.read(fieldM,   (isSelfM  ? (long)i : 0L) * sizeM );
                    N  componentInstanceN  = fieldN.address()  == 0 ? null : componentN.read(fieldN,   (isSelfN  ? (long)i : 0L) * sizeN );
                    O  componentInstanceO  = fieldO.address()  == 0 ? null : componentO.read(fieldO,   (isSelfO  ? (long)i : 0L) * sizeO );
                    P  componentInstanceP  = fieldP.address()  == 0 ? null : componentP.read(fieldP,   (isSelfP  ? (long)i : 0L) * sizeP );
                    Q  componentInstanceQ  = fieldQ.address()  == 0 ? null : componentQ.read(fieldQ,   (isSelfQ  ? (long)i : 0L) * sizeQ );
                    R  componentInstanceR  = fieldR.address()  == 0 ? null : componentR.read(fieldR,   (isSelfR  ? (long)i : 0L) * sizeR );
                    S  componentInstanceS  = fieldS.address()  == 0 ? null : componentS.read(fieldS,   (isSelfS  ? (long)i : 0L) * sizeS );
                    T  componentInstanceT  = fieldT.address()  == 0 ? null : componentT.read(fieldT,   (isSelfT  ? (long)i : 0L) * sizeT );
                    U  componentInstanceU  = fieldU.address()  == 0 ? null : componentU.read(fieldU,   (isSelfU  ? (long)i : 0L) * sizeU );
                    V  componentInstanceV  = fieldV.address()  == 0 ? null : componentV.read(fieldV,   (isSelfV  ? (long)i : 0L) * sizeV );
                    W  componentInstanceW  = fieldW.address()  == 0 ? null : componentW.read(fieldW,   (isSelfW  ? (long)i : 0L) * sizeW );
                    X  componentInstanceX  = fieldX.address()  == 0 ? null : componentX.read(fieldX,   (isSelfX  ? (long)i : 0L) * sizeX );
                    Y  componentInstanceY  = fieldY.address()  == 0 ? null : componentY.read(fieldY,   (isSelfY  ? (long)i : 0L) * sizeY );
                    Z  componentInstanceZ  = fieldZ.address()  == 0 ? null : componentZ.read(fieldZ,   (isSelfZ  ? (long)i : 0L) * sizeZ );
                    AA componentInstanceAA = fieldAA.address() == 0 ? null : componentAA.read(fieldAA, (isSelfAA ? (long)i : 0L) * sizeAA);
                    AB componentInstanceAB = fieldAB.address() == 0 ? null : componentAB.read(fieldAB, (isSelfAB ? (long)i : 0L) * sizeAB);
                    AC componentInstanceAC = fieldAC.address() == 0 ? null : componentAC.read(fieldAC, (isSelfAC ? (long)i : 0L) * sizeAC);

                    // All 29 values are passed in term order, and any of them may be null as
                    // described above.
                    if (predicate.test(
                            componentInstanceA, componentInstanceB, componentInstanceC, componentInstanceD, componentInstanceE,
                            componentInstanceF, componentInstanceG, componentInstanceH, componentInstanceI, componentInstanceJ,
                            componentInstanceK, componentInstanceL, componentInstanceM, componentInstanceN, componentInstanceO,
                            componentInstanceP, componentInstanceQ, componentInstanceR, componentInstanceS, componentInstanceT,
                            componentInstanceU, componentInstanceV, componentInstanceW, componentInstanceX, componentInstanceY,
                            componentInstanceZ, componentInstanceAA, componentInstanceAB, componentInstanceAC
                    )) {
                        // Iteration stops before ecs_iter_next has returned false, so the iterator
                        // has to be finished explicitly here. The arena's close alone does not run
                        // the native cleanup.
                        flecs_h.ecs_iter_fini(iterSeg);
                        // The entities array holds one 64-bit id per row, so the match is read at
                        // the same row index i used for the components.
                        return entities.getAtIndex(ValueLayout.JAVA_LONG, (long) i);
                    }
                }
            }
        }
        // 0 is returned both when the query matches no entities and when no row satisfies the
        // predicate.
        return 0L;
    }
}
