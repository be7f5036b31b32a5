package io.github.meltevan.flecs;
import java.lang.foreign.MemorySegment;

/**
 * Base for observer builders that keeps the native observer descriptor. Typed each overloads write
 * their callback into this descriptor and then build the observer.
 */
public abstract class ObserverBuilderBase extends QueryTermBuilder<ObserverBuilder> {
    /**
     * Native ecs_observer_desc_t memory that build() reads. Callbacks set through each are written
     * here.
     */
    protected final MemorySegment desc;

    /**
     * Builds an observer over 32 components. For each row the callback receives the iterator,
     * the row index and the value of each component, or null when the field has no data.
     */
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X, Y, Z, AA, AB, AC, AD, AE, AF> Observer each(
            Class<A> aClass, Class<B> bClass, Class<C> cClass, Class<D> dClass, Class<E> eClass,
            Class<F> fClass, Class<G> gClass, Class<H> hClass, Class<I> iClass, Class<J> jClass,
            Class<K> kClass, Class<L> lClass, Class<M> mClass, Class<N> nClass, Class<O> oClass,
            Class<P> pClass, Class<Q> qClass, Class<R> rClass, Class<S> sClass, Class<T> tClass,
            Class<U> uClass, Class<V> vClass, Class<W> wClass, Class<X> xClass, Class<Y> yClass,
            Class<Z> zClass, Class<AA> aaClass, Class<AB> abClass, Class<AC> acClass, Class<AD> adClass,
            Class<AE> aeClass, Class<AF> afClass,
            Component32WithIterCallback<A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X, Y, Z, AA, AB, AC, AD, AE, AF> callback) {

        // Components are resolved once, when the observer is built, and the lambda captures them.
        // Every later event reuses these same Component objects.
        Component<A> componentA = world.componentRegistry().getComponent(aClass);
        Component<B> componentB = world.componentRegistry().getComponent(bClass);
        Component<C> componentC = world.componentRegistry().getComponent(cClass);
        Component<D> componentD = world.componentRegistry().getComponent(dClass);
        Component<E> componentE = world.componentRegistry().getComponent(eClass);
        Component<F> componentF = world.componentRegistry().getComponent(fClass);
        Component<G> componentG = world.componentRegistry().getComponent(gClass);
        Component<H> componentH = world.componentRegistry().getComponent(hClass);
        Component<I> componentI = world.componentRegistry().getComponent(iClass);
        Component<J> componentJ = world.componentRegistry().getComponent(jClass);
        Component<K> componentK = world.componentRegistry().getComponent(kClass);
        Component<L> componentL = world.componentRegistry().getComponent(lClass);
        Component<M> componentM = world.componentRegistry().getComponent(mClass);
        Component<N> componentN = world.componentRegistry().getComponent(nClass);
        Component<O> componentO = world.componentRegistry().getComponent(oClass);
        Component<P> componentP = world.componentRegistry().getComponent(pClass);
        Component<Q> componentQ = world.componentRegistry().getComponent(qClass);
        Component<R> componentR = world.componentRegistry().getComponent(rClass);
        Component<S> componentS = world.componentRegistry().getComponent(sClass);
        Component<T> componentT = world.componentRegistry().getComponent(tClass);
        Component<U> componentU = world.componentRegistry().getComponent(uClass);
        Component<V> componentV = world.componentRegistry().getComponent(vClass);
        Component<W> componentW = world.componentRegistry().getComponent(wClass);
        Component<X> componentX = world.componentRegistry().getComponent(xClass);
        Component<Y> componentY = world.componentRegistry().getComponent(yClass);
        Component<Z> componentZ = world.componentRegistry().getComponent(zClass);
        Component<AA> componentAA = world.componentRegistry().getComponent(aaClass);
        Component<AB> componentAB = world.componentRegistry().getComponent(abClass);
        Component<AC> componentAC = world.componentRegistry().getComponent(acClass);
        Component<AD> componentAD = world.componentRegistry().getComponent(adClass);
        Component<AE> componentAE = world.componentRegistry().getComponent(aeClass);
        Component<AF> componentAF = world.componentRegistry().getComponent(afClass);

        // Sizes are copied into locals before the lambda is created, so the stub captures plain
        // longs. The size accessors are not called again on each event or row.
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

        // The upcall stub is allocated in the world's arena, so it stays callable for as long as
        // that arena is open. Native code may invoke it on every matching event until then, and
        // closing the arena frees it.
        MemorySegment callbackStub = ecs_iter_action_t.allocate(iterSegment -> {
            // One Iter wraps the native iterator for the whole batch and is passed unchanged to
            // the callback for every row.
            Iter iter = iterFor(iterSegment);
            // Field N is read with the size of the Nth class argument, so the builder's Nth term
            // is expected to be that same component. Reordering the arguments without reordering
            // the terms pairs a field with the wrong size and type. The index is passed as a byte,
            // and 0 to 31 fits.
            MemorySegment fieldA = flecs_h.ecs_field_w_size(iterSegment, sizeA, (byte) 0);
            MemorySegment fieldB = flecs_h.ecs_field_w_size(iterSegment, sizeB, (byte) 1);
            MemorySegment fieldC = flecs_h.ecs_field_w_size(iterSegment, sizeC, (byte) 2);
            MemorySegment fieldD = flecs_h.ecs_field_w_size(iterSegment, sizeD, (byte) 3);
            MemorySegment fieldE = flecs_h.ecs_field_w_size(iterSegment, sizeE, (byte) 4);
            MemorySegment fieldF = flecs_h.ecs_field_w_size(iterSegment, sizeF, (byte) 5);
            MemorySegment fieldG = flecs_h.ecs_field_w_size(iterSegment, sizeG, (byte) 6);
            MemorySegment fieldH = flecs_h.ecs_field_w_size(iterSegment, sizeH, (byte) 7);
            MemorySegment fieldI = flecs_h.ecs_field_w_size(iterSegment, sizeI, (byte) 8);
            MemorySegment fieldJ = flecs_h.ecs_field_w_size(iterSegment, sizeJ, (byte) 9);
            MemorySegment fieldK = flecs_h.ecs_field_w_size(iterSegment, sizeK, (byte) 10);
            MemorySegment fieldL = flecs_h.ecs_field_w_size(iterSegment, sizeL, (byte) 11);
            MemorySegment fieldM = flecs_h.ecs_field_w_size(iterSegment, sizeM, (byte) 12);
            MemorySegment fieldN = flecs_h.ecs_field_w_size(iterSegment, sizeN, (byte) 13);
            MemorySegment fieldO = flecs_h.ecs_field_w_size(iterSegment, sizeO, (byte) 14);
            MemorySegment fieldP = flecs_h.ecs_field_w_size(iterSegment, sizeP, (byte) 15);
            MemorySegment fieldQ = flecs_h.ecs_field_w_size(iterSegment, sizeQ, (byte) 16);
            MemorySegment fieldR = flecs_h.ecs_field_w_size(iterSegment, sizeR, (byte) 17);
            MemorySegment fieldS = flecs_h.ecs_field_w_size(iterSegment, sizeS, (byte) 18);
            MemorySegment fieldT = flecs_h.ecs_field_w_size(iterSegment, sizeT, (byte) 19);
            MemorySegment fieldU = flecs_h.ecs_field_w_size(iterSegment, sizeU, (byte) 20);
            MemorySegment fieldV = flecs_h.ecs_field_w_size(iterSegment, sizeV, (byte) 21);
            MemorySegment fieldW = flecs_h.ecs_field_w_size(iterSegment, sizeW, (byte) 22);
            MemorySegment fieldX = flecs_h.ecs_field_w_size(iterSegment, sizeX, (byte) 23);
            MemorySegment fieldY = flecs_h.ecs_field_w_size(iterSegment, sizeY, (byte) 24);
            MemorySegment fieldZ = flecs_h.ecs_field_w_size(iterSegment, sizeZ, (byte) 25);
            MemorySegment fieldAA = flecs_h.ecs_field_w_size(iterSegment, sizeAA, (byte) 26);
            MemorySegment fieldAB = flecs_h.ecs_field_w_size(iterSegment, sizeAB, (byte) 27);
            MemorySegment fieldAC = flecs_h.ecs_field_w_size(iterSegment, sizeAC, (byte) 28);
            MemorySegment fieldAD = flecs_h.ecs_field_w_size(iterSegment, sizeAD, (byte) 29);
            MemorySegment fieldAE = flecs_h.ecs_field_w_size(iterSegment, sizeAE, (byte) 30);
            MemorySegment fieldAF = flecs_h.ecs_field_w_size(iterSegment, sizeAF, (byte) 31);
            // This is the number of rows in this invocation. When it is zero, the loop body never
            // runs and the user callback is not called, although the fields above have already
            // been fetched.
            int count = ecs_iter_t.count(iterSegment);

            // Whether each field is self-owned is the same for every row in this batch, so it is
            // checked once per invocation rather than inside the row loop.
            boolean isSelfA = flecs_h.ecs_field_is_self(iterSegment, (byte) 0);
            boolean isSelfB = flecs_h.ecs_field_is_self(iterSegment, (byte) 1);
            boolean isSelfC = flecs_h.ecs_field_is_self(iterSegment, (byte) 2);
            boolean isSelfD = flecs_h.ecs_field_is_self(iterSegment, (byte) 3);
            boolean isSelfE = flecs_h.ecs_field_is_self(iterSegment, (byte) 4);
            boolean isSelfF = flecs_h.ecs_field_is_self(iterSegment, (byte) 5);
            boolean isSelfG = flecs_h.ecs_field_is_self(iterSegment, (byte) 6);
            boolean isSelfH = flecs_h.ecs_field_is_self(iterSegment, (byte) 7);
            boolean isSelfI = flecs_h.ecs_field_is_self(iterSegment, (byte) 8);
            boolean isSelfJ = flecs_h.ecs_field_is_self(iterSegment, (byte) 9);
            boolean isSelfK = flecs_h.ecs_field_is_self(iterSegment, (byte) 10);
            boolean isSelfL = flecs_h.ecs_field_is_self(iterSegment, (byte) 11);
            boolean isSelfM = flecs_h.ecs_field_is_self(iterSegment, (byte) 12);
            boolean isSelfN = flecs_h.ecs_field_is_self(iterSegment, (byte) 13);
            boolean isSelfO = flecs_h.ecs_field_is_self(iterSegment, (byte) 14);
            boolean isSelfP = flecs_h.ecs_field_is_self(iterSegment, (byte) 15);
            boolean isSelfQ = flecs_h.ecs_field_is_self(iterSegment, (byte) 16);
            boolean isSelfR = flecs_h.ecs_field_is_self(iterSegment, (byte) 17);
            boolean isSelfS = flecs_h.ecs_field_is_self(iterSegment, (byte) 18);
            boolean isSelfT = flecs_h.ecs_field_is_self(iterSegment, (byte) 19);
            boolean isSelfU = flecs_h.ecs_field_is_self(iterSegment, (byte) 20);
            boolean isSelfV = flecs_h.ecs_field_is_self(iterSegment, (byte) 21);
            boolean isSelfW = flecs_h.ecs_field_is_self(iterSegment, (byte) 22);
            boolean isSelfX = flecs_h.ecs_field_is_self(iterSegment, (byte) 23);
            boolean isSelfY = flecs_h.ecs_field_is_self(iterSegment, (byte) 24);
            boolean isSelfZ = flecs_h.ecs_field_is_self(iterSegment, (byte) 25);
            boolean isSelfAA = flecs_h.ecs_field_is_self(iterSegment, (byte) 26);
            boolean isSelfAB = flecs_h.ecs_field_is_self(iterSegment, (byte) 27);
            boolean isSelfAC = flecs_h.ecs_field_is_self(iterSegment, (byte) 28);
            boolean isSelfAD = flecs_h.ecs_field_is_self(iterSegment, (byte) 29);
            boolean isSelfAE = flecs_h.ecs_field_is_self(iterSegment, (byte) 30);
            boolean isSelfAF = flecs_h.ecs_field_is_self(iterSegment, (byte) 31);

            for (int i = 0; i < count; i++) {
                // A self-owned field is an array with one value per row, so row i starts at i *
                // size (row 3 of a 12-byte component is at offset 36). A field that is not
                // self-owned holds a single shared value, so every row reads offset 0. A zero
                // address means the field has no data, and the callback receives null instead of a
                // read.
                A componentInstanceA = (fieldA.address() == 0) ? null : componentA.read(fieldA, (isSelfA ? i : 0) * sizeA);
                B componentInstanceB = (fieldB.address() == 0) ? null : componentB.read(fieldB, (isSelfB ? i : 0) * sizeB);
                C componentInstanceC = (fieldC.address() == 0) ? null : componentC.read(fieldC, (isSelfC ? i : 0) * sizeC);
                D componentInstanceD = (fieldD.address() == 0) ? null : componentD.read(fieldD, (isSelfD ? i : 0) * sizeD);
                E componentInstanceE = (fieldE.address() == 0) ? null : componentE.read(fieldE, (isSelfE ? i : 0) * sizeE);
                F componentInstanceF = (fieldF.address() == 0) ? null : componentF.read(fieldF, (isSelfF ? i : 0) * sizeF);
                G componentInstanceG = (fieldG.address() == 0) ? null : componentG.read(fieldG, (isSelfG ? i : 0) * sizeG);
                H componentInstanceH = (fieldH.address() == 0) ? null : componentH.read(fieldH, (isSelfH ? i : 0) * sizeH);
                I componentInstanceI = (fieldI.address() == 0) ? null : componentI.read(fieldI, (isSelfI ? i : 0) * sizeI);
                J componentInstanceJ = (fieldJ.address() == 0) ? null : componentJ.read(fieldJ, (isSelfJ ? i : 0) * sizeJ);
                K componentInstanceK = (fieldK.address() == 0) ? null : componentK.read(fieldK, (isSelfK ? i : 0) * sizeK);
                L componentInstanceL = (fieldL.address() == 0) ? null : componentL.read(fieldL, (isSelfL ? i : 0) * sizeL);
                M componentInstanceM = (fieldM.address() == 0) ? null : componentM.read(fieldM, (isSelfM ? i : 0) * sizeM);
                N componentInstanceN = (fieldN.address() == 0) ? null : componentN.read(fieldN, (isSelfN ? i : 0) * sizeN);
                O componentInstanceO = (fieldO.address() == 0) ? null : componentO.read(fieldO, (isSelfO ? i : 0) * sizeO);
                P componentInstanceP = (fieldP.address() == 0) ? null : componentP.read(fieldP, (isSelfP ? i : 0) * sizeP);
                Q componentInstanceQ = (fieldQ.address() == 0) ? null : componentQ.read(fieldQ, (isSelfQ ? i : 0) * sizeQ);
                R componentInstanceR = (fieldR.address() == 0) ? null : componentR.read(fieldR, (isSelfR ? i : 0) * sizeR);
                S componentInstanceS = (fieldS.address() == 0) ? null : componentS.read(fieldS, (isSelfS ? i : 0) * sizeS);
                T componentInstanceT = (fieldT.address() == 0) ? null : componentT.read(fieldT, (isSelfT ? i : 0) * sizeT);
                U componentInstanceU = (fieldU.address() == 0) ? null : componentU.read(fieldU, (isSelfU ? i : 0) * sizeU);
                V componentInstanceV = (fieldV.address() == 0) ? null : componentV.read(fieldV, (isSelfV ? i : 0) * sizeV);
                W componentInstanceW = (fieldW.address() == 0) ? null : componentW.read(fieldW, (isSelfW ? i : 0) * sizeW);
                X componentInstanceX = (fieldX.address() == 0) ? null : componentX.read(fieldX, (isSelfX ? i : 0) * sizeX);
                Y componentInstanceY = (fieldY.address() == 0) ? null : componentY.read(fieldY, (isSelfY ? i : 0) * sizeY);
                Z componentInstanceZ = (fieldZ.address() == 0) ? null : componentZ.read(fieldZ, (isSelfZ ? i : 0) * sizeZ);
                AA componentInstanceAA = (fieldAA.address() == 0) ? null : componentAA.read(fieldAA, (isSelfAA ? i : 0) * sizeAA);
                AB componentInstanceAB = (fieldAB.address() == 0) ? null : componentAB.read(fieldAB, (isSelfAB ? i : 0) * sizeAB);
                AC componentInstanceAC = (fieldAC.address() == 0) ? null : componentAC.read(fieldAC, (isSelfAC ? i : 0) * sizeAC);
                AD componentInstanceAD = (fieldAD.address() == 0) ? null : componentAD.read(fieldAD, (isSelfAD ? i : 0) * sizeAD);
                AE componentInstanceAE = (fieldAE.address() == 0) ? null : componentAE.read(fieldAE, (isSelfAE ? i : 0) * sizeAE);
                AF componentInstanceAF = (fieldAF.address() == 0) ? null : componentAF.read(fieldAF, (isSelfAF ? i : 0) * sizeAF);

                // The callback is called once per row with the row index i, which counts from 0
                // within the current batch. It receives null for any field whose address was zero.
                callback.accept(iter, i, componentInstanceA, componentInstanceB, componentInstanceC, componentInstanceD,
                        componentInstanceE, componentInstanceF, componentInstanceG, componentInstanceH,
                        componentInstanceI, componentInstanceJ, componentInstanceK, componentInstanceL,
                        componentInstanceM, componentInstanceN, componentInstanceO, componentInstanceP,
                        componentInstanceQ, componentInstanceR, componentInstanceS, componentInstanceT,
                        componentInstanceU, componentInstanceV, componentInstanceW, componentInstanceX,
                        componentInstanceY, componentInstanceZ, componentInstanceAA, componentInstanceAB,
                        componentInstanceAC, componentInstanceAD, componentInstanceAE, componentInstanceAF);
            }
        }, world.arena());
        // The stub must be stored in the descriptor before build(), which creates the observer
        // from this descriptor.
        ecs_observer_desc_t.callback(desc, callbackStub);
        return build();
    }

}
