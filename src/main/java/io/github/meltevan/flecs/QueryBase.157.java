package io.github.meltevan.flecs;

import static io.github.meltevan.flecs.flecs_h.*;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;

/**
 * Base for query types. It holds the owning world and the native query segment that each()
 * iterates over.
 */
public abstract class QueryBase {

    protected final World world;
    protected final MemorySegment querySeg;

    /**
     * Visits every row matched by the query and passes the values of its 32 fields to the
     * callback, one call per row. The callback's argument order is the field order.
     */
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X, Y, Z, AA, AB, AC, AD, AE, AF> void each(
            Class<A> componentClassA, Class<B> componentClassB, Class<C> componentClassC, Class<D> componentClassD, Class<E> componentClassE,
            Class<F> componentClassF, Class<G> componentClassG, Class<H> componentClassH, Class<I> componentClassI, Class<J> componentClassJ,
            Class<K> componentClassK, Class<L> componentClassL, Class<M> componentClassM, Class<N> componentClassN, Class<O> componentClassO,
            Class<P> componentClassP, Class<Q> componentClassQ, Class<R> componentClassR, Class<S> componentClassS, Class<T> componentClassT,
            Class<U> componentClassU, Class<V> componentClassV, Class<W> componentClassW, Class<X> componentClassX, Class<Y> componentClassY,
            Class<Z> componentClassZ, Class<AA> componentClassAA, Class<AB> componentClassAB, Class<AC> componentClassAC, Class<AD> componentClassAD,
            Class<AE> componentClassAE, Class<AF> componentClassAF,
            Component32Callback<A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X, Y, Z, AA, AB, AC, AD, AE, AF> callback) {
        // Fail before any native call if this query has been destroyed.
        this.checkDestroyed();
        // The confined arena owns the iterator memory and frees it when the method returns or the
        // callback throws. The iterator must not escape this method and is only usable on the
        // calling thread.
        try (Arena tmpArena = Arena.ofConfined()) {
            MemorySegment iterSeg = ecs_query_iter(tmpArena, this.world.worldSeg(), this.querySeg);
            // Reject an iterator with address 0 before ecs_iter_next can read through it.
            if (iterSeg.address() == 0L) {
                throw new IllegalStateException("ecs_query_iter returned a null iterator");
            }

            // Components are looked up once per call rather than once per row or per result.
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
            Component<AD> componentAD = this.world.componentRegistry().getComponent(componentClassAD);
            Component<AE> componentAE = this.world.componentRegistry().getComponent(componentClassAE);
            Component<AF> componentAF = this.world.componentRegistry().getComponent(componentClassAF);

            // Sizes are cached here because they set both the field size requested from the
            // iterator and the per-row stride.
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
            long sizeAD = componentAD.size();
            long sizeAE = componentAE.size();
            long sizeAF = componentAF.size();

            // Each pass handles one iterator result, whose rows share the same field pointers.
            // Iteration ends when ecs_iter_next returns false.
            while (ecs_iter_next(iterSeg)) {
                // Field indices 0 to 31 follow the order of the class arguments, so
                // componentClassA must describe the query's first term, B the second, and so on.
                // Reordering the classes without the query terms reads the wrong columns. The size
                // passed is the registered component size.
                MemorySegment fieldA = ecs_field_w_size(iterSeg, sizeA, (byte) 0);
                MemorySegment fieldB = ecs_field_w_size(iterSeg, sizeB, (byte) 1);
                MemorySegment fieldC = ecs_field_w_size(iterSeg, sizeC, (byte) 2);
                MemorySegment fieldD = ecs_field_w_size(iterSeg, sizeD, (byte) 3);
                MemorySegment fieldE = ecs_field_w_size(iterSeg, sizeE, (byte) 4);
                MemorySegment fieldF = ecs_field_w_size(iterSeg, sizeF, (byte) 5);
                MemorySegment fieldG = ecs_field_w_size(iterSeg, sizeG, (byte) 6);
                MemorySegment fieldH = ecs_field_w_size(iterSeg, sizeH, (byte) 7);
                MemorySegment fieldI = ecs_field_w_size(iterSeg, sizeI, (byte) 8);
                MemorySegment fieldJ = ecs_field_w_size(iterSeg, sizeJ, (byte) 9);
                MemorySegment fieldK = ecs_field_w_size(iterSeg, sizeK, (byte) 10);
                MemorySegment fieldL = ecs_field_w_size(iterSeg, sizeL, (byte) 11);
                MemorySegment fieldM = ecs_field_w_size(iterSeg, sizeM, (byte) 12);
                MemorySegment fieldN = ecs_field_w_size(iterSeg, sizeN, (byte) 13);
                MemorySegment fieldO = ecs_field_w_size(iterSeg, sizeO, (byte) 14);
                MemorySegment fieldP = ecs_field_w_size(iterSeg, sizeP, (byte) 15);
                MemorySegment fieldQ = ecs_field_w_size(iterSeg, sizeQ, (byte) 16);
                MemorySegment fieldR = ecs_field_w_size(iterSeg, sizeR, (byte) 17);
                MemorySegment fieldS = ecs_field_w_size(iterSeg, sizeS, (byte) 18);
                MemorySegment fieldT = ecs_field_w_size(iterSeg, sizeT, (byte) 19);
                MemorySegment fieldU = ecs_field_w_size(iterSeg, sizeU, (byte) 20);
                MemorySegment fieldV = ecs_field_w_size(iterSeg, sizeV, (byte) 21);
                MemorySegment fieldW = ecs_field_w_size(iterSeg, sizeW, (byte) 22);
                MemorySegment fieldX = ecs_field_w_size(iterSeg, sizeX, (byte) 23);
                MemorySegment fieldY = ecs_field_w_size(iterSeg, sizeY, (byte) 24);
                MemorySegment fieldZ = ecs_field_w_size(iterSeg, sizeZ, (byte) 25);
                MemorySegment fieldAA = ecs_field_w_size(iterSeg, sizeAA, (byte) 26);
                MemorySegment fieldAB = ecs_field_w_size(iterSeg, sizeAB, (byte) 27);
                MemorySegment fieldAC = ecs_field_w_size(iterSeg, sizeAC, (byte) 28);
                MemorySegment fieldAD = ecs_field_w_size(iterSeg, sizeAD, (byte) 29);
                MemorySegment fieldAE = ecs_field_w_size(iterSeg, sizeAE, (byte) 30);
                MemorySegment fieldAF = ecs_field_w_size(iterSeg, sizeAF, (byte) 31);

                // count is the number of rows in this result. The inner loop does not run when it
                // stays 0.
                int count = ecs_iter_t.count(iterSeg);
                // A result with no rows and no table is still counted as one row, so a query whose
                // terms are not read from table rows calls the callback once instead of skipping
                // the result.
                if (count == 0 && ecs_iter_t.table(iterSeg).address() == 0L) {
                    count = 1;
                }

                // The self flag is read again for each result because it can differ from one
                // result to the next.
                boolean isSelfA = ecs_field_is_self(iterSeg, (byte) 0);
                boolean isSelfB = ecs_field_is_self(iterSeg, (byte) 1);
                boolean isSelfC = ecs_field_is_self(iterSeg, (byte) 2);
                boolean isSelfD = ecs_field_is_self(iterSeg, (byte) 3);
                boolean isSelfE = ecs_field_is_self(iterSeg, (byte) 4);
                boolean isSelfF = ecs_field_is_self(iterSeg, (byte) 5);
                boolean isSelfG = ecs_field_is_self(iterSeg, (byte) 6);
                boolean isSelfH = ecs_field_is_self(iterSeg, (byte) 7);
                boolean isSelfI = ecs_field_is_self(iterSeg, (byte) 8);
                boolean isSelfJ = ecs_field_is_self(iterSeg, (byte) 9);
                boolean isSelfK = ecs_field_is_self(iterSeg, (byte) 10);
                boolean isSelfL = ecs_field_is_self(iterSeg, (byte) 11);
                boolean isSelfM = ecs_field_is_self(iterSeg, (byte) 12);
                boolean isSelfN = ecs_field_is_self(iterSeg, (byte) 13);
                boolean isSelfO = ecs_field_is_self(iterSeg, (byte) 14);
                boolean isSelfP = ecs_field_is_self(iterSeg, (byte) 15);
                boolean isSelfQ = ecs_field_is_self(iterSeg, (byte) 16);
                boolean isSelfR = ecs_field_is_self(iterSeg, (byte) 17);
                boolean isSelfS = ecs_field_is_self(iterSeg, (byte) 18);
                boolean isSelfT = ecs_field_is_self(iterSeg, (byte) 19);
                boolean isSelfU = ecs_field_is_self(iterSeg, (byte) 20);
                boolean isSelfV = ecs_field_is_self(iterSeg, (byte) 21);
                boolean isSelfW = ecs_field_is_self(iterSeg, (byte) 22);
                boolean isSelfX = ecs_field_is_self(iterSeg, (byte) 23);
                boolean isSelfY = ecs_field_is_self(iterSeg, (byte) 24);
                boolean isSelfZ = ecs_field_is_self(iterSeg, (byte) 25);
                boolean isSelfAA = ecs_field_is_self(iterSeg, (byte) 26);
                boolean isSelfAB = ecs_field_is_self(iterSeg, (byte) 27);
                boolean isSelfAC = ecs_field_is_self(iterSeg, (byte) 28);
                boolean isSelfAD = ecs_field_is_self(iterSeg, (byte) 29);
                boolean isSelfAE = ecs_field_is_self(iterSeg, (byte) 30);
                boolean isSelfAF = ecs_field_is_self(iterSeg, (byte) 31);

                // Values are read for row i just before the callback and are not kept after it
                // returns.
                for (int i = 0; i < count; i++) {
                    // A field owned by each entity is an array with one value per row, so row i is
                    // read at i * size. A field that is not self-owned holds one shared value, so
                    // every row reads offset 0. With sizeA = 12 and i = 3, the offset is 36 if
                    // self-owned, else 0. A field whose pointer has address 0 reaches the callback
                    // as null, so callbacks must accept null arguments.
                    A componentInstanceA = (fieldA.address() == 0L) ? null : componentA.read(fieldA, (isSelfA ? i : 0) * sizeA);
                    B componentInstanceB = (fieldB.address() == 0L) ? null : componentB.read(fieldB, (isSelfB ? i : 0) * sizeB);
                    C componentInstanceC = (fieldC.address() == 0L) ? null : componentC.read(fieldC, (isSelfC ? i : 0) * sizeC);
                    D componentInstanceD = (fieldD.address() == 0L) ? null : componentD.read(fieldD, (isSelfD ? i : 0) * sizeD);
                    E componentInstanceE = (fieldE.address() == 0L) ? null : componentE.read(fieldE, (isSelfE ? i : 0) * sizeE);
                    F componentInstanceF = (fieldF.address() == 0L) ? null : componentF.read(fieldF, (isSelfF ? i : 0) * sizeF);
                    G componentInstanceG = (fieldG.address() == 0L) ? null : componentG.read(fieldG, (isSelfG ? i : 0) * sizeG);
                    H componentInstanceH = (fieldH.address() == 0L) ? null : componentH.read(fieldH, (isSelfH ? i : 0) * sizeH);
                    I componentInstanceI = (fieldI.address() == 0L) ? null : componentI.read(fieldI, (isSelfI ? i : 0) * sizeI);
                    J componentInstanceJ = (fieldJ.address() == 0L) ? null : componentJ.read(fieldJ, (isSelfJ ? i : 0) * sizeJ);
                    K componentInstanceK = (fieldK.address() == 0L) ? null : componentK.read(fieldK, (isSelfK ? i : 0) * sizeK);
                    L componentInstanceL = (fieldL.address() == 0L) ? null : componentL.read(fieldL, (isSelfL ? i : 0) * sizeL);
                    M componentInstanceM = (fieldM.address() == 0L) ? null : componentM.read(fieldM, (isSelfM ? i : 0) * sizeM);
                    N componentInstanceN = (fieldN.address() == 0L) ? null : componentN.read(fieldN, (isSelfN ? i : 0) * sizeN);
                    O componentInstanceO = (fieldO.address() == 0L) ? null : componentO.read(fieldO, (isSelfO ? i : 0) * sizeO);
                    P componentInstanceP = (fieldP.address() == 0L) ? null : componentP.read(fieldP, (isSelfP ? i : 0) * sizeP);
                    Q componentInstanceQ = (fieldQ.address() == 0L) ? null : componentQ.read(fieldQ, (isSelfQ ? i : 0) * sizeQ);
                    R componentInstanceR = (fieldR.address() == 0L) ? null : componentR.read(fieldR, (isSelfR ? i : 0) * sizeR);
                    S componentInstanceS = (fieldS.address() == 0L) ? null : componentS.read(fieldS, (isSelfS ? i : 0) * sizeS);
                    T componentInstanceT = (fieldT.address() == 0L) ? null : componentT.read(fieldT, (isSelfT ? i : 0) * sizeT);
                    U componentInstanceU = (fieldU.address() == 0L) ? null : componentU.read(fieldU, (isSelfU ? i : 0) * sizeU);
                    V componentInstanceV = (fieldV.address() == 0L) ? null : componentV.read(fieldV, (isSelfV ? i : 0) * sizeV);
                    W componentInstanceW = (fieldW.address() == 0L) ? null : componentW.read(fieldW, (isSelfW ? i : 0) * sizeW);
                    X componentInstanceX = (fieldX.address() == 0L) ? null : componentX.read(fieldX, (isSelfX ? i : 0) * sizeX);
                    Y componentInstanceY = (fieldY.address() == 0L) ? null : componentY.read(fieldY, (isSelfY ? i : 0) * sizeY);
                    Z componentInstanceZ = (fieldZ.address() == 0L) ? null : componentZ.read(fieldZ, (isSelfZ ? i : 0) * sizeZ);
                    AA componentInstanceAA = (fieldAA.address() == 0L) ? null : componentAA.read(fieldAA, (isSelfAA ? i : 0) * sizeAA);
                    AB componentInstanceAB = (fieldAB.address() == 0L) ? null : componentAB.read(fieldAB, (isSelfAB ? i : 0) * sizeAB);
                    AC componentInstanceAC = (fieldAC.address() == 0L) ? null : componentAC.read(fieldAC, (isSelfAC ? i : 0) * sizeAC);
                    AD componentInstanceAD = (fieldAD.address() == 0L) ? null : componentAD.read(fieldAD, (isSelfAD ? i : 0) * sizeAD);
                    AE componentInstanceAE = (fieldAE.address() == 0L) ? null : componentAE.read(fieldAE, (isSelfAE ? i : 0) * sizeAE);
                    AF componentInstanceAF = (fieldAF.address() == 0L) ? null : componentAF.read(fieldAF, (isSelfAF ? i : 0) * sizeAF);

                    callback.accept(componentInstanceA, componentInstanceB, componentInstanceC, componentInstanceD, componentInstanceE,
                            componentInstanceF, componentInstanceG, componentInstanceH, componentInstanceI, componentInstanceJ,
                            componentInstanceK, componentInstanceL, componentInstanceM, componentInstanceN, componentInstanceO,
                            componentInstanceP, componentInstanceQ, componentInstanceR, componentInstanceS, componentInstanceT,
                            componentInstanceU, componentInstanceV, componentInstanceW, componentInstanceX, componentInstanceY,
                            componentInstanceZ, componentInstanceAA, componentInstanceAB, componentInstanceAC, componentInstanceAD,
                            componentInstanceAE, componentInstanceAF);
                }
            }
        }
    }

}
