package io.github.meltevan.flecs;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;

/**
 * Base for queries bound to one world and one native query. Subclasses supply the world and the
 * query segment that each passes to the native calls.
 */
public abstract class QueryBase {
    protected final World world;
    protected final MemorySegment querySeg;

    // Runs the query, reads the 31 components of each matched entity and passes them with the iterator to the callback.
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X, Y, Z, AA, AB, AC, AD, AE> void each(
            Class<A> acA, Class<B> acB, Class<C> acC, Class<D> acD, Class<E> acE, Class<F> acF, Class<G> acG,
            Class<H> acH, Class<I> acI, Class<J> acJ, Class<K> acK, Class<L> acL, Class<M> acM, Class<N> acN,
            Class<O> acO, Class<P> acP, Class<Q> acQ, Class<R> acR, Class<S> acS, Class<T> acT, Class<U> acU,
            Class<V> acV, Class<W> acW, Class<X> acX, Class<Y> acY, Class<Z> acZ,
            Class<AA> acAA, Class<AB> acAB, Class<AC> acAC, Class<AD> acAD, Class<AE> acAE,
            Component31WithIterCallback<A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X, Y, Z, AA, AB, AC, AD, AE> callback) {
        // This check runs before any native call, so if it fails no iterator is created and no
        // arena is opened.
        checkDestroyed();

        // The iterator struct and everything read through iterSeg live in this confined arena.
        // They are freed when the try block ends, so neither the Iter nor any segment may be used
        // after each returns or from another thread.
        try (Arena tmpArena = Arena.ofConfined()) {
            // The returned struct is allocated in tmpArena, so iterSeg is only valid inside this
            // block.
            MemorySegment iterSeg = flecs_h.ecs_query_iter(tmpArena, this.world.worldSeg(), this.querySeg);

            // A zero address is treated as a failed iterator creation and reported before any
            // field is read.
            if (iterSeg.address() == 0) {
                throw new IllegalStateException("ecs_query_iter returned a null iterator");
            }

            // Components are resolved once per call rather than per table or row. Their order here
            // must match the class arguments, which in turn match the query's terms.
            Component<A> compA = this.world.componentRegistry().getComponent(acA);
            Component<B> compB = this.world.componentRegistry().getComponent(acB);
            Component<C> compC = this.world.componentRegistry().getComponent(acC);
            Component<D> compD = this.world.componentRegistry().getComponent(acD);
            Component<E> compE = this.world.componentRegistry().getComponent(acE);
            Component<F> compF = this.world.componentRegistry().getComponent(acF);
            Component<G> compG = this.world.componentRegistry().getComponent(acG);
            Component<H> compH = this.world.componentRegistry().getComponent(acH);
            Component<I> compI = this.world.componentRegistry().getComponent(acI);
            Component<J> compJ = this.world.componentRegistry().getComponent(acJ);
            Component<K> compK = this.world.componentRegistry().getComponent(acK);
            Component<L> compL = this.world.componentRegistry().getComponent(acL);
            Component<M> compM = this.world.componentRegistry().getComponent(acM);
            Component<N> compN = this.world.componentRegistry().getComponent(acN);
            Component<O> compO = this.world.componentRegistry().getComponent(acO);
            Component<P> compP = this.world.componentRegistry().getComponent(acP);
            Component<Q> compQ = this.world.componentRegistry().getComponent(acQ);
            Component<R> compR = this.world.componentRegistry().getComponent(acR);
            Component<S> compS = this.world.componentRegistry().getComponent(acS);
            Component<T> compT = this.world.componentRegistry().getComponent(acT);
            Component<U> compU = this.world.componentRegistry().getComponent(acU);
            Component<V> compV = this.world.componentRegistry().getComponent(acV);
            Component<W> compW = this.world.componentRegistry().getComponent(acW);
            Component<X> compX = this.world.componentRegistry().getComponent(acX);
            Component<Y> compY = this.world.componentRegistry().getComponent(acY);
            Component<Z> compZ = this.world.componentRegistry().getComponent(acZ);
            Component<AA> compAA = this.world.componentRegistry().getComponent(acAA);
            Component<AB> compAB = this.world.componentRegistry().getComponent(acAB);
            Component<AC> compAC = this.world.componentRegistry().getComponent(acAC);
            Component<AD> compAD = this.world.componentRegistry().getComponent(acAD);
            Component<AE> compAE = this.world.componentRegistry().getComponent(acAE);

            // Sizes are read once and reused both for the field lookups and as the per-row stride.
            long sizeA = compA.size(), sizeB = compB.size(), sizeC = compC.size(), sizeD = compD.size(), sizeE = compE.size(), sizeF = compF.size(), sizeG = compG.size(), sizeH = compH.size(), sizeI = compI.size(), sizeJ = compJ.size(), sizeK = compK.size(), sizeL = compL.size(), sizeM = compM.size(), sizeN = compN.size(), sizeO = compO.size(), sizeP = compP.size(), sizeQ = compQ.size(), sizeR = compR.size(), sizeS = compS.size(), sizeT = compT.size(), sizeU = compU.size(), sizeV = compV.size(), sizeW = compW.size(), sizeX = compX.size(), sizeY = compY.size(), sizeZ = compZ.size(), sizeAA = compAA.size(), sizeAB = compAB.size(), sizeAC = compAC.size(), sizeAD = compAD.size(), sizeAE = compAE.size();

            // One Iter object is reused for every table and every row. It is repointed at iterSeg
            // after each advance, so the callback always sees the current table.
            Iter iter = new Iter(iterSeg, this.world);
            // Each successful call moves to the next matched table and refreshes the fields, count
            // and self flags. That is why they are all fetched again inside the loop. The loop
            // ends when no table is left.
            while (flecs_h.ecs_iter_next(iterSeg)) {
                iter.setIterSeg(iterSeg);

                // Field indices are zero-based and must follow the term order of the query: index
                // 0 is A and index 30 is AE. The size passed must be that component's size, since
                // it is also the stride used when reading rows below.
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
                MemorySegment fieldAD = flecs_h.ecs_field_w_size(iterSeg, sizeAD, (byte) 29);
                MemorySegment fieldAE = flecs_h.ecs_field_w_size(iterSeg, sizeAE, (byte) 30);

                // The number of entities in the current table; when it is zero the callback is not
                // called for this table.
                int count = ecs_iter_t.count(iterSeg);
                // A field that is not "self" is matched on another entity rather than on each row,
                // so its array holds one shared value instead of one per entity. The reads below
                // depend on this flag to pick the row offset.
                boolean selfA = flecs_h.ecs_field_is_self(iterSeg, (byte) 0);
                boolean selfB = flecs_h.ecs_field_is_self(iterSeg, (byte) 1);
                boolean selfC = flecs_h.ecs_field_is_self(iterSeg, (byte) 2);
                boolean selfD = flecs_h.ecs_field_is_self(iterSeg, (byte) 3);
                boolean selfE = flecs_h.ecs_field_is_self(iterSeg, (byte) 4);
                boolean selfF = flecs_h.ecs_field_is_self(iterSeg, (byte) 5);
                boolean selfG = flecs_h.ecs_field_is_self(iterSeg, (byte) 6);
                boolean selfH = flecs_h.ecs_field_is_self(iterSeg, (byte) 7);
                boolean selfI = flecs_h.ecs_field_is_self(iterSeg, (byte) 8);
                boolean selfJ = flecs_h.ecs_field_is_self(iterSeg, (byte) 9);
                boolean selfK = flecs_h.ecs_field_is_self(iterSeg, (byte) 10);
                boolean selfL = flecs_h.ecs_field_is_self(iterSeg, (byte) 11);
                boolean selfM = flecs_h.ecs_field_is_self(iterSeg, (byte) 12);
                boolean selfN = flecs_h.ecs_field_is_self(iterSeg, (byte) 13);
                boolean selfO = flecs_h.ecs_field_is_self(iterSeg, (byte) 14);
                boolean selfP = flecs_h.ecs_field_is_self(iterSeg, (byte) 15);
                boolean selfQ = flecs_h.ecs_field_is_self(iterSeg, (byte) 16);
                boolean selfR = flecs_h.ecs_field_is_self(iterSeg, (byte) 17);
                boolean selfS = flecs_h.ecs_field_is_self(iterSeg, (byte) 18);
                boolean selfT = flecs_h.ecs_field_is_self(iterSeg, (byte) 19);
                boolean selfU = flecs_h.ecs_field_is_self(iterSeg, (byte) 20);
                boolean selfV = flecs_h.ecs_field_is_self(iterSeg, (byte) 21);
                boolean selfW = flecs_h.ecs_field_is_self(iterSeg, (byte) 22);
                boolean selfX = flecs_h.ecs_field_is_self(iterSeg, (byte) 23);
                boolean selfY = flecs_h.ecs_field_is_self(iterSeg, (byte) 24);
                boolean selfZ = flecs_h.ecs_field_is_self(iterSeg, (byte) 25);
                boolean selfAA = flecs_h.ecs_field_is_self(iterSeg, (byte) 26);
                boolean selfAB = flecs_h.ecs_field_is_self(iterSeg, (byte) 27);
                boolean selfAC = flecs_h.ecs_field_is_self(iterSeg, (byte) 28);
                boolean selfAD = flecs_h.ecs_field_is_self(iterSeg, (byte) 29);
                boolean selfAE = flecs_h.ecs_field_is_self(iterSeg, (byte) 30);

                // Rows are visited in table order, from 0 to count minus 1.
                for (int i = 0; i < count; i++) {
                    // A zero address means the field has no data for this table, as with an
                    // optional term the table lacks, so null is passed instead of reading.
                    // Otherwise the byte offset is row times size when the field is owned, e.g. i
                    // = 3 with sizeA = 12 reads at 36. When it is not owned, every row reads the
                    // single value at offset 0.
                    A ca = fieldA.address() == 0 ? null : compA.read(fieldA, (selfA ? i : 0) * sizeA);
                    B cb = fieldB.address() == 0 ? null : compB.read(fieldB, (selfB ? i : 0) * sizeB);
                    C cc = fieldC.address() == 0 ? null : compC.read(fieldC, (selfC ? i : 0) * sizeC);
                    D cd = fieldD.address() == 0 ? null : compD.read(fieldD, (selfD ? i : 0) * sizeD);
                    E ce = fieldE.address() == 0 ? null : compE.read(fieldE, (selfE ? i : 0) * sizeE);
                    F cf = fieldF.address() == 0 ? null : compF.read(fieldF, (selfF ? i : 0) * sizeF);
                    G cg = fieldG.address() == 0 ? null : compG.read(fieldG, (selfG ? i : 0) * sizeG);
                    H ch = fieldH.address() == 0 ? null : compH.read(fieldH, (selfH ? i : 0) * sizeH);
                    I ci = fieldI.address() == 0 ? null : compI.read(fieldI, (selfI ? i : 0) * sizeI);
                    J cj = fieldJ.address() == 0 ? null : compJ.read(fieldJ, (selfJ ? i : 0) * sizeJ);
                    K ck = fieldK.address() == 0 ? null : compK.read(fieldK, (selfK ? i : 0) * sizeK);
                    L cl = fieldL.address() == 0 ? null : compL.read(fieldL, (selfL ? i : 0) * sizeL);
                    M cm = fieldM.address() == 0 ? null : compM.read(fieldM, (selfM ? i : 0) * sizeM);
                    N cn = fieldN.address() == 0 ? null : compN.read(fieldN, (selfN ? i : 0) * sizeN);
                    O co = fieldO.address() == 0 ? null : compO.read(fieldO, (selfO ? i : 0) * sizeO);
                    P cp = fieldP.address() == 0 ? null : compP.read(fieldP, (selfP ? i : 0) * sizeP);
                    Q cq = fieldQ.address() == 0 ? null : compQ.read(fieldQ, (selfQ ? i : 0) * sizeQ);
                    R cr = fieldR.address() == 0 ? null : compR.read(fieldR, (selfR ? i : 0) * sizeR);
                    S cs = fieldS.address() == 0 ? null : compS.read(fieldS, (selfS ? i : 0) * sizeS);
                    T ct = fieldT.address() == 0 ? null : compT.read(fieldT, (selfT ? i : 0) * sizeT);
                    U cu = fieldU.address() == 0 ? null : compU.read(fieldU, (selfU ? i : 0) * sizeU);
                    V cv = fieldV.address() == 0 ? null : compV.read(fieldV, (selfV ? i : 0) * sizeV);
                    W cw = fieldW.address() == 0 ? null : compW.read(fieldW, (selfW ? i : 0) * sizeW);
                    X cx = fieldX.address() == 0 ? null : compX.read(fieldX, (selfX ? i : 0) * sizeX);
                    Y cy = fieldY.address() == 0 ? null : compY.read(fieldY, (selfY ? i : 0) * sizeY);
                    Z cz = fieldZ.address() == 0 ? null : compZ.read(fieldZ, (selfZ ? i : 0) * sizeZ);
                    AA caa = fieldAA.address() == 0 ? null : compAA.read(fieldAA, (selfAA ? i : 0) * sizeAA);
                    AB cab = fieldAB.address() == 0 ? null : compAB.read(fieldAB, (selfAB ? i : 0) * sizeAB);
                    AC cac = fieldAC.address() == 0 ? null : compAC.read(fieldAC, (selfAC ? i : 0) * sizeAC);
                    AD cad = fieldAD.address() == 0 ? null : compAD.read(fieldAD, (selfAD ? i : 0) * sizeAD);
                    AE cae = fieldAE.address() == 0 ? null : compAE.read(fieldAE, (selfAE ? i : 0) * sizeAE);
                    // The callback receives the shared Iter, the row index within the current
                    // table and the 31 values. Any of those values is null when its field had no
                    // data for this table.
                    callback.accept(iter, i, ca, cb, cc, cd, ce, cf, cg, ch, ci, cj, ck, cl, cm, cn, co, cp, cq, cr, cs, ct, cu, cv, cw, cx, cy, cz, caa, cab, cac, cad, cae);
                }
            }
        }
    }
}
