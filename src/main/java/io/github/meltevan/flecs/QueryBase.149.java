package io.github.meltevan.flecs;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;

/**
 * This is the shared base for query wrappers. It holds the owning world and the native query
 * segment that every iteration is run against.
 */
public abstract class QueryBase {
    protected final World world;
    protected final MemorySegment querySeg;

    /**
     * Calls the callback once per matched entity with 31 component values. The class arguments
     * must follow the order of the query's terms, because argument k is read from field index k. A
     * component is passed as null when its field has no data for the current result.
     */
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X, Y, Z, AA, AB, AC, AD, AE> void each(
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
        Class<AD> componentClassAD,
        Class<AE> componentClassAE,
        Component31Callback<A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X, Y, Z, AA, AB, AC, AD, AE> callback) {
    // This runs before any native call, so a destroyed query fails here instead of passing a freed
    // query segment to the iterator.
    this.checkDestroyed();

    // The iterator is allocated in this confined arena. It is freed when the try block exits, even
    // on an exception from the callback, and only the calling thread may use it. No field segment
    // or iterator may be kept beyond this call.
    try (Arena tmpArena = Arena.ofConfined()) {
        MemorySegment iterSeg = flecs_h.ecs_query_iter(tmpArena, this.world.worldSeg(), this.querySeg);
        // A zero address means no iterator could be created. Continuing would hand a null pointer
        // to the native calls in the loop.
        if (iterSeg.address() == 0) {
            throw new IllegalStateException("ecs_query_iter returned a null iterator");
        }

        // Components are resolved once before iterating rather than per result or per row. These
        // resolved components provide the sizes and read logic used below.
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

        // Sizes are read once and reused for every result. Each size serves as both the expected
        // element size passed to the native field lookup and the byte stride between rows.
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

        // Each step moves the iterator to the next matching result and refreshes its count, table
        // and field pointers. Field segments fetched for one result are valid only until the next
        // call.
        while (flecs_h.ecs_iter_next(iterSeg)) {
            // The byte index must equal the term's position in the query, and the size must match
            // the component's layout. A mismatch reads the wrong column or misreads the bytes. The
            // index is cast to byte because the native parameter is a byte, and 0 to 30 all fit.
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
            
            // The count is the number of entity rows in the current result, and it sets the bound
            // of the row loop below.
            int count = ecs_iter_t.count(iterSeg);
            
            // A result without a table (e.g. only singleton terms) still yields one invocation
            if (count == 0 && ecs_iter_t.table(iterSeg).address() == 0) {
                count = 1;
            }

            // Whether a field is owned can change from one result to the next, so it is queried
            // again for every result. It decides whether the read below strides by row or always
            // reads the first element.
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
            boolean isSelfAD = flecs_h.ecs_field_is_self(iterSeg, (byte) 29);
            boolean isSelfAE = flecs_h.ecs_field_is_self(iterSeg, (byte) 30);

            // Each row gets its own set of reads and its own callback call. When count was forced
            // to 1 for a table-less result, this runs exactly once.
            for (int i = 0; i < count; i++) {
                // A zero field address means the term has no data here, so the value is null
                // rather than a read. Owned (self) fields are arrays, and row i sits at i * size,
                // e.g. size 12 and i = 3 gives offset 36. A field matched somewhere other than the
                // entity has a single value shared by every row, so its offset stays 0 for all i.
                A componentInstanceA = (fieldA.address() == 0) ? null :
                    componentA.read(fieldA, (isSelfA ? i : 0) * sizeA);
                B componentInstanceB = (fieldB.address() == 0) ? null :
                    componentB.read(fieldB, (isSelfB ? i : 0) * sizeB);
                C componentInstanceC = (fieldC.address() == 0) ? null :
                    componentC.read(fieldC, (isSelfC ? i : 0) * sizeC);
                D componentInstanceD = (fieldD.address() == 0) ? null :
                    componentD.read(fieldD, (isSelfD ? i : 0) * sizeD);
                E componentInstanceE = (fieldE.address() == 0) ? null :
                    componentE.read(fieldE, (isSelfE ? i : 0) * sizeE);
                F componentInstanceF = (fieldF.address() == 0) ? null :
                    componentF.read(fieldF, (isSelfF ? i : 0) * sizeF);
                G componentInstanceG = (fieldG.address() == 0) ? null :
                    componentG.read(fieldG, (isSelfG ? i : 0) * sizeG);
                H componentInstanceH = (fieldH.address() == 0) ? null :
                    componentH.read(fieldH, (isSelfH ? i : 0) * sizeH);
                I componentInstanceI = (fieldI.address() == 0) ? null :
                    componentI.read(fieldI, (isSelfI ? i : 0) * sizeI);
                J componentInstanceJ = (fieldJ.address() == 0) ? null :
                    componentJ.read(fieldJ, (isSelfJ ? i : 0) * sizeJ);
                K componentInstanceK = (fieldK.address() == 0) ? null :
                    componentK.read(fieldK, (isSelfK ? i : 0) * sizeK);
                L componentInstanceL = (fieldL.address() == 0) ? null :
                    componentL.read(fieldL, (isSelfL ? i : 0) * sizeL);
                M componentInstanceM = (fieldM.address() == 0) ? null :
                    componentM.read(fieldM, (isSelfM ? i : 0) * sizeM);
                N componentInstanceN = (fieldN.address() == 0) ? null :
                    componentN.read(fieldN, (isSelfN ? i : 0) * sizeN);
                O componentInstanceO = (fieldO.address() == 0) ? null :
                    componentO.read(fieldO, (isSelfO ? i : 0) * sizeO);
                P componentInstanceP = (fieldP.address() == 0) ? null :
                    componentP.read(fieldP, (isSelfP ? i : 0) * sizeP);
                Q componentInstanceQ = (fieldQ.address() == 0) ? null :
                    componentQ.read(fieldQ, (isSelfQ ? i : 0) * sizeQ);
                R componentInstanceR = (fieldR.address() == 0) ? null :
                    componentR.read(fieldR, (isSelfR ? i : 0) * sizeR);
                S componentInstanceS = (fieldS.address() == 0) ? null :
                    componentS.read(fieldS, (isSelfS ? i : 0) * sizeS);
                T componentInstanceT = (fieldT.address() == 0) ? null :
                    componentT.read(fieldT, (isSelfT ? i : 0) * sizeT);
                U componentInstanceU = (fieldU.address() == 0) ? null :
                    componentU.read(fieldU, (isSelfU ? i : 0) * sizeU);
                V componentInstanceV = (fieldV.address() == 0) ? null :
                    componentV.read(fieldV, (isSelfV ? i : 0) * sizeV);
                W componentInstanceW = (fieldW.address() == 0) ? null :
                    componentW.read(fieldW, (isSelfW ? i : 0) * sizeW);
                X componentInstanceX = (fieldX.address() == 0) ? null :
                    componentX.read(fieldX, (isSelfX ? i : 0) * sizeX);
                Y componentInstanceY = (fieldY.address() == 0) ? null :
                    componentY.read(fieldY, (isSelfY ? i : 0) * sizeY);
                Z componentInstanceZ = (fieldZ.address() == 0) ? null :
                    componentZ.read(fieldZ, (isSelfZ ? i : 0) * sizeZ);
                AA componentInstanceAA = (fieldAA.address() == 0) ? null :
                    componentAA.read(fieldAA, (isSelfAA ? i : 0) * sizeAA);
                AB componentInstanceAB = (fieldAB.address() == 0) ? null :
                    componentAB.read(fieldAB, (isSelfAB ? i : 0) * sizeAB);
                AC componentInstanceAC = (fieldAC.address() == 0) ? null :
                    componentAC.read(fieldAC, (isSelfAC ? i : 0) * sizeAC);
                AD componentInstanceAD = (fieldAD.address() == 0) ? null :
                    componentAD.read(fieldAD, (isSelfAD ? i : 0) * sizeAD);
                AE componentInstanceAE = (fieldAE.address() == 0) ? null :
                    componentAE.read(fieldAE, (isSelfAE ? i : 0) * sizeAE);

                // The arguments are passed in the same order as the class arguments. Any exception
                // thrown by the callback leaves the loop and closes the arena.
                callback.accept(componentInstanceA, componentInstanceB, componentInstanceC, componentInstanceD, componentInstanceE, componentInstanceF, componentInstanceG, componentInstanceH, componentInstanceI, componentInstanceJ, componentInstanceK, componentInstanceL, componentInstanceM, componentInstanceN, componentInstanceO, componentInstanceP, componentInstanceQ, componentInstanceR, componentInstanceS, componentInstanceT, componentInstanceU, componentInstanceV, componentInstanceW, componentInstanceX, componentInstanceY, componentInstanceZ, componentInstanceAA, componentInstanceAB, componentInstanceAC, componentInstanceAD, componentInstanceAE);
            }
        }
    }
}
}
