package io.github.meltevan.flecs;
import java.lang.foreign.MemorySegment;

/**
 * Base for observer builders that adds typed each() overloads on top of the query terms set
 * through QueryTermBuilder.
 */
public abstract class ObserverBuilderBase extends QueryTermBuilder<ObserverBuilder> {

    /**
     * Native observer descriptor that each() writes the callback into before building.
     */
    protected final MemorySegment desc;

    // Builds an observer whose callback reads twenty-eight components per entity from the iterator
    // and passes them to the given callback; absent fields are passed as null.
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X, Y, Z, AA, AB> Observer each(
            Class<A> componentClassA, Class<B> componentClassB, Class<C> componentClassC, Class<D> componentClassD,
            Class<E> componentClassE, Class<F> componentClassF, Class<G> componentClassG, Class<H> componentClassH,
            Class<I> componentClassI, Class<J> componentClassJ, Class<K> componentClassK, Class<L> componentClassL,
            Class<M> componentClassM, Class<N> componentClassN, Class<O> componentClassO, Class<P> componentClassP,
            Class<Q> componentClassQ, Class<R> componentClassR, Class<S> componentClassS, Class<T> componentClassT,
            Class<U> componentClassU, Class<V> componentClassV, Class<W> componentClassW, Class<X> componentClassX,
            Class<Y> componentClassY, Class<Z> componentClassZ, Class<AA> componentClassAA, Class<AB> componentClassAB,
            Component28Callback<A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X, Y, Z, AA, AB> callback) {
        // Components are resolved once, when the observer is built, not on every event.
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
        Component<AA> componentAA = world.componentRegistry().getComponent(componentClassAA);
        Component<AB> componentAB = world.componentRegistry().getComponent(componentClassAB);

        // Sizes are read once here and captured by the lambda. Each size is both the size passed
        // to ecs_field_w_size and the stride between entities in a self field.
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

        // The upcall stub is allocated in the world's arena. It stays callable only while that
        // arena is open, so the observer must not fire after the arena is closed.
        MemorySegment callbackSegment = ecs_iter_action_t.allocate((iterArg) -> {
            // Field indexes 0 to 27 follow the order of the parameters. The query terms must be
            // declared in that same order, or each component class is paired with another term's
            // data. The index is passed as a byte to match the native signature.
            MemorySegment fieldA = flecs_h.ecs_field_w_size(iterArg, sizeA, (byte) 0);
            MemorySegment fieldB = flecs_h.ecs_field_w_size(iterArg, sizeB, (byte) 1);
            MemorySegment fieldC = flecs_h.ecs_field_w_size(iterArg, sizeC, (byte) 2);
            MemorySegment fieldD = flecs_h.ecs_field_w_size(iterArg, sizeD, (byte) 3);
            MemorySegment fieldE = flecs_h.ecs_field_w_size(iterArg, sizeE, (byte) 4);
            MemorySegment fieldF = flecs_h.ecs_field_w_size(iterArg, sizeF, (byte) 5);
            MemorySegment fieldG = flecs_h.ecs_field_w_size(iterArg, sizeG, (byte) 6);
            MemorySegment fieldH = flecs_h.ecs_field_w_size(iterArg, sizeH, (byte) 7);
            MemorySegment fieldI = flecs_h.ecs_field_w_size(iterArg, sizeI, (byte) 8);
            MemorySegment fieldJ = flecs_h.ecs_field_w_size(iterArg, sizeJ, (byte) 9);
            MemorySegment fieldK = flecs_h.ecs_field_w_size(iterArg, sizeK, (byte) 10);
            MemorySegment fieldL = flecs_h.ecs_field_w_size(iterArg, sizeL, (byte) 11);
            MemorySegment fieldM = flecs_h.ecs_field_w_size(iterArg, sizeM, (byte) 12);
            MemorySegment fieldN = flecs_h.ecs_field_w_size(iterArg, sizeN, (byte) 13);
            MemorySegment fieldO = flecs_h.ecs_field_w_size(iterArg, sizeO, (byte) 14);
            MemorySegment fieldP = flecs_h.ecs_field_w_size(iterArg, sizeP, (byte) 15);
            MemorySegment fieldQ = flecs_h.ecs_field_w_size(iterArg, sizeQ, (byte) 16);
            MemorySegment fieldR = flecs_h.ecs_field_w_size(iterArg, sizeR, (byte) 17);
            MemorySegment fieldS = flecs_h.ecs_field_w_size(iterArg, sizeS, (byte) 18);
            MemorySegment fieldT = flecs_h.ecs_field_w_size(iterArg, sizeT, (byte) 19);
            MemorySegment fieldU = flecs_h.ecs_field_w_size(iterArg, sizeU, (byte) 20);
            MemorySegment fieldV = flecs_h.ecs_field_w_size(iterArg, sizeV, (byte) 21);
            MemorySegment fieldW = flecs_h.ecs_field_w_size(iterArg, sizeW, (byte) 22);
            MemorySegment fieldX = flecs_h.ecs_field_w_size(iterArg, sizeX, (byte) 23);
            MemorySegment fieldY = flecs_h.ecs_field_w_size(iterArg, sizeY, (byte) 24);
            MemorySegment fieldZ = flecs_h.ecs_field_w_size(iterArg, sizeZ, (byte) 25);
            MemorySegment fieldAA = flecs_h.ecs_field_w_size(iterArg, sizeAA, (byte) 26);
            MemorySegment fieldAB = flecs_h.ecs_field_w_size(iterArg, sizeAB, (byte) 27);

            // count is the number of entities in this invocation; the loop below calls the
            // callback once for each of them.
            int count = ecs_iter_t.count(iterArg);
            // When the iterator has no entities and no table, count is forced to 1 so the callback
            // still runs once. Every self field is then read at offset zero.
            if (count == 0 && ecs_iter_t.table(iterArg).address() == 0L) {
                count = 1;
            }

            // Whether a field is self is fixed for the whole iterator, so it is looked up once per
            // callback invocation, not once per entity.
            boolean isSelfA = flecs_h.ecs_field_is_self(iterArg, (byte) 0);
            boolean isSelfB = flecs_h.ecs_field_is_self(iterArg, (byte) 1);
            boolean isSelfC = flecs_h.ecs_field_is_self(iterArg, (byte) 2);
            boolean isSelfD = flecs_h.ecs_field_is_self(iterArg, (byte) 3);
            boolean isSelfE = flecs_h.ecs_field_is_self(iterArg, (byte) 4);
            boolean isSelfF = flecs_h.ecs_field_is_self(iterArg, (byte) 5);
            boolean isSelfG = flecs_h.ecs_field_is_self(iterArg, (byte) 6);
            boolean isSelfH = flecs_h.ecs_field_is_self(iterArg, (byte) 7);
            boolean isSelfI = flecs_h.ecs_field_is_self(iterArg, (byte) 8);
            boolean isSelfJ = flecs_h.ecs_field_is_self(iterArg, (byte) 9);
            boolean isSelfK = flecs_h.ecs_field_is_self(iterArg, (byte) 10);
            boolean isSelfL = flecs_h.ecs_field_is_self(iterArg, (byte) 11);
            boolean isSelfM = flecs_h.ecs_field_is_self(iterArg, (byte) 12);
            boolean isSelfN = flecs_h.ecs_field_is_self(iterArg, (byte) 13);
            boolean isSelfO = flecs_h.ecs_field_is_self(iterArg, (byte) 14);
            boolean isSelfP = flecs_h.ecs_field_is_self(iterArg, (byte) 15);
            boolean isSelfQ = flecs_h.ecs_field_is_self(iterArg, (byte) 16);
            boolean isSelfR = flecs_h.ecs_field_is_self(iterArg, (byte) 17);
            boolean isSelfS = flecs_h.ecs_field_is_self(iterArg, (byte) 18);
            boolean isSelfT = flecs_h.ecs_field_is_self(iterArg, (byte) 19);
            boolean isSelfU = flecs_h.ecs_field_is_self(iterArg, (byte) 20);
            boolean isSelfV = flecs_h.ecs_field_is_self(iterArg, (byte) 21);
            boolean isSelfW = flecs_h.ecs_field_is_self(iterArg, (byte) 22);
            boolean isSelfX = flecs_h.ecs_field_is_self(iterArg, (byte) 23);
            boolean isSelfY = flecs_h.ecs_field_is_self(iterArg, (byte) 24);
            boolean isSelfZ = flecs_h.ecs_field_is_self(iterArg, (byte) 25);
            boolean isSelfAA = flecs_h.ecs_field_is_self(iterArg, (byte) 26);
            boolean isSelfAB = flecs_h.ecs_field_is_self(iterArg, (byte) 27);

            for (int i = 0; i < count; i++) {
                // Self fields hold one value per entity, so the offset steps by the component
                // size: with sizeA = 8 and i = 3 the read starts at byte 24. A field matched on
                // another entity holds a single value that every entity shares, so its offset
                // stays 0. A zero field address gives null and is never read.
                A a = (fieldA.address() == 0L) ? null : componentA.read(fieldA, (isSelfA ? i : 0) * sizeA);
                B b = (fieldB.address() == 0L) ? null : componentB.read(fieldB, (isSelfB ? i : 0) * sizeB);
                C c = (fieldC.address() == 0L) ? null : componentC.read(fieldC, (isSelfC ? i : 0) * sizeC);
                D d = (fieldD.address() == 0L) ? null : componentD.read(fieldD, (isSelfD ? i : 0) * sizeD);
                E e = (fieldE.address() == 0L) ? null : componentE.read(fieldE, (isSelfE ? i : 0) * sizeE);
                F f = (fieldF.address() == 0L) ? null : componentF.read(fieldF, (isSelfF ? i : 0) * sizeF);
                G g = (fieldG.address() == 0L) ? null : componentG.read(fieldG, (isSelfG ? i : 0) * sizeG);
                H h = (fieldH.address() == 0L) ? null : componentH.read(fieldH, (isSelfH ? i : 0) * sizeH);
                // Named iVal because i is the loop index.
                I iVal = (fieldI.address() == 0L) ? null : componentI.read(fieldI, (isSelfI ? i : 0) * sizeI);
                J j = (fieldJ.address() == 0L) ? null : componentJ.read(fieldJ, (isSelfJ ? i : 0) * sizeJ);
                K k = (fieldK.address() == 0L) ? null : componentK.read(fieldK, (isSelfK ? i : 0) * sizeK);
                L l = (fieldL.address() == 0L) ? null : componentL.read(fieldL, (isSelfL ? i : 0) * sizeL);
                M m = (fieldM.address() == 0L) ? null : componentM.read(fieldM, (isSelfM ? i : 0) * sizeM);
                N n = (fieldN.address() == 0L) ? null : componentN.read(fieldN, (isSelfN ? i : 0) * sizeN);
                O o = (fieldO.address() == 0L) ? null : componentO.read(fieldO, (isSelfO ? i : 0) * sizeO);
                P p = (fieldP.address() == 0L) ? null : componentP.read(fieldP, (isSelfP ? i : 0) * sizeP);
                Q q = (fieldQ.address() == 0L) ? null : componentQ.read(fieldQ, (isSelfQ ? i : 0) * sizeQ);
                R r = (fieldR.address() == 0L) ? null : componentR.read(fieldR, (isSelfR ? i : 0) * sizeR);
                S s = (fieldS.address() == 0L) ? null : componentS.read(fieldS, (isSelfS ? i : 0) * sizeS);
                T t = (fieldT.address() == 0L) ? null : componentT.read(fieldT, (isSelfT ? i : 0) * sizeT);
                U u = (fieldU.address() == 0L) ? null : componentU.read(fieldU, (isSelfU ? i : 0) * sizeU);
                V v = (fieldV.address() == 0L) ? null : componentV.read(fieldV, (isSelfV ? i : 0) * sizeV);
                W w = (fieldW.address() == 0L) ? null : componentW.read(fieldW, (isSelfW ? i : 0) * sizeW);
                X x = (fieldX.address() == 0L) ? null : componentX.read(fieldX, (isSelfX ? i : 0) * sizeX);
                Y y = (fieldY.address() == 0L) ? null : componentY.read(fieldY, (isSelfY ? i : 0) * sizeY);
                // Named zVal to match iVal.
                Z zVal = (fieldZ.address() == 0L) ? null : componentZ.read(fieldZ, (isSelfZ ? i : 0) * sizeZ);
                AA aa = (fieldAA.address() == 0L) ? null : componentAA.read(fieldAA, (isSelfAA ? i : 0) * sizeAA);
                AB ab = (fieldAB.address() == 0L) ? null : componentAB.read(fieldAB, (isSelfAB ? i : 0) * sizeAB);

                // The arguments follow the same A to AB order as the field indexes above.
                callback.accept(a, b, c, d, e, f, g, h, iVal, j, k, l, m, n, o, p, q, r, s, t, u, v, w, x, y, zVal, aa, ab);
            }
        }, world.arena());

        // The stub is stored in the descriptor before build() is called, so the descriptor already
        // carries the callback when build() runs.
        ecs_observer_desc_t.callback(desc, callbackSegment);
        return build();
    }
}
