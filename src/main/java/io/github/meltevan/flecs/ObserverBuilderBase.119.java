package io.github.meltevan.flecs;
import java.lang.foreign.MemorySegment;

/**
 * Shared base for observer builders. It holds the native observer descriptor that each() writes
 * its callback into.
 */
public abstract class ObserverBuilderBase extends QueryTermBuilder<ObserverBuilder> {
    /**
     * Native observer descriptor. each() stores its callback stub in the callback field here.
     */
    protected final MemorySegment desc;

    // Looks up each component, reads the component values from the iterator for every row, and passes
    // them to the callback, then registers the callback stub on the descriptor.
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X, Y, Z, AA, AB, AC, AD, AE, AF> Observer each(
            final Class<A> componentClassA, final Class<B> componentClassB, final Class<C> componentClassC,
            final Class<D> componentClassD, final Class<E> componentClassE, final Class<F> componentClassF,
            final Class<G> componentClassG, final Class<H> componentClassH, final Class<I> componentClassI,
            final Class<J> componentClassJ, final Class<K> componentClassK, final Class<L> componentClassL,
            final Class<M> componentClassM, final Class<N> componentClassN, final Class<O> componentClassO,
            final Class<P> componentClassP, final Class<Q> componentClassQ, final Class<R> componentClassR,
            final Class<S> componentClassS, final Class<T> componentClassT, final Class<U> componentClassU,
            final Class<V> componentClassV, final Class<W> componentClassW, final Class<X> componentClassX,
            final Class<Y> componentClassY, final Class<Z> componentClassZ, final Class<AA> componentClassAA,
            final Class<AB> componentClassAB, final Class<AC> componentClassAC, final Class<AD> componentClassAD,
            final Class<AE> componentClassAE, final Class<AF> componentClassAF,
            final Component32Callback<A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X, Y, Z, AA, AB, AC, AD, AE, AF> callback) {
        // All 32 classes are resolved through the registry once, when the observer is built, not
        // each time it fires.
        final Component<A> componentA = this.world.componentRegistry().getComponent(componentClassA);
        final Component<B> componentB = this.world.componentRegistry().getComponent(componentClassB);
        final Component<C> componentC = this.world.componentRegistry().getComponent(componentClassC);
        final Component<D> componentD = this.world.componentRegistry().getComponent(componentClassD);
        final Component<E> componentE = this.world.componentRegistry().getComponent(componentClassE);
        final Component<F> componentF = this.world.componentRegistry().getComponent(componentClassF);
        final Component<G> componentG = this.world.componentRegistry().getComponent(componentClassG);
        final Component<H> componentH = this.world.componentRegistry().getComponent(componentClassH);
        final Component<I> componentI = this.world.componentRegistry().getComponent(componentClassI);
        final Component<J> componentJ = this.world.componentRegistry().getComponent(componentClassJ);
        final Component<K> componentK = this.world.componentRegistry().getComponent(componentClassK);
        final Component<L> componentL = this.world.componentRegistry().getComponent(componentClassL);
        final Component<M> componentM = this.world.componentRegistry().getComponent(componentClassM);
        final Component<N> componentN = this.world.componentRegistry().getComponent(componentClassN);
        final Component<O> componentO = this.world.componentRegistry().getComponent(componentClassO);
        final Component<P> componentP = this.world.componentRegistry().getComponent(componentClassP);
        final Component<Q> componentQ = this.world.componentRegistry().getComponent(componentClassQ);
        final Component<R> componentR = this.world.componentRegistry().getComponent(componentClassR);
        final Component<S> componentS = this.world.componentRegistry().getComponent(componentClassS);
        final Component<T> componentT = this.world.componentRegistry().getComponent(componentClassT);
        final Component<U> componentU = this.world.componentRegistry().getComponent(componentClassU);
        final Component<V> componentV = this.world.componentRegistry().getComponent(componentClassV);
        final Component<W> componentW = this.world.componentRegistry().getComponent(componentClassW);
        final Component<X> componentX = this.world.componentRegistry().getComponent(componentClassX);
        final Component<Y> componentY = this.world.componentRegistry().getComponent(componentClassY);
        final Component<Z> componentZ = this.world.componentRegistry().getComponent(componentClassZ);
        final Component<AA> componentAA = this.world.componentRegistry().getComponent(componentClassAA);
        final Component<AB> componentAB = this.world.componentRegistry().getComponent(componentClassAB);
        final Component<AC> componentAC = this.world.componentRegistry().getComponent(componentClassAC);
        final Component<AD> componentAD = this.world.componentRegistry().getComponent(componentClassAD);
        final Component<AE> componentAE = this.world.componentRegistry().getComponent(componentClassAE);
        final Component<AF> componentAF = this.world.componentRegistry().getComponent(componentClassAF);
        // Sizes are read once here and captured by the lambda, so an event uses plain longs
        // instead of going through the components. The same size is used both to fetch a field and
        // to step between its rows.
        final long sizeA = componentA.size();
        final long sizeB = componentB.size();
        final long sizeC = componentC.size();
        final long sizeD = componentD.size();
        final long sizeE = componentE.size();
        final long sizeF = componentF.size();
        final long sizeG = componentG.size();
        final long sizeH = componentH.size();
        final long sizeI = componentI.size();
        final long sizeJ = componentJ.size();
        final long sizeK = componentK.size();
        final long sizeL = componentL.size();
        final long sizeM = componentM.size();
        final long sizeN = componentN.size();
        final long sizeO = componentO.size();
        final long sizeP = componentP.size();
        final long sizeQ = componentQ.size();
        final long sizeR = componentR.size();
        final long sizeS = componentS.size();
        final long sizeT = componentT.size();
        final long sizeU = componentU.size();
        final long sizeV = componentV.size();
        final long sizeW = componentW.size();
        final long sizeX = componentX.size();
        final long sizeY = componentY.size();
        final long sizeZ = componentZ.size();
        final long sizeAA = componentAA.size();
        final long sizeAB = componentAB.size();
        final long sizeAC = componentAC.size();
        final long sizeAD = componentAD.size();
        final long sizeAE = componentAE.size();
        final long sizeAF = componentAF.size();
        // The stub is allocated in the world arena, so it stays callable while that arena is open.
        // Each call of each() allocates one more stub there.
        MemorySegment callbackStub = ecs_iter_action_t.allocate(iterSegment -> {
            // Field indexes 0 to 31 follow the order of the class parameters, so the classes must
            // be passed in the same order as the terms declared on this builder. Otherwise a field
            // is read with another component's size and codec. Index 31 is the highest, so the
            // byte cast never overflows.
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
            // Row count of this batch; a zero count is handled just below.
            int count = ecs_iter_t.count(iterSegment);
            // When the batch has no rows and no table, the callback still runs once with i = 0, so
            // an event that has no table rows still reaches the user code. Every self field then
            // reads at offset 0, and any field with a zero address is passed as null.
            if (count == 0 && ecs_iter_t.table(iterSegment).address() == 0) {
                count = 1;
            }
            // Whether a field is self holds for the whole batch, so it is queried once per
            // invocation rather than once per row.
            final boolean isSelfA = flecs_h.ecs_field_is_self(iterSegment, (byte) 0);
            final boolean isSelfB = flecs_h.ecs_field_is_self(iterSegment, (byte) 1);
            final boolean isSelfC = flecs_h.ecs_field_is_self(iterSegment, (byte) 2);
            final boolean isSelfD = flecs_h.ecs_field_is_self(iterSegment, (byte) 3);
            final boolean isSelfE = flecs_h.ecs_field_is_self(iterSegment, (byte) 4);
            final boolean isSelfF = flecs_h.ecs_field_is_self(iterSegment, (byte) 5);
            final boolean isSelfG = flecs_h.ecs_field_is_self(iterSegment, (byte) 6);
            final boolean isSelfH = flecs_h.ecs_field_is_self(iterSegment, (byte) 7);
            final boolean isSelfI = flecs_h.ecs_field_is_self(iterSegment, (byte) 8);
            final boolean isSelfJ = flecs_h.ecs_field_is_self(iterSegment, (byte) 9);
            final boolean isSelfK = flecs_h.ecs_field_is_self(iterSegment, (byte) 10);
            final boolean isSelfL = flecs_h.ecs_field_is_self(iterSegment, (byte) 11);
            final boolean isSelfM = flecs_h.ecs_field_is_self(iterSegment, (byte) 12);
            final boolean isSelfN = flecs_h.ecs_field_is_self(iterSegment, (byte) 13);
            final boolean isSelfO = flecs_h.ecs_field_is_self(iterSegment, (byte) 14);
            final boolean isSelfP = flecs_h.ecs_field_is_self(iterSegment, (byte) 15);
            final boolean isSelfQ = flecs_h.ecs_field_is_self(iterSegment, (byte) 16);
            final boolean isSelfR = flecs_h.ecs_field_is_self(iterSegment, (byte) 17);
            final boolean isSelfS = flecs_h.ecs_field_is_self(iterSegment, (byte) 18);
            final boolean isSelfT = flecs_h.ecs_field_is_self(iterSegment, (byte) 19);
            final boolean isSelfU = flecs_h.ecs_field_is_self(iterSegment, (byte) 20);
            final boolean isSelfV = flecs_h.ecs_field_is_self(iterSegment, (byte) 21);
            final boolean isSelfW = flecs_h.ecs_field_is_self(iterSegment, (byte) 22);
            final boolean isSelfX = flecs_h.ecs_field_is_self(iterSegment, (byte) 23);
            final boolean isSelfY = flecs_h.ecs_field_is_self(iterSegment, (byte) 24);
            final boolean isSelfZ = flecs_h.ecs_field_is_self(iterSegment, (byte) 25);
            final boolean isSelfAA = flecs_h.ecs_field_is_self(iterSegment, (byte) 26);
            final boolean isSelfAB = flecs_h.ecs_field_is_self(iterSegment, (byte) 27);
            final boolean isSelfAC = flecs_h.ecs_field_is_self(iterSegment, (byte) 28);
            final boolean isSelfAD = flecs_h.ecs_field_is_self(iterSegment, (byte) 29);
            final boolean isSelfAE = flecs_h.ecs_field_is_self(iterSegment, (byte) 30);
            final boolean isSelfAF = flecs_h.ecs_field_is_self(iterSegment, (byte) 31);

            for (int i = 0; i < count; i++) {
                // A self field holds one value per row, so row i starts at i * size bytes; with
                // size 12, row 3 starts at byte 36. A field that is not self holds one shared
                // value, so every row reads offset 0 and gets an instance read from the same
                // bytes. A zero field address gives null in that slot, so the callback must accept
                // null for any parameter.
                final A componentInstanceA = fieldA.address() == 0 ? null : componentA.read(fieldA, (isSelfA ? i : 0) * sizeA);
                final B componentInstanceB = fieldB.address() == 0 ? null : componentB.read(fieldB, (isSelfB ? i : 0) * sizeB);
                final C componentInstanceC = fieldC.address() == 0 ? null : componentC.read(fieldC, (isSelfC ? i : 0) * sizeC);
                final D componentInstanceD = fieldD.address() == 0 ? null : componentD.read(fieldD, (isSelfD ? i : 0) * sizeD);
                final E componentInstanceE = fieldE.address() == 0 ? null : componentE.read(fieldE, (isSelfE ? i : 0) * sizeE);
                final F componentInstanceF = fieldF.address() == 0 ? null : componentF.read(fieldF, (isSelfF ? i : 0) * sizeF);
                final G componentInstanceG = fieldG.address() == 0 ? null : componentG.read(fieldG, (isSelfG ? i : 0) * sizeG);
                final H componentInstanceH = fieldH.address() == 0 ? null : componentH.read(fieldH, (isSelfH ? i : 0) * sizeH);
                final I componentInstanceI = fieldI.address() == 0 ? null : componentI.read(fieldI, (isSelfI ? i : 0) * sizeI);
                final J componentInstanceJ = fieldJ.address() == 0 ? null : componentJ.read(fieldJ, (isSelfJ ? i : 0) * sizeJ);
                final K componentInstanceK = fieldK.address() == 0 ? null : componentK.read(fieldK, (isSelfK ? i : 0) * sizeK);
                final L componentInstanceL = fieldL.address() == 0 ? null : componentL.read(fieldL, (isSelfL ? i : 0) * sizeL);
                final M componentInstanceM = fieldM.address() == 0 ? null : componentM.read(fieldM, (isSelfM ? i : 0) * sizeM);
                final N componentInstanceN = fieldN.address() == 0 ? null : componentN.read(fieldN, (isSelfN ? i : 0) * sizeN);
                final O componentInstanceO = fieldO.address() == 0 ? null : componentO.read(fieldO, (isSelfO ? i : 0) * sizeO);
                final P componentInstanceP = fieldP.address() == 0 ? null : componentP.read(fieldP, (isSelfP ? i : 0) * sizeP);
                final Q componentInstanceQ = fieldQ.address() == 0 ? null : componentQ.read(fieldQ, (isSelfQ ? i : 0) * sizeQ);
                final R componentInstanceR = fieldR.address() == 0 ? null : componentR.read(fieldR, (isSelfR ? i : 0) * sizeR);
                final S componentInstanceS = fieldS.address() == 0 ? null : componentS.read(fieldS, (isSelfS ? i : 0) * sizeS);
                final T componentInstanceT = fieldT.address() == 0 ? null : componentT.read(fieldT, (isSelfT ? i : 0) * sizeT);
                final U componentInstanceU = fieldU.address() == 0 ? null : componentU.read(fieldU, (isSelfU ? i : 0) * sizeU);
                final V componentInstanceV = fieldV.address() == 0 ? null : componentV.read(fieldV, (isSelfV ? i : 0) * sizeV);
                final W componentInstanceW = fieldW.address() == 0 ? null : componentW.read(fieldW, (isSelfW ? i : 0) * sizeW);
                final X componentInstanceX = fieldX.address() == 0 ? null : componentX.read(fieldX, (isSelfX ? i : 0) * sizeX);
                final Y componentInstanceY = fieldY.address() == 0 ? null : componentY.read(fieldY, (isSelfY ? i : 0) * sizeY);
                final Z componentInstanceZ = fieldZ.address() == 0 ? null : componentZ.read(fieldZ, (isSelfZ ? i : 0) * sizeZ);
                final AA componentInstanceAA = fieldAA.address() == 0 ? null : componentAA.read(fieldAA, (isSelfAA ? i : 0) * sizeAA);
                final AB componentInstanceAB = fieldAB.address() == 0 ? null : componentAB.read(fieldAB, (isSelfAB ? i : 0) * sizeAB);
                final AC componentInstanceAC = fieldAC.address() == 0 ? null : componentAC.read(fieldAC, (isSelfAC ? i : 0) * sizeAC);
                final AD componentInstanceAD = fieldAD.address() == 0 ? null : componentAD.read(fieldAD, (isSelfAD ? i : 0) * sizeAD);
                final AE componentInstanceAE = fieldAE.address() == 0 ? null : componentAE.read(fieldAE, (isSelfAE ? i : 0) * sizeAE);
                final AF componentInstanceAF = fieldAF.address() == 0 ? null : componentAF.read(fieldAF, (isSelfAF ? i : 0) * sizeAF);

                // Runs once per row, in row order, with the values in the same order as the class
                // parameters.
                callback.accept(componentInstanceA, componentInstanceB, componentInstanceC, componentInstanceD, componentInstanceE, componentInstanceF, componentInstanceG, componentInstanceH, componentInstanceI, componentInstanceJ, componentInstanceK, componentInstanceL, componentInstanceM, componentInstanceN, componentInstanceO, componentInstanceP, componentInstanceQ, componentInstanceR, componentInstanceS, componentInstanceT, componentInstanceU, componentInstanceV, componentInstanceW, componentInstanceX, componentInstanceY, componentInstanceZ, componentInstanceAA, componentInstanceAB, componentInstanceAC, componentInstanceAD, componentInstanceAE, componentInstanceAF);
            }
        }, this.world.arena());

        // This must come before build() so the descriptor already holds the callback when the
        // observer is built from it.
        ecs_observer_desc_t.callback(this.desc, callbackStub);

        return build();
    }


}
