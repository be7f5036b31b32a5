package io.github.meltevan.flecs;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;

/**
 * Holds the owning world and the native query handle. The handle is only meaningful together with
 * that world's native pointer, which is why both are passed to each native call.
 */
public abstract class QueryBase {

    protected final World world;
    protected final MemorySegment querySeg;

    /**
     * Calls the callback once per matched entity with its id and one value per class, in argument
     * order. The n-th class is read from query field n (0 to 25), so the query's terms must be
     * declared in that same order. Otherwise each Component reads memory laid out for a different
     * type.
     */
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X, Y, Z> void each(Class<A> componentClassA,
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
                                                                                                     Component26WithEntityCallback<A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X, Y, Z> callback) {
        // Runs before any native call, so the query handle is checked before ecs_query_iter
        // touches it.
        checkDestroyed();
        // The iterator struct lives in this confined arena and is freed when the try block exits,
        // including when the callback throws. iterSeg and the field segments must not be used
        // after that or from another thread.
        try (Arena tmpArena = Arena.ofConfined()) {
            // The iterator is returned by value, and its storage is allocated from tmpArena. Its
            // lifetime is bounded by the try block.
            MemorySegment iterSeg = flecs_h.ecs_query_iter(tmpArena, world.worldSeg(), querySeg);

            // A zero address means no iterator was produced. It is rejected here because reading
            // fields through it would dereference native address 0.
            if (iterSeg.address() == 0) {
                throw new IllegalStateException("ecs_query_iter returned a null iterator");
            }

            // Components are resolved once per call, before iteration, so the registry is not
            // consulted per batch or per entity. This happens after the iterator is created, so a
            // lookup failure leaves the iterator unfinished inside the arena.
            Component<A> componentA = world.componentRegistry().getComponent(componentClassA);
            Component<B> componentB = world.componentRegistry().getComponent(componentClassB);
            Component<C> componentC = world.componentRegistry().getComponent(componentClassC);
            Component<D> componentD = world.componentRegistry().getComponent(componentClassD);
            Component<E> componentE = world.componentRegistry().getComponent(componentClassE);
            Component<F> componentF = world.componentRegistry().getComponent(componentClassF);
            Component<G> componentG = world.componentRegistry().getComponent(componentClassG);
            Component<H> componentH = world.componentRegistry().getComponent(componentClassH);
            Component<I> componentI = world.componentRegistry().getComponent(componentClassI);
            Component<J> componentJ = world.componentRegistry().getComponent(componentClassJ);
            Component<K> componentK = world.componentRegistry().getComponent(componentClassK);
            Component<L> componentL = world.componentRegistry().getComponent(componentClassL);
            Component<M> componentM = world.componentRegistry().getComponent(componentClassM);
            Component<N> componentN = world.componentRegistry().getComponent(componentClassN);
            Component<O> componentO = world.componentRegistry().getComponent(componentClassO);
            Component<P> componentP = world.componentRegistry().getComponent(componentClassP);
            Component<Q> componentQ = world.componentRegistry().getComponent(componentClassQ);
            Component<R> componentR = world.componentRegistry().getComponent(componentClassR);
            Component<S> componentS = world.componentRegistry().getComponent(componentClassS);
            Component<T> componentT = world.componentRegistry().getComponent(componentClassT);
            Component<U> componentU = world.componentRegistry().getComponent(componentClassU);
            Component<V> componentV = world.componentRegistry().getComponent(componentClassV);
            Component<W> componentW = world.componentRegistry().getComponent(componentClassW);
            Component<X> componentX = world.componentRegistry().getComponent(componentClassX);
            Component<Y> componentY = world.componentRegistry().getComponent(componentClassY);
            Component<Z> componentZ = world.componentRegistry().getComponent(componentClassZ);

            // Each size is used twice: as the element size passed to ecs_field_w_size and as the
            // stride between consecutive entities when reading. Both uses must agree with the
            // registered layout.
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

            // Each successful call yields one batch of entities that share storage. The loop ends
            // when ecs_iter_next returns false. A query with no matches never enters the body, and
            // the callback is not called.
            while (flecs_h.ecs_iter_next(iterSeg)) {
                MemorySegment entities = ecs_iter_t.entities(iterSeg);

                // The field index is passed as a byte, and sizeA tells flecs the element size
                // expected for this field. Field segments are fetched again for every batch
                // because each batch can point at different storage.
                MemorySegment fieldA = flecs_h.ecs_field_w_size(iterSeg, sizeA, (byte)0);
                MemorySegment fieldB = flecs_h.ecs_field_w_size(iterSeg, sizeB, (byte)1);
                MemorySegment fieldC = flecs_h.ecs_field_w_size(iterSeg, sizeC, (byte)2);
                MemorySegment fieldD = flecs_h.ecs_field_w_size(iterSeg, sizeD, (byte)3);
                MemorySegment fieldE = flecs_h.ecs_field_w_size(iterSeg, sizeE, (byte)4);
                MemorySegment fieldF = flecs_h.ecs_field_w_size(iterSeg, sizeF, (byte)5);
                MemorySegment fieldG = flecs_h.ecs_field_w_size(iterSeg, sizeG, (byte)6);
                MemorySegment fieldH = flecs_h.ecs_field_w_size(iterSeg, sizeH, (byte)7);
                MemorySegment fieldI = flecs_h.ecs_field_w_size(iterSeg, sizeI, (byte)8);
                MemorySegment fieldJ = flecs_h.ecs_field_w_size(iterSeg, sizeJ, (byte)9);
                MemorySegment fieldK = flecs_h.ecs_field_w_size(iterSeg, sizeK, (byte)10);
                MemorySegment fieldL = flecs_h.ecs_field_w_size(iterSeg, sizeL, (byte)11);
                MemorySegment fieldM = flecs_h.ecs_field_w_size(iterSeg, sizeM, (byte)12);
                MemorySegment fieldN = flecs_h.ecs_field_w_size(iterSeg, sizeN, (byte)13);
                MemorySegment fieldO = flecs_h.ecs_field_w_size(iterSeg, sizeO, (byte)14);
                MemorySegment fieldP = flecs_h.ecs_field_w_size(iterSeg, sizeP, (byte)15);
                MemorySegment fieldQ = flecs_h.ecs_field_w_size(iterSeg, sizeQ, (byte)16);
                MemorySegment fieldR = flecs_h.ecs_field_w_size(iterSeg, sizeR, (byte)17);
                MemorySegment fieldS = flecs_h.ecs_field_w_size(iterSeg, sizeS, (byte)18);
                MemorySegment fieldT = flecs_h.ecs_field_w_size(iterSeg, sizeT, (byte)19);
                MemorySegment fieldU = flecs_h.ecs_field_w_size(iterSeg, sizeU, (byte)20);
                MemorySegment fieldV = flecs_h.ecs_field_w_size(iterSeg, sizeV, (byte)21);
                MemorySegment fieldW = flecs_h.ecs_field_w_size(iterSeg, sizeW, (byte)22);
                MemorySegment fieldX = flecs_h.ecs_field_w_size(iterSeg, sizeX, (byte)23);
                MemorySegment fieldY = flecs_h.ecs_field_w_size(iterSeg, sizeY, (byte)24);
                MemorySegment fieldZ = flecs_h.ecs_field_w_size(iterSeg, sizeZ, (byte)25);

                // The number of entities in the current batch. The entity array and every self
                // field hold exactly this many elements. A count of zero skips the inner loop.
                int count = ecs_iter_t.count(iterSeg);

                // When this is false the field's value comes from an entity other than the ones
                // being iterated. Only one element is available, which is why the read below uses
                // offset 0 instead of i.
                boolean isSelfA = flecs_h.ecs_field_is_self(iterSeg, (byte)0);
                boolean isSelfB = flecs_h.ecs_field_is_self(iterSeg, (byte)1);
                boolean isSelfC = flecs_h.ecs_field_is_self(iterSeg, (byte)2);
                boolean isSelfD = flecs_h.ecs_field_is_self(iterSeg, (byte)3);
                boolean isSelfE = flecs_h.ecs_field_is_self(iterSeg, (byte)4);
                boolean isSelfF = flecs_h.ecs_field_is_self(iterSeg, (byte)5);
                boolean isSelfG = flecs_h.ecs_field_is_self(iterSeg, (byte)6);
                boolean isSelfH = flecs_h.ecs_field_is_self(iterSeg, (byte)7);
                boolean isSelfI = flecs_h.ecs_field_is_self(iterSeg, (byte)8);
                boolean isSelfJ = flecs_h.ecs_field_is_self(iterSeg, (byte)9);
                boolean isSelfK = flecs_h.ecs_field_is_self(iterSeg, (byte)10);
                boolean isSelfL = flecs_h.ecs_field_is_self(iterSeg, (byte)11);
                boolean isSelfM = flecs_h.ecs_field_is_self(iterSeg, (byte)12);
                boolean isSelfN = flecs_h.ecs_field_is_self(iterSeg, (byte)13);
                boolean isSelfO = flecs_h.ecs_field_is_self(iterSeg, (byte)14);
                boolean isSelfP = flecs_h.ecs_field_is_self(iterSeg, (byte)15);
                boolean isSelfQ = flecs_h.ecs_field_is_self(iterSeg, (byte)16);
                boolean isSelfR = flecs_h.ecs_field_is_self(iterSeg, (byte)17);
                boolean isSelfS = flecs_h.ecs_field_is_self(iterSeg, (byte)18);
                boolean isSelfT = flecs_h.ecs_field_is_self(iterSeg, (byte)19);
                boolean isSelfU = flecs_h.ecs_field_is_self(iterSeg, (byte)20);
                boolean isSelfV = flecs_h.ecs_field_is_self(iterSeg, (byte)21);
                boolean isSelfW = flecs_h.ecs_field_is_self(iterSeg, (byte)22);
                boolean isSelfX = flecs_h.ecs_field_is_self(iterSeg, (byte)23);
                boolean isSelfY = flecs_h.ecs_field_is_self(iterSeg, (byte)24);
                boolean isSelfZ = flecs_h.ecs_field_is_self(iterSeg, (byte)25);

                for (int i = 0; i < count; i++) {
                    // Entity ids are 64-bit values stored contiguously, so index i selects the
                    // i-th entity of the batch. The same i selects its component data in self
                    // fields.
                    long entityId = entities.getAtIndex(ValueLayout.JAVA_LONG, i);

                    // A field not matched on the entity itself holds one shared value, read at offset 0
                    A componentInstanceA = fieldA.address() == 0 ? null :  componentA.read(fieldA, (isSelfA ? i : 0) * sizeA);
                    // Worked offset for a self field: i = 3 and sizeB = 12 give byte offset 36. A
                    // shared field always gives 0. The int index is widened to long before the
                    // multiply, so large tables do not overflow int. A zero field address yields
                    // null instead of a read, so callers must accept null for any argument.
                    B componentInstanceB = fieldB.address() == 0 ? null :  componentB.read(fieldB, (isSelfB ? i : 0) * sizeB);
                    C componentInstanceC = fieldC.address() == 0 ? null :  componentC.read(fieldC, (isSelfC ? i : 0) * sizeC);
                    D componentInstanceD = fieldD.address() == 0 ? null :  componentD.read(fieldD, (isSelfD ? i : 0) * sizeD);
                    E componentInstanceE = fieldE.address() == 0 ? null :  componentE.read(fieldE, (isSelfE ? i : 0) * sizeE);
                    F componentInstanceF = fieldF.address() == 0 ? null :  componentF.read(fieldF, (isSelfF ? i : 0) * sizeF);
                    G componentInstanceG = fieldG.address() == 0 ? null :  componentG.read(fieldG, (isSelfG ? i : 0) * sizeG);
                    H componentInstanceH = fieldH.address() == 0 ? null :  componentH.read(fieldH, (isSelfH ? i : 0) * sizeH);
                    I componentInstanceI = fieldI.address() == 0 ? null :  componentI.read(fieldI, (isSelfI ? i : 0) * sizeI);
                    J componentInstanceJ = fieldJ.address() == 0 ? null :  componentJ.read(fieldJ, (isSelfJ ? i : 0) * sizeJ);
                    K componentInstanceK = fieldK.address() == 0 ? null :  componentK.read(fieldK, (isSelfK ? i : 0) * sizeK);
                    L componentInstanceL = fieldL.address() == 0 ? null :  componentL.read(fieldL, (isSelfL ? i : 0) * sizeL);
                    M componentInstanceM = fieldM.address() == 0 ? null :  componentM.read(fieldM, (isSelfM ? i : 0) * sizeM);
                    N componentInstanceN = fieldN.address() == 0 ? null :  componentN.read(fieldN, (isSelfN ? i : 0) * sizeN);
                    O componentInstanceO = fieldO.address() == 0 ? null :  componentO.read(fieldO, (isSelfO ? i : 0) * sizeO);
                    P componentInstanceP = fieldP.address() == 0 ? null :  componentP.read(fieldP, (isSelfP ? i : 0) * sizeP);
                    Q componentInstanceQ = fieldQ.address() == 0 ? null :  componentQ.read(fieldQ, (isSelfQ ? i : 0) * sizeQ);
                    R componentInstanceR = fieldR.address() == 0 ? null :  componentR.read(fieldR, (isSelfR ? i : 0) * sizeR);
                    S componentInstanceS = fieldS.address() == 0 ? null :  componentS.read(fieldS, (isSelfS ? i : 0) * sizeS);
                    T componentInstanceT = fieldT.address() == 0 ? null :  componentT.read(fieldT, (isSelfT ? i : 0) * sizeT);
                    U componentInstanceU = fieldU.address() == 0 ? null :  componentU.read(fieldU, (isSelfU ? i : 0) * sizeU);
                    V componentInstanceV = fieldV.address() == 0 ? null :  componentV.read(fieldV, (isSelfV ? i : 0) * sizeV);
                    W componentInstanceW = fieldW.address() == 0 ? null :  componentW.read(fieldW, (isSelfW ? i : 0) * sizeW);
                    X componentInstanceX = fieldX.address() == 0 ? null :  componentX.read(fieldX, (isSelfX ? i : 0) * sizeX);
                    Y componentInstanceY = fieldY.address() == 0 ? null :  componentY.read(fieldY, (isSelfY ? i : 0) * sizeY);
                    Z componentInstanceZ = fieldZ.address() == 0 ? null :  componentZ.read(fieldZ, (isSelfZ ? i : 0) * sizeZ);

                    // Arguments follow the order of the class parameters. An exception thrown here
                    // ends iteration immediately and propagates to the caller after the arena is
                    // closed.
                    callback.accept(entityId, componentInstanceA, componentInstanceB, componentInstanceC, componentInstanceD, componentInstanceE, componentInstanceF, componentInstanceG, componentInstanceH, componentInstanceI, componentInstanceJ, componentInstanceK, componentInstanceL, componentInstanceM, componentInstanceN, componentInstanceO, componentInstanceP, componentInstanceQ, componentInstanceR, componentInstanceS, componentInstanceT, componentInstanceU, componentInstanceV, componentInstanceW, componentInstanceX, componentInstanceY, componentInstanceZ);
                }
            }
        }
    }
}
