package io.github.meltevan.flecs;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;

/**
 * This is the base for query wrappers. It holds the owning world and the native query handle that
 * find iterates over.
 */
public abstract class QueryBase {
    protected final World world;
    protected final MemorySegment querySeg;

    /**
     * Returns the id of the first matched entity whose 31 component values satisfy the predicate,
     * or 0 when no entity does. Each class argument is read from the query field with the same
     * position, 0 through 30, so the argument order must match the order of the query's terms.
     */
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X, Y, Z, AA, AB, AC, AD, AE> long find(Class<A> componentClassA, Class<B> componentClassB, Class<C> componentClassC, Class<D> componentClassD, Class<E> componentClassE, Class<F> componentClassF, Class<G> componentClassG, Class<H> componentClassH, Class<I> componentClassI, Class<J> componentClassJ, Class<K> componentClassK, Class<L> componentClassL, Class<M> componentClassM, Class<N> componentClassN, Class<O> componentClassO, Class<P> componentClassP, Class<Q> componentClassQ, Class<R> componentClassR, Class<S> componentClassS, Class<T> componentClassT, Class<U> componentClassU, Class<V> componentClassV, Class<W> componentClassW, Class<X> componentClassX, Class<Y> componentClassY, Class<Z> componentClassZ, Class<AA> componentClassAA, Class<AB> componentClassAB, Class<AC> componentClassAC, Class<AD> componentClassAD, Class<AE> componentClassAE, Component31Predicate<A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X, Y, Z, AA, AB, AC, AD, AE> predicate) {
        // This check runs before querySeg or the world is handed to native code.
        this.checkDestroyed();
        // The iterator struct is allocated in this confined arena and freed when the try block
        // ends. It must not escape this method or be used from another thread.
        try (Arena tmpArena = Arena.ofConfined()) {
            // ecs_query_iter returns the iterator struct by value, so the binding needs an
            // allocator for the result; tmpArena plays that role.
            MemorySegment itSeg = flecs_h.ecs_query_iter(tmpArena, this.world.worldSeg(), this.querySeg);
            // This guards against a failed allocation before any field access dereferences the
            // iterator.
            if (itSeg.address() == 0) {
                throw new IllegalStateException("ecs_query_iter returned a null iterator");
            }

            // Components are resolved once per call rather than once per entity. A class that the
            // registry cannot resolve fails here, before any rows are visited.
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
            final Component<AC> componentAC = this.world.componentRegistry().getComponent(componentClassAC);
            final Component<AD> componentAD = this.world.componentRegistry().getComponent(componentClassAD);
            final Component<AE> componentAE = this.world.componentRegistry().getComponent(componentClassAE);

            // Each size serves twice: it is the element size passed to ecs_field_w_size, and it is
            // the stride between rows when reading.
            final long cachedSizeA = componentA.size();
            final long cachedSizeB = componentB.size();
            final long cachedSizeC = componentC.size();
            final long cachedSizeD = componentD.size();
            final long cachedSizeE = componentE.size();
            final long cachedSizeF = componentF.size();
            final long cachedSizeG = componentG.size();
            final long cachedSizeH = componentH.size();
            final long cachedSizeI = componentI.size();
            final long cachedSizeJ = componentJ.size();
            final long cachedSizeK = componentK.size();
            final long cachedSizeL = componentL.size();
            final long cachedSizeM = componentM.size();
            final long cachedSizeN = componentN.size();
            final long cachedSizeO = componentO.size();
            final long cachedSizeP = componentP.size();
            final long cachedSizeQ = componentQ.size();
            final long cachedSizeR = componentR.size();
            final long cachedSizeS = componentS.size();
            final long cachedSizeT = componentT.size();
            final long cachedSizeU = componentU.size();
            final long cachedSizeV = componentV.size();
            final long cachedSizeW = componentW.size();
            final long cachedSizeX = componentX.size();
            final long cachedSizeY = componentY.size();
            final long cachedSizeZ = componentZ.size();
            final long cachedSizeAA = componentAA.size();
            final long cachedSizeAB = componentAB.size();
            final long cachedSizeAC = componentAC.size();
            final long cachedSizeAD = componentAD.size();
            final long cachedSizeAE = componentAE.size();

            // Each successful call advances to the next batch of matching entities. Field arrays,
            // the count and the self flags are valid only for the current batch, so they are
            // fetched again inside the loop.
            while (flecs_h.ecs_iter_next(itSeg)) {
                MemorySegment entitiesArray = ecs_iter_t.entities(itSeg);
                // The field index is a byte in the native signature. Indexes 0 to 30 fit easily
                // within that range.
                MemorySegment arrayA = flecs_h.ecs_field_w_size(itSeg, cachedSizeA, (byte) 0);
                MemorySegment arrayB = flecs_h.ecs_field_w_size(itSeg, cachedSizeB, (byte) 1);
                MemorySegment arrayC = flecs_h.ecs_field_w_size(itSeg, cachedSizeC, (byte) 2);
                MemorySegment arrayD = flecs_h.ecs_field_w_size(itSeg, cachedSizeD, (byte) 3);
                MemorySegment arrayE = flecs_h.ecs_field_w_size(itSeg, cachedSizeE, (byte) 4);
                MemorySegment arrayF = flecs_h.ecs_field_w_size(itSeg, cachedSizeF, (byte) 5);
                MemorySegment arrayG = flecs_h.ecs_field_w_size(itSeg, cachedSizeG, (byte) 6);
                MemorySegment arrayH = flecs_h.ecs_field_w_size(itSeg, cachedSizeH, (byte) 7);
                MemorySegment arrayI = flecs_h.ecs_field_w_size(itSeg, cachedSizeI, (byte) 8);
                MemorySegment arrayJ = flecs_h.ecs_field_w_size(itSeg, cachedSizeJ, (byte) 9);
                MemorySegment arrayK = flecs_h.ecs_field_w_size(itSeg, cachedSizeK, (byte) 10);
                MemorySegment arrayL = flecs_h.ecs_field_w_size(itSeg, cachedSizeL, (byte) 11);
                MemorySegment arrayM = flecs_h.ecs_field_w_size(itSeg, cachedSizeM, (byte) 12);
                MemorySegment arrayN = flecs_h.ecs_field_w_size(itSeg, cachedSizeN, (byte) 13);
                MemorySegment arrayO = flecs_h.ecs_field_w_size(itSeg, cachedSizeO, (byte) 14);
                MemorySegment arrayP = flecs_h.ecs_field_w_size(itSeg, cachedSizeP, (byte) 15);
                MemorySegment arrayQ = flecs_h.ecs_field_w_size(itSeg, cachedSizeQ, (byte) 16);
                MemorySegment arrayR = flecs_h.ecs_field_w_size(itSeg, cachedSizeR, (byte) 17);
                MemorySegment arrayS = flecs_h.ecs_field_w_size(itSeg, cachedSizeS, (byte) 18);
                MemorySegment arrayT = flecs_h.ecs_field_w_size(itSeg, cachedSizeT, (byte) 19);
                MemorySegment arrayU = flecs_h.ecs_field_w_size(itSeg, cachedSizeU, (byte) 20);
                MemorySegment arrayV = flecs_h.ecs_field_w_size(itSeg, cachedSizeV, (byte) 21);
                MemorySegment arrayW = flecs_h.ecs_field_w_size(itSeg, cachedSizeW, (byte) 22);
                MemorySegment arrayX = flecs_h.ecs_field_w_size(itSeg, cachedSizeX, (byte) 23);
                MemorySegment arrayY = flecs_h.ecs_field_w_size(itSeg, cachedSizeY, (byte) 24);
                MemorySegment arrayZ = flecs_h.ecs_field_w_size(itSeg, cachedSizeZ, (byte) 25);
                MemorySegment arrayAA = flecs_h.ecs_field_w_size(itSeg, cachedSizeAA, (byte) 26);
                MemorySegment arrayAB = flecs_h.ecs_field_w_size(itSeg, cachedSizeAB, (byte) 27);
                MemorySegment arrayAC = flecs_h.ecs_field_w_size(itSeg, cachedSizeAC, (byte) 28);
                MemorySegment arrayAD = flecs_h.ecs_field_w_size(itSeg, cachedSizeAD, (byte) 29);
                MemorySegment arrayAE = flecs_h.ecs_field_w_size(itSeg, cachedSizeAE, (byte) 30);
                // A batch may have a count of zero. In that case no reads happen and the loop
                // moves on to the next batch.
                int count = ecs_iter_t.count(itSeg);

                // Self flags can differ from batch to batch, so they are queried again on each
                // pass instead of once before the loop.
                boolean selfA = flecs_h.ecs_field_is_self(itSeg, (byte) 0);
                boolean selfB = flecs_h.ecs_field_is_self(itSeg, (byte) 1);
                boolean selfC = flecs_h.ecs_field_is_self(itSeg, (byte) 2);
                boolean selfD = flecs_h.ecs_field_is_self(itSeg, (byte) 3);
                boolean selfE = flecs_h.ecs_field_is_self(itSeg, (byte) 4);
                boolean selfF = flecs_h.ecs_field_is_self(itSeg, (byte) 5);
                boolean selfG = flecs_h.ecs_field_is_self(itSeg, (byte) 6);
                boolean selfH = flecs_h.ecs_field_is_self(itSeg, (byte) 7);
                boolean selfI = flecs_h.ecs_field_is_self(itSeg, (byte) 8);
                boolean selfJ = flecs_h.ecs_field_is_self(itSeg, (byte) 9);
                boolean selfK = flecs_h.ecs_field_is_self(itSeg, (byte) 10);
                boolean selfL = flecs_h.ecs_field_is_self(itSeg, (byte) 11);
                boolean selfM = flecs_h.ecs_field_is_self(itSeg, (byte) 12);
                boolean selfN = flecs_h.ecs_field_is_self(itSeg, (byte) 13);
                boolean selfO = flecs_h.ecs_field_is_self(itSeg, (byte) 14);
                boolean selfP = flecs_h.ecs_field_is_self(itSeg, (byte) 15);
                boolean selfQ = flecs_h.ecs_field_is_self(itSeg, (byte) 16);
                boolean selfR = flecs_h.ecs_field_is_self(itSeg, (byte) 17);
                boolean selfS = flecs_h.ecs_field_is_self(itSeg, (byte) 18);
                boolean selfT = flecs_h.ecs_field_is_self(itSeg, (byte) 19);
                boolean selfU = flecs_h.ecs_field_is_self(itSeg, (byte) 20);
                boolean selfV = flecs_h.ecs_field_is_self(itSeg, (byte) 21);
                boolean selfW = flecs_h.ecs_field_is_self(itSeg, (byte) 22);
                boolean selfX = flecs_h.ecs_field_is_self(itSeg, (byte) 23);
                boolean selfY = flecs_h.ecs_field_is_self(itSeg, (byte) 24);
                boolean selfZ = flecs_h.ecs_field_is_self(itSeg, (byte) 25);
                boolean selfAA = flecs_h.ecs_field_is_self(itSeg, (byte) 26);
                boolean selfAB = flecs_h.ecs_field_is_self(itSeg, (byte) 27);
                boolean selfAC = flecs_h.ecs_field_is_self(itSeg, (byte) 28);
                boolean selfAD = flecs_h.ecs_field_is_self(itSeg, (byte) 29);
                boolean selfAE = flecs_h.ecs_field_is_self(itSeg, (byte) 30);

                for (int i = 0; i < count; i++) {
                    // A zero address means this batch has no data for the field, so the predicate
                    // gets null for it and must accept nulls. The byte offset is row times
                    // component size: row 3 of a 12-byte component reads at offset 36. A field
                    // that is not owned by the entity points at a single shared value, so every
                    // row reads offset 0.
                    final A ca = arrayA.address() == 0 ? null : componentA.read(arrayA, (selfA ? i : 0) * cachedSizeA);
                    final B cb = arrayB.address() == 0 ? null : componentB.read(arrayB, (selfB ? i : 0) * cachedSizeB);
                    final C cc = arrayC.address() == 0 ? null : componentC.read(arrayC, (selfC ? i : 0) * cachedSizeC);
                    final D cd = arrayD.address() == 0 ? null : componentD.read(arrayD, (selfD ? i : 0) * cachedSizeD);
                    final E ce = arrayE.address() == 0 ? null : componentE.read(arrayE, (selfE ? i : 0) * cachedSizeE);
                    final F cf = arrayF.address() == 0 ? null : componentF.read(arrayF, (selfF ? i : 0) * cachedSizeF);
                    final G cg = arrayG.address() == 0 ? null : componentG.read(arrayG, (selfG ? i : 0) * cachedSizeG);
                    final H ch = arrayH.address() == 0 ? null : componentH.read(arrayH, (selfH ? i : 0) * cachedSizeH);
                    final I ci = arrayI.address() == 0 ? null : componentI.read(arrayI, (selfI ? i : 0) * cachedSizeI);
                    final J cj = arrayJ.address() == 0 ? null : componentJ.read(arrayJ, (selfJ ? i : 0) * cachedSizeJ);
                    final K ck = arrayK.address() == 0 ? null : componentK.read(arrayK, (selfK ? i : 0) * cachedSizeK);
                    final L cl = arrayL.address() == 0 ? null : componentL.read(arrayL, (selfL ? i : 0) * cachedSizeL);
                    final M cm = arrayM.address() == 0 ? null : componentM.read(arrayM, (selfM ? i : 0) * cachedSizeM);
                    final N cn = arrayN.address() == 0 ? null : componentN.read(arrayN, (selfN ? i : 0) * cachedSizeN);
                    final O co = arrayO.address() == 0 ? null : componentO.read(arrayO, (selfO ? i : 0) * cachedSizeO);
                    final P cp = arrayP.address() == 0 ? null : componentP.read(arrayP, (selfP ? i : 0) * cachedSizeP);
                    final Q cq = arrayQ.address() == 0 ? null : componentQ.read(arrayQ, (selfQ ? i : 0) * cachedSizeQ);
                    final R cr = arrayR.address() == 0 ? null : componentR.read(arrayR, (selfR ? i : 0) * cachedSizeR);
                    final S cs = arrayS.address() == 0 ? null : componentS.read(arrayS, (selfS ? i : 0) * cachedSizeS);
                    final T ct = arrayT.address() == 0 ? null : componentT.read(arrayT, (selfT ? i : 0) * cachedSizeT);
                    final U cu = arrayU.address() == 0 ? null : componentU.read(arrayU, (selfU ? i : 0) * cachedSizeU);
                    final V cv = arrayV.address() == 0 ? null : componentV.read(arrayV, (selfV ? i : 0) * cachedSizeV);
                    final W cw = arrayW.address() == 0 ? null : componentW.read(arrayW, (selfW ? i : 0) * cachedSizeW);
                    final X cx = arrayX.address() == 0 ? null : componentX.read(arrayX, (selfX ? i : 0) * cachedSizeX);
                    final Y cy = arrayY.address() == 0 ? null : componentY.read(arrayY, (selfY ? i : 0) * cachedSizeY);
                    final Z cz = arrayZ.address() == 0 ? null : componentZ.read(arrayZ, (selfZ ? i : 0) * cachedSizeZ);
                    final AA caa = arrayAA.address() == 0 ? null : componentAA.read(arrayAA, (selfAA ? i : 0) * cachedSizeAA);
                    final AB cab = arrayAB.address() == 0 ? null : componentAB.read(arrayAB, (selfAB ? i : 0) * cachedSizeAB);
                    final AC cac = arrayAC.address() == 0 ? null : componentAC.read(arrayAC, (selfAC ? i : 0) * cachedSizeAC);
                    final AD cad = arrayAD.address() == 0 ? null : componentAD.read(arrayAD, (selfAD ? i : 0) * cachedSizeAD);
                    final AE cae = arrayAE.address() == 0 ? null : componentAE.read(arrayAE, (selfAE ? i : 0) * cachedSizeAE);

                    // The predicate sees values in argument order. The first true result ends the
                    // whole search, so no later rows or batches are visited.
                    if (predicate.test(ca, cb, cc, cd, ce, cf, cg, ch, ci, cj, ck, cl, cm, cn, co, cp, cq, cr, cs, ct, cu, cv, cw, cx, cy, cz, caa, cab, cac, cad, cae)) {
                        // Iteration is stopped before it is exhausted, so the iterator is finished
                        // by hand here. When ecs_iter_next returns false, flecs cleans the
                        // iterator up itself, which is why the normal loop exit has no matching
                        // call.
                        flecs_h.ecs_iter_fini(itSeg);
                        // Entity ids are 64-bit values stored in row order, so row i of the
                        // components matches element i of this array.
                        return entitiesArray.getAtIndex(ValueLayout.JAVA_LONG, i);
                    }
                }
            }
        }
        // This is reached only when every batch ran out without a match. A return value of 0
        // therefore means no match was found.
        return 0;
    }
}
