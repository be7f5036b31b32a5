package io.github.meltevan.flecs;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;

public abstract class QueryBase {

    protected final World world;
    protected final MemorySegment querySeg;

    /**
     * Iterates the query and calls the callback once per matched entity with all 26 component
     * values. Class A maps to field 0 and class Z to field 25, so the argument order must match
     * the query's term order.
     */
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X, Y, Z> void each(Class<A> componentClassA, Class<B> componentClassB, Class<C> componentClassC, Class<D> componentClassD, Class<E> componentClassE, Class<F> componentClassF, Class<G> componentClassG, Class<H> componentClassH, Class<I> componentClassI, Class<J> componentClassJ, Class<K> componentClassK, Class<L> componentClassL, Class<M> componentClassM, Class<N> componentClassN, Class<O> componentClassO, Class<P> componentClassP, Class<Q> componentClassQ, Class<R> componentClassR, Class<S> componentClassS, Class<T> componentClassT, Class<U> componentClassU, Class<V> componentClassV, Class<W> componentClassW, Class<X> componentClassX, Class<Y> componentClassY, Class<Z> componentClassZ, Component26Callback<A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X, Y, Z> callback) {
        // Rejects a destroyed query before its native handle is passed to the iterator call.
        this.checkDestroyed();
        // The confined arena owns the iterator struct and releases it when the block exits,
        // including when the callback throws. The iterator must not be used outside this block,
        // and confined access limits it to the calling thread.
        try (Arena tmpArena = Arena.ofConfined()) {
            // The iterator struct is returned by value and placed in tmpArena, so its lifetime is
            // tied to that arena.
            MemorySegment iterSeg = flecs_h.ecs_query_iter(tmpArena, this.world.worldSeg(), this.querySeg);
            if (iterSeg.address() == 0L) {
                throw new IllegalStateException("ecs_query_iter returned a null iterator");
            }
            // Registry lookups happen once before iteration, not per result or per entity.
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
            // Each successful step exposes one result. All field pointers, counts and self flags
            // below are valid only for that step, so they are fetched again on every pass.
            while (flecs_h.ecs_iter_next(iterSeg)) {
                // The same cached size is both the element size passed to the native side and the
                // stride used in the per-entity reads below. It must equal the size the component
                // was registered with.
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
                int count = ecs_iter_t.count(iterSeg);
                // A tableless result still yields a single callback invocation
                if (count == 0 && ecs_iter_t.table(iterSeg).address() == 0L) {
                    // Forcing count to 1 runs the loop exactly once. Every field is then read at
                    // offset 0, whatever its self flag.
                    count = 1;
                }
                // A field that is not self-owned holds a single value shared by every entity in
                // this result. Those reads stay at offset 0 rather than advancing by i.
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
                for (int i = 0; i < count; i++) {
                    // The byte offset is the row index times the component size. For example, with
                    // i = 3 and sizeA = 12 the read starts at byte 36. A shared field always reads
                    // offset 0. A null field address yields null instead of a read.
                    A componentInstanceA = fieldA.address() == 0L ? null : componentA.read(fieldA, (isSelfA ? i : 0) * sizeA);
                    B componentInstanceB = fieldB.address() == 0L ? null : componentB.read(fieldB, (isSelfB ? i : 0) * sizeB);
                    C componentInstanceC = fieldC.address() == 0L ? null : componentC.read(fieldC, (isSelfC ? i : 0) * sizeC);
                    D componentInstanceD = fieldD.address() == 0L ? null : componentD.read(fieldD, (isSelfD ? i : 0) * sizeD);
                    E componentInstanceE = fieldE.address() == 0L ? null : componentE.read(fieldE, (isSelfE ? i : 0) * sizeE);
                    F componentInstanceF = fieldF.address() == 0L ? null : componentF.read(fieldF, (isSelfF ? i : 0) * sizeF);
                    G componentInstanceG = fieldG.address() == 0L ? null : componentG.read(fieldG, (isSelfG ? i : 0) * sizeG);
                    H componentInstanceH = fieldH.address() == 0L ? null : componentH.read(fieldH, (isSelfH ? i : 0) * sizeH);
                    I componentInstanceI = fieldI.address() == 0L ? null : componentI.read(fieldI, (isSelfI ? i : 0) * sizeI);
                    J componentInstanceJ = fieldJ.address() == 0L ? null : componentJ.read(fieldJ, (isSelfJ ? i : 0) * sizeJ);
                    K componentInstanceK = fieldK.address() == 0L ? null : componentK.read(fieldK, (isSelfK ? i : 0) * sizeK);
                    L componentInstanceL = fieldL.address() == 0L ? null : componentL.read(fieldL, (isSelfL ? i : 0) * sizeL);
                    M componentInstanceM = fieldM.address() == 0L ? null : componentM.read(fieldM, (isSelfM ? i : 0) * sizeM);
                    N componentInstanceN = fieldN.address() == 0L ? null : componentN.read(fieldN, (isSelfN ? i : 0) * sizeN);
                    O componentInstanceO = fieldO.address() == 0L ? null : componentO.read(fieldO, (isSelfO ? i : 0) * sizeO);
                    P componentInstanceP = fieldP.address() == 0L ? null : componentP.read(fieldP, (isSelfP ? i : 0) * sizeP);
                    Q componentInstanceQ = fieldQ.address() == 0L ? null : componentQ.read(fieldQ, (isSelfQ ? i : 0) * sizeQ);
                    R componentInstanceR = fieldR.address() == 0L ? null : componentR.read(fieldR, (isSelfR ? i : 0) * sizeR);
                    S componentInstanceS = fieldS.address() == 0L ? null : componentS.read(fieldS, (isSelfS ? i : 0) * sizeS);
                    T componentInstanceT = fieldT.address() == 0L ? null : componentT.read(fieldT, (isSelfT ? i : 0) * sizeT);
                    U componentInstanceU = fieldU.address() == 0L ? null : componentU.read(fieldU, (isSelfU ? i : 0) * sizeU);
                    V componentInstanceV = fieldV.address() == 0L ? null : componentV.read(fieldV, (isSelfV ? i : 0) * sizeV);
                    W componentInstanceW = fieldW.address() == 0L ? null : componentW.read(fieldW, (isSelfW ? i : 0) * sizeW);
                    X componentInstanceX = fieldX.address() == 0L ? null : componentX.read(fieldX, (isSelfX ? i : 0) * sizeX);
                    Y componentInstanceY = fieldY.address() == 0L ? null : componentY.read(fieldY, (isSelfY ? i : 0) * sizeY);
                    Z componentInstanceZ = fieldZ.address() == 0L ? null : componentZ.read(fieldZ, (isSelfZ ? i : 0) * sizeZ);
                    // Runs once per row of the current result. Exceptions from the callback
                    // propagate out, and the arena still closes.
                    callback.accept(componentInstanceA, componentInstanceB, componentInstanceC, componentInstanceD, componentInstanceE, componentInstanceF, componentInstanceG, componentInstanceH, componentInstanceI, componentInstanceJ, componentInstanceK, componentInstanceL, componentInstanceM, componentInstanceN, componentInstanceO, componentInstanceP, componentInstanceQ, componentInstanceR, componentInstanceS, componentInstanceT, componentInstanceU, componentInstanceV, componentInstanceW, componentInstanceX, componentInstanceY, componentInstanceZ);
                }
            }
        }
    }

}
