package io.github.meltevan.flecs;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;

/**
 * Base for observer builders; the description segment it holds is filled in step by step and then
 * passed to build.
 */
public abstract class ObserverBuilderBase extends QueryTermBuilder<ObserverBuilder> {

    /**
     * Native observer description; each() writes the callback pointer into it just before
     * building.
     */
    protected final MemorySegment desc;

    // Registers a callback over 28 components: it reads each component for every matched
    // entity, passes them to the callback, and then builds the observer.
    public <A,B,C,D,E,F,G,H,I,J,K,L,M,N,O,P,Q,R,S,T,U,V,W,X,Y,Z,AA,AB> Observer each(Class<A> classA, Class<B> classB, Class<C> classC, Class<D> classD, Class<E> classE, Class<F> classF, Class<G> classG, Class<H> classH, Class<I> classI, Class<J> classJ, Class<K> classK, Class<L> classL, Class<M> classM, Class<N> classN, Class<O> classO, Class<P> classP, Class<Q> classQ, Class<R> classR, Class<S> classS, Class<T> classT, Class<U> classU, Class<V> classV, Class<W> classW, Class<X> classX, Class<Y> classY, Class<Z> classZ, Class<AA> classAA, Class<AB> classAB, Component28WithEntityCallback<A,B,C,D,E,F,G,H,I,J,K,L,M,N,O,P,Q,R,S,T,U,V,W,X,Y,Z,AA,AB> callback) {
        // Components are resolved once, when the observer is built, so the per-batch callback does
        // no registry lookups.
        Component<A> componentA = this.world.componentRegistry().getComponent(classA);
        Component<B> componentB = this.world.componentRegistry().getComponent(classB);
        Component<C> componentC = this.world.componentRegistry().getComponent(classC);
        Component<D> componentD = this.world.componentRegistry().getComponent(classD);
        Component<E> componentE = this.world.componentRegistry().getComponent(classE);
        Component<F> componentF = this.world.componentRegistry().getComponent(classF);
        Component<G> componentG = this.world.componentRegistry().getComponent(classG);
        Component<H> componentH = this.world.componentRegistry().getComponent(classH);
        Component<I> componentI = this.world.componentRegistry().getComponent(classI);
        Component<J> componentJ = this.world.componentRegistry().getComponent(classJ);
        Component<K> componentK = this.world.componentRegistry().getComponent(classK);
        Component<L> componentL = this.world.componentRegistry().getComponent(classL);
        Component<M> componentM = this.world.componentRegistry().getComponent(classM);
        Component<N> componentN = this.world.componentRegistry().getComponent(classN);
        Component<O> componentO = this.world.componentRegistry().getComponent(classO);
        Component<P> componentP = this.world.componentRegistry().getComponent(classP);
        Component<Q> componentQ = this.world.componentRegistry().getComponent(classQ);
        Component<R> componentR = this.world.componentRegistry().getComponent(classR);
        Component<S> componentS = this.world.componentRegistry().getComponent(classS);
        Component<T> componentT = this.world.componentRegistry().getComponent(classT);
        Component<U> componentU = this.world.componentRegistry().getComponent(classU);
        Component<V> componentV = this.world.componentRegistry().getComponent(classV);
        Component<W> componentW = this.world.componentRegistry().getComponent(classW);
        Component<X> componentX = this.world.componentRegistry().getComponent(classX);
        Component<Y> componentY = this.world.componentRegistry().getComponent(classY);
        Component<Z> componentZ = this.world.componentRegistry().getComponent(classZ);
        Component<AA> componentAA = this.world.componentRegistry().getComponent(classAA);
        Component<AB> componentAB = this.world.componentRegistry().getComponent(classAB);

        // Sizes are copied into locals so the lambda captures plain longs and does not call size()
        // for each row.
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

        // The upcall stub is allocated in the world's arena, so it stays callable for as long as
        // that arena is open and not just for this method call.
        MemorySegment ffmIterCallback = ecs_iter_action_t.allocate((itArg) -> {
            MemorySegment entities = ecs_iter_t.entities(itArg);

            // Field indexes 0 to 27 are positional. Field k must hold the component of the k-th
            // class argument, or reads use the wrong layout and size. The size is passed so the
            // native side can match it against the field.
            MemorySegment fieldA = flecs_h.ecs_field_w_size(itArg, sizeA, (byte) 0);
            MemorySegment fieldB = flecs_h.ecs_field_w_size(itArg, sizeB, (byte) 1);
            MemorySegment fieldC = flecs_h.ecs_field_w_size(itArg, sizeC, (byte) 2);
            MemorySegment fieldD = flecs_h.ecs_field_w_size(itArg, sizeD, (byte) 3);
            MemorySegment fieldE = flecs_h.ecs_field_w_size(itArg, sizeE, (byte) 4);
            MemorySegment fieldF = flecs_h.ecs_field_w_size(itArg, sizeF, (byte) 5);
            MemorySegment fieldG = flecs_h.ecs_field_w_size(itArg, sizeG, (byte) 6);
            MemorySegment fieldH = flecs_h.ecs_field_w_size(itArg, sizeH, (byte) 7);
            MemorySegment fieldI = flecs_h.ecs_field_w_size(itArg, sizeI, (byte) 8);
            MemorySegment fieldJ = flecs_h.ecs_field_w_size(itArg, sizeJ, (byte) 9);
            MemorySegment fieldK = flecs_h.ecs_field_w_size(itArg, sizeK, (byte) 10);
            MemorySegment fieldL = flecs_h.ecs_field_w_size(itArg, sizeL, (byte) 11);
            MemorySegment fieldM = flecs_h.ecs_field_w_size(itArg, sizeM, (byte) 12);
            MemorySegment fieldN = flecs_h.ecs_field_w_size(itArg, sizeN, (byte) 13);
            MemorySegment fieldO = flecs_h.ecs_field_w_size(itArg, sizeO, (byte) 14);
            MemorySegment fieldP = flecs_h.ecs_field_w_size(itArg, sizeP, (byte) 15);
            MemorySegment fieldQ = flecs_h.ecs_field_w_size(itArg, sizeQ, (byte) 16);
            MemorySegment fieldR = flecs_h.ecs_field_w_size(itArg, sizeR, (byte) 17);
            MemorySegment fieldS = flecs_h.ecs_field_w_size(itArg, sizeS, (byte) 18);
            MemorySegment fieldT = flecs_h.ecs_field_w_size(itArg, sizeT, (byte) 19);
            MemorySegment fieldU = flecs_h.ecs_field_w_size(itArg, sizeU, (byte) 20);
            MemorySegment fieldV = flecs_h.ecs_field_w_size(itArg, sizeV, (byte) 21);
            MemorySegment fieldW = flecs_h.ecs_field_w_size(itArg, sizeW, (byte) 22);
            MemorySegment fieldX = flecs_h.ecs_field_w_size(itArg, sizeX, (byte) 23);
            MemorySegment fieldY = flecs_h.ecs_field_w_size(itArg, sizeY, (byte) 24);
            MemorySegment fieldZ = flecs_h.ecs_field_w_size(itArg, sizeZ, (byte) 25);
            MemorySegment fieldAA = flecs_h.ecs_field_w_size(itArg, sizeAA, (byte) 26);
            MemorySegment fieldAB = flecs_h.ecs_field_w_size(itArg, sizeAB, (byte) 27);

            // The number of rows in this batch. Every field pointer is valid for this many rows
            // when the field is owned.
            int count = ecs_iter_t.count(itArg);

            // These flags are read once per batch. A field that is not self-owned points at a
            // single shared value rather than one value per row.
            boolean isSelfA = flecs_h.ecs_field_is_self(itArg, (byte) 0);
            boolean isSelfB = flecs_h.ecs_field_is_self(itArg, (byte) 1);
            boolean isSelfC = flecs_h.ecs_field_is_self(itArg, (byte) 2);
            boolean isSelfD = flecs_h.ecs_field_is_self(itArg, (byte) 3);
            boolean isSelfE = flecs_h.ecs_field_is_self(itArg, (byte) 4);
            boolean isSelfF = flecs_h.ecs_field_is_self(itArg, (byte) 5);
            boolean isSelfG = flecs_h.ecs_field_is_self(itArg, (byte) 6);
            boolean isSelfH = flecs_h.ecs_field_is_self(itArg, (byte) 7);
            boolean isSelfI = flecs_h.ecs_field_is_self(itArg, (byte) 8);
            boolean isSelfJ = flecs_h.ecs_field_is_self(itArg, (byte) 9);
            boolean isSelfK = flecs_h.ecs_field_is_self(itArg, (byte) 10);
            boolean isSelfL = flecs_h.ecs_field_is_self(itArg, (byte) 11);
            boolean isSelfM = flecs_h.ecs_field_is_self(itArg, (byte) 12);
            boolean isSelfN = flecs_h.ecs_field_is_self(itArg, (byte) 13);
            boolean isSelfO = flecs_h.ecs_field_is_self(itArg, (byte) 14);
            boolean isSelfP = flecs_h.ecs_field_is_self(itArg, (byte) 15);
            boolean isSelfQ = flecs_h.ecs_field_is_self(itArg, (byte) 16);
            boolean isSelfR = flecs_h.ecs_field_is_self(itArg, (byte) 17);
            boolean isSelfS = flecs_h.ecs_field_is_self(itArg, (byte) 18);
            boolean isSelfT = flecs_h.ecs_field_is_self(itArg, (byte) 19);
            boolean isSelfU = flecs_h.ecs_field_is_self(itArg, (byte) 20);
            boolean isSelfV = flecs_h.ecs_field_is_self(itArg, (byte) 21);
            boolean isSelfW = flecs_h.ecs_field_is_self(itArg, (byte) 22);
            boolean isSelfX = flecs_h.ecs_field_is_self(itArg, (byte) 23);
            boolean isSelfY = flecs_h.ecs_field_is_self(itArg, (byte) 24);
            boolean isSelfZ = flecs_h.ecs_field_is_self(itArg, (byte) 25);
            boolean isSelfAA = flecs_h.ecs_field_is_self(itArg, (byte) 26);
            boolean isSelfAB = flecs_h.ecs_field_is_self(itArg, (byte) 27);

            // One callback call per matched entity in the batch. If count is zero, the callback is
            // never called.
            for (int i = 0; i < count; i++) {
                // Entity ids are 64-bit and share the row index i with the self-owned fields.
                long entityId = entities.getAtIndex(ValueLayout.JAVA_LONG, i);

                // A zero field address becomes null, so the callback must accept null for any
                // argument. The byte offset is row times size for owned data, and always 0 for
                // shared data. For example, with sizeA = 12 and i = 3, an owned field reads at 36,
                // while a shared field reads at 0 on every row.
                A a = fieldA.address() == 0 ? null : componentA.read(fieldA, (isSelfA ? i : 0) * sizeA);
                B b = fieldB.address() == 0 ? null : componentB.read(fieldB, (isSelfB ? i : 0) * sizeB);
                C c = fieldC.address() == 0 ? null : componentC.read(fieldC, (isSelfC ? i : 0) * sizeC);
                D d = fieldD.address() == 0 ? null : componentD.read(fieldD, (isSelfD ? i : 0) * sizeD);
                E e = fieldE.address() == 0 ? null : componentE.read(fieldE, (isSelfE ? i : 0) * sizeE);
                F f = fieldF.address() == 0 ? null : componentF.read(fieldF, (isSelfF ? i : 0) * sizeF);
                G g = fieldG.address() == 0 ? null : componentG.read(fieldG, (isSelfG ? i : 0) * sizeG);
                H h = fieldH.address() == 0 ? null : componentH.read(fieldH, (isSelfH ? i : 0) * sizeH);
                // The name avoids clashing with the loop index i, which is still needed below.
                I iComp = fieldI.address() == 0 ? null : componentI.read(fieldI, (isSelfI ? i : 0) * sizeI);
                J j = fieldJ.address() == 0 ? null : componentJ.read(fieldJ, (isSelfJ ? i : 0) * sizeJ);
                K k = fieldK.address() == 0 ? null : componentK.read(fieldK, (isSelfK ? i : 0) * sizeK);
                L l = fieldL.address() == 0 ? null : componentL.read(fieldL, (isSelfL ? i : 0) * sizeL);
                M m = fieldM.address() == 0 ? null : componentM.read(fieldM, (isSelfM ? i : 0) * sizeM);
                N n = fieldN.address() == 0 ? null : componentN.read(fieldN, (isSelfN ? i : 0) * sizeN);
                O o = fieldO.address() == 0 ? null : componentO.read(fieldO, (isSelfO ? i : 0) * sizeO);
                P p = fieldP.address() == 0 ? null : componentP.read(fieldP, (isSelfP ? i : 0) * sizeP);
                Q q = fieldQ.address() == 0 ? null : componentQ.read(fieldQ, (isSelfQ ? i : 0) * sizeQ);
                R r = fieldR.address() == 0 ? null : componentR.read(fieldR, (isSelfR ? i : 0) * sizeR);
                S s = fieldS.address() == 0 ? null : componentS.read(fieldS, (isSelfS ? i : 0) * sizeS);
                T t = fieldT.address() == 0 ? null : componentT.read(fieldT, (isSelfT ? i : 0) * sizeT);
                U u = fieldU.address() == 0 ? null : componentU.read(fieldU, (isSelfU ? i : 0) * sizeU);
                V v = fieldV.address() == 0 ? null : componentV.read(fieldV, (isSelfV ? i : 0) * sizeV);
                W w = fieldW.address() == 0 ? null : componentW.read(fieldW, (isSelfW ? i : 0) * sizeW);
                X x = fieldX.address() == 0 ? null : componentX.read(fieldX, (isSelfX ? i : 0) * sizeX);
                Y y = fieldY.address() == 0 ? null : componentY.read(fieldY, (isSelfY ? i : 0) * sizeY);
                Z z = fieldZ.address() == 0 ? null : componentZ.read(fieldZ, (isSelfZ ? i : 0) * sizeZ);
                AA aa = fieldAA.address() == 0 ? null : componentAA.read(fieldAA, (isSelfAA ? i : 0) * sizeAA);
                AB ab = fieldAB.address() == 0 ? null : componentAB.read(fieldAB, (isSelfAB ? i : 0) * sizeAB);

                // The arguments are passed in the same order as the class parameters.
                callback.accept(entityId, a, b, c, d, e, f, g, h, iComp, j, k, l, m, n, o, p, q, r, s, t, u, v, w, x, y, z, aa, ab);
            }
        }, this.world.arena());

        // The callback must be stored before build() runs, because build reads it from the
        // description.
        ecs_observer_desc_t.callback(desc, ffmIterCallback);

        // The observer comes from the shared build path, so any terms or events set earlier on
        // this builder still apply.
        return this.build();
    }

}
