package io.github.meltevan.flecs;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;

/**
 * Base for query wrappers that hold a native query handle in querySeg, used with the world that
 * owns it.
 */
public abstract class QueryBase {

    protected final World world;
    protected final MemorySegment querySeg;

    // Iterates the query's matching entities and returns the first entity whose components satisfy
    // the predicate, or 0 when none does.
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X, Y>
    long find(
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
            Component25Predicate<A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X, Y> predicate) {
        // Checked before querySeg is handed to native code, so a destroyed query fails here rather
        // than inside flecs.
        checkDestroyed();

        // The iterator struct lives in this confined arena and is freed when the try block ends.
        // It must not escape this method or be used from another thread.
        try (Arena tmpArena = Arena.ofConfined()) {
            MemorySegment iterSeg = flecs_h.ecs_query_iter(tmpArena, world.worldSeg(), querySeg);
            // A zero address would be dereferenced by ecs_iter_next, so it is rejected before the
            // loop.
            if (iterSeg.address() == 0) {
                throw new IllegalStateException("ecs_query_iter returned a null iterator");
            }

            // Lookups are done once, outside the loop. Class argument n is read as query field n
            // (0 to 24), so the classes must follow the query's term order.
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

            // Each size serves two purposes. It is passed to ecs_field_w_size, and it is the
            // stride between consecutive entities in an owned column.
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

            // Each successful step yields one table of matching entities. Column pointers and the
            // entity array are valid only until the next step.
            while (flecs_h.ecs_iter_next(iterSeg)) {
                // Entity ids for this table. Index i here pairs with row i of every self-owned
                // field.
                MemorySegment entities = ecs_iter_t.entities(iterSeg);

                // Fields are fetched again for every table, because each table stores its columns
                // at different addresses. The byte index limits a query to 128 fields, and 25 is
                // well within that.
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

                // Number of entities in this table. Rows 0 to count-1 are read below.
                int count = ecs_iter_t.count(iterSeg);

                // A field that is not self-owned comes from another entity, such as a parent or
                // prefab. It then points to one value shared by every row of the table.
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

                for (int i = 0; i < count; i++) {
                    // A zero address marks a field with no data for this table, and the predicate
                    // then receives null. Owned fields step by size, for example sizeA 12 at i 3
                    // reads offset 36. Shared fields always read offset 0.
                    A instanceA = (fieldA.address() == 0) ? null : componentA.read(fieldA, isSelfA ? i * sizeA : 0);
                    B instanceB = (fieldB.address() == 0) ? null : componentB.read(fieldB, isSelfB ? i * sizeB : 0);
                    C instanceC = (fieldC.address() == 0) ? null : componentC.read(fieldC, isSelfC ? i * sizeC : 0);
                    D instanceD = (fieldD.address() == 0) ? null : componentD.read(fieldD, isSelfD ? i * sizeD : 0);
                    E instanceE = (fieldE.address() == 0) ? null : componentE.read(fieldE, isSelfE ? i * sizeE : 0);
                    F instanceF = (fieldF.address() == 0) ? null : componentF.read(fieldF, isSelfF ? i * sizeF : 0);
                    G instanceG = (fieldG.address() == 0) ? null : componentG.read(fieldG, isSelfG ? i * sizeG : 0);
                    H instanceH = (fieldH.address() == 0) ? null : componentH.read(fieldH, isSelfH ? i * sizeH : 0);
                    I instanceI = (fieldI.address() == 0) ? null : componentI.read(fieldI, isSelfI ? i * sizeI : 0);
                    J instanceJ = (fieldJ.address() == 0) ? null : componentJ.read(fieldJ, isSelfJ ? i * sizeJ : 0);
                    K instanceK = (fieldK.address() == 0) ? null : componentK.read(fieldK, isSelfK ? i * sizeK : 0);
                    L instanceL = (fieldL.address() == 0) ? null : componentL.read(fieldL, isSelfL ? i * sizeL : 0);
                    M instanceM = (fieldM.address() == 0) ? null : componentM.read(fieldM, isSelfM ? i * sizeM : 0);
                    N instanceN = (fieldN.address() == 0) ? null : componentN.read(fieldN, isSelfN ? i * sizeN : 0);
                    O instanceO = (fieldO.address() == 0) ? null : componentO.read(fieldO, isSelfO ? i * sizeO : 0);
                    P instanceP = (fieldP.address() == 0) ? null : componentP.read(fieldP, isSelfP ? i * sizeP : 0);
                    Q instanceQ = (fieldQ.address() == 0) ? null : componentQ.read(fieldQ, isSelfQ ? i * sizeQ : 0);
                    R instanceR = (fieldR.address() == 0) ? null : componentR.read(fieldR, isSelfR ? i * sizeR : 0);
                    S instanceS = (fieldS.address() == 0) ? null : componentS.read(fieldS, isSelfS ? i * sizeS : 0);
                    T instanceT = (fieldT.address() == 0) ? null : componentT.read(fieldT, isSelfT ? i * sizeT : 0);
                    U instanceU = (fieldU.address() == 0) ? null : componentU.read(fieldU, isSelfU ? i * sizeU : 0);
                    V instanceV = (fieldV.address() == 0) ? null : componentV.read(fieldV, isSelfV ? i * sizeV : 0);
                    W instanceW = (fieldW.address() == 0) ? null : componentW.read(fieldW, isSelfW ? i * sizeW : 0);
                    X instanceX = (fieldX.address() == 0) ? null : componentX.read(fieldX, isSelfX ? i * sizeX : 0);
                    Y instanceY = (fieldY.address() == 0) ? null : componentY.read(fieldY, isSelfY ? i * sizeY : 0);

                    // Instances are read fresh for each row. The first row that passes, in
                    // iteration order, wins.
                    if (predicate.test(instanceA, instanceB, instanceC, instanceD, instanceE, instanceF, instanceG, instanceH, instanceI, instanceJ, instanceK, instanceL, instanceM, instanceN, instanceO, instanceP, instanceQ, instanceR, instanceS, instanceT, instanceU, instanceV, instanceW, instanceX, instanceY)) {
                        // Leaving before ecs_iter_next returns false needs an explicit
                        // ecs_iter_fini so flecs can release the iterator's resources. A normal
                        // run to completion finalizes it inside ecs_iter_next.
                        flecs_h.ecs_iter_fini(iterSeg);
                        // The id is read while iterSeg's table data is still reachable. The arena
                        // is closed only after this return value is computed.
                        return entities.getAtIndex(ValueLayout.JAVA_LONG, i);
                    }
                }
            }
        }

        // Reached when no row passed, including a query with no matching tables. Callers treat 0
        // as "not found".
        return 0L;
    }
}
