package io.github.meltevan.flecs;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;

/**
 * Shared base for query types. It holds the owning world and the native query handle that the
 * iteration methods operate on.
 */
public abstract class QueryBase {
    protected final World world;
    /**
     * Native query handle. checkDestroyed guards its use before each iteration.
     */
    protected final MemorySegment querySeg;

    /**
     * Runs the callback for every entity matched by this query, passing up to 28 component values.
     * The classes are bound to query fields by position: aClass is field 0 and abClass is field
     * 27.
     */
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X, Y, Z, AA, AB> void each(Class<A> aClass, Class<B> bClass, Class<C> cClass, Class<D> dClass, Class<E> eClass, Class<F> fClass, Class<G> gClass, Class<H> hClass, Class<I> iClass, Class<J> jClass, Class<K> kClass, Class<L> lClass, Class<M> mClass, Class<N> nClass, Class<O> oClass, Class<P> pClass, Class<Q> qClass, Class<R> rClass, Class<S> sClass, Class<T> tClass, Class<U> uClass, Class<V> vClass, Class<W> wClass, Class<X> xClass, Class<Y> yClass, Class<Z> zClass, Class<AA> aaClass, Class<AB> abClass, Component28Callback<A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X, Y, Z, AA, AB> callback) {
        // Must run before any native call, so a destroyed query segment is never passed to flecs.
        this.checkDestroyed();

        // The iterator struct lives in this confined arena and is freed when the block exits. That
        // includes exits caused by the callback throwing. iterSeg must not escape this method or
        // be used from another thread.
        try (Arena tmpArena = Arena.ofConfined()) {
            MemorySegment iterSeg = flecs_h.ecs_query_iter(tmpArena, this.world.worldSeg(), this.querySeg);

            // A zero address means no iterator was produced. Iterating on it would read invalid
            // memory, so the method fails before any callback runs.
            if (iterSeg.address() == 0L) {
                throw new IllegalStateException("ecs_query_iter returned a null iterator");
            }

            // Components are resolved once, before iteration, so the registry lookup is not
            // repeated for every result.
            Component<A> componentA = this.world.componentRegistry().getComponent(aClass);
            Component<B> componentB = this.world.componentRegistry().getComponent(bClass);
            Component<C> componentC = this.world.componentRegistry().getComponent(cClass);
            Component<D> componentD = this.world.componentRegistry().getComponent(dClass);
            Component<E> componentE = this.world.componentRegistry().getComponent(eClass);
            Component<F> componentF = this.world.componentRegistry().getComponent(fClass);
            Component<G> componentG = this.world.componentRegistry().getComponent(gClass);
            Component<H> componentH = this.world.componentRegistry().getComponent(hClass);
            Component<I> componentI = this.world.componentRegistry().getComponent(iClass);
            Component<J> componentJ = this.world.componentRegistry().getComponent(jClass);
            Component<K> componentK = this.world.componentRegistry().getComponent(kClass);
            Component<L> componentL = this.world.componentRegistry().getComponent(lClass);
            Component<M> componentM = this.world.componentRegistry().getComponent(mClass);
            Component<N> componentN = this.world.componentRegistry().getComponent(nClass);
            Component<O> componentO = this.world.componentRegistry().getComponent(oClass);
            Component<P> componentP = this.world.componentRegistry().getComponent(pClass);
            Component<Q> componentQ = this.world.componentRegistry().getComponent(qClass);
            Component<R> componentR = this.world.componentRegistry().getComponent(rClass);
            Component<S> componentS = this.world.componentRegistry().getComponent(sClass);
            Component<T> componentT = this.world.componentRegistry().getComponent(tClass);
            Component<U> componentU = this.world.componentRegistry().getComponent(uClass);
            Component<V> componentV = this.world.componentRegistry().getComponent(vClass);
            Component<W> componentW = this.world.componentRegistry().getComponent(wClass);
            Component<X> componentX = this.world.componentRegistry().getComponent(xClass);
            Component<Y> componentY = this.world.componentRegistry().getComponent(yClass);
            Component<Z> componentZ = this.world.componentRegistry().getComponent(zClass);
            Component<AA> componentAA = this.world.componentRegistry().getComponent(aaClass);
            Component<AB> componentAB = this.world.componentRegistry().getComponent(abClass);

            // Sizes are cached outside the loop. They are used both to fetch fields and to compute
            // byte offsets for each row.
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

            // Each step moves to the next matched result and may change the field pointers, row
            // count and ownership flags. That is why everything below is fetched again inside the
            // loop.
            while (flecs_h.ecs_iter_next(iterSeg)) {
                // The field index is the term's position in the query, so the class passed in slot
                // N must match term N. The size passed must equal the registered component size,
                // because it also serves as the row stride below.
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

                // Number of entity rows in the current result. It can be 0 when the result has no
                // table.
                int count = ecs_iter_t.count(iterSeg);
                // A result without a table still yields one invocation
                if (count == 0 && ecs_iter_t.table(iterSeg).address() == 0L) {
                    // Results with no table and no rows, such as queries whose terms match only
                    // fixed sources or singletons, still carry component data. Forcing count to 1
                    // calls the callback once for them instead of skipping them.
                    count = 1;
                }

                // Whether a field is owned can differ from one result to the next, so it is read
                // again for every result rather than once per query.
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

                // Rows are visited in table order, from 0 to count - 1.
                for (int i = 0; i < count; i++) {
                    // Absent fields give null; fields not owned by the entity are shared, so always read at offset 0
                    A componentInstanceA = (fieldA.address() == 0L) ? null : componentA.read(fieldA, (isSelfA ? i : 0) * sizeA);
                    // For example, with sizeB of 12 bytes, row 3 reads at offset 36 when the field
                    // is owned and at offset 0 when it is shared.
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

                    // One call per row, with arguments in term order. Absent fields arrive as
                    // null. This method never writes the instances back to the field memory.
                    callback.accept(
                            componentInstanceA, componentInstanceB, componentInstanceC, componentInstanceD,
                            componentInstanceE, componentInstanceF, componentInstanceG, componentInstanceH,
                            componentInstanceI, componentInstanceJ, componentInstanceK, componentInstanceL,
                            componentInstanceM, componentInstanceN, componentInstanceO, componentInstanceP,
                            componentInstanceQ, componentInstanceR, componentInstanceS, componentInstanceT,
                            componentInstanceU, componentInstanceV, componentInstanceW, componentInstanceX,
                            componentInstanceY, componentInstanceZ, componentInstanceAA, componentInstanceAB
                    );
                }
            }
        }
    }
}
