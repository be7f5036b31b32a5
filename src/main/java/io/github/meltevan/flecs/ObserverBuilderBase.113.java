package io.github.meltevan.flecs;
import java.lang.foreign.MemorySegment;

// Builds an observer for 31 component types: it reads each component from the iterator fields
// and passes them to a callback.
public abstract class ObserverBuilderBase extends QueryTermBuilder<ObserverBuilder> {
    /**
     * Native observer descriptor that build() turns into an observer. each() writes the callback
     * into it.
     */
    protected final MemorySegment desc;

    /**
     * Registers an observer over 31 components and calls the callback once per matched row with
     * the 31 values in argument order. The generic types tie each callback parameter to the class
     * at the same position.
     */
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X, Y, Z, AA, AB, AC, AD, AE> Observer each(
        final Class<A> ca, final Class<B> cb, final Class<C> cc, final Class<D> cd,
        final Class<E> ce, final Class<F> cf, final Class<G> cg, final Class<H> ch,
        final Class<I> ci, final Class<J> cj, final Class<K> ck, final Class<L> cl,
        final Class<M> cm, final Class<N> cn, final Class<O> co, final Class<P> cp,
        final Class<Q> cq, final Class<R> cr, final Class<S> cs, final Class<T> ct,
        final Class<U> cu, final Class<V> cv, final Class<W> cw, final Class<X> cx,
        final Class<Y> cy, final Class<Z> cz, final Class<AA> caa, final Class<AB> cab,
        final Class<AC> cac, final Class<AD> cad, final Class<AE> cae,
        final Component31Callback<A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X, Y, Z, AA, AB, AC, AD, AE> callback) {
        // Each class is resolved to its registered Component once, when the observer is built. The
        // callback uses these Component objects to read values out of native memory.
        final Component<A> componentA = this.world.componentRegistry().getComponent(ca);
        final Component<B> componentB = this.world.componentRegistry().getComponent(cb);
        final Component<C> componentC = this.world.componentRegistry().getComponent(cc);
        final Component<D> componentD = this.world.componentRegistry().getComponent(cd);
        final Component<E> componentE = this.world.componentRegistry().getComponent(ce);
        final Component<F> componentF = this.world.componentRegistry().getComponent(cf);
        final Component<G> componentG = this.world.componentRegistry().getComponent(cg);
        final Component<H> componentH = this.world.componentRegistry().getComponent(ch);
        final Component<I> componentI = this.world.componentRegistry().getComponent(ci);
        final Component<J> componentJ = this.world.componentRegistry().getComponent(cj);
        final Component<K> componentK = this.world.componentRegistry().getComponent(ck);
        final Component<L> componentL = this.world.componentRegistry().getComponent(cl);
        final Component<M> componentM = this.world.componentRegistry().getComponent(cm);
        final Component<N> componentN = this.world.componentRegistry().getComponent(cn);
        final Component<O> componentO = this.world.componentRegistry().getComponent(co);
        final Component<P> componentP = this.world.componentRegistry().getComponent(cp);
        final Component<Q> componentQ = this.world.componentRegistry().getComponent(cq);
        final Component<R> componentR = this.world.componentRegistry().getComponent(cr);
        final Component<S> componentS = this.world.componentRegistry().getComponent(cs);
        final Component<T> componentT = this.world.componentRegistry().getComponent(ct);
        final Component<U> componentU = this.world.componentRegistry().getComponent(cu);
        final Component<V> componentV = this.world.componentRegistry().getComponent(cv);
        final Component<W> componentW = this.world.componentRegistry().getComponent(cw);
        final Component<X> componentX = this.world.componentRegistry().getComponent(cx);
        final Component<Y> componentY = this.world.componentRegistry().getComponent(cy);
        final Component<Z> componentZ = this.world.componentRegistry().getComponent(cz);
        final Component<AA> componentAA = this.world.componentRegistry().getComponent(caa);
        final Component<AB> componentAB = this.world.componentRegistry().getComponent(cab);
        final Component<AC> componentAC = this.world.componentRegistry().getComponent(cac);
        final Component<AD> componentAD = this.world.componentRegistry().getComponent(cad);
        final Component<AE> componentAE = this.world.componentRegistry().getComponent(cae);

        // Sizes are captured as locals so each field fetch and offset calculation inside the
        // callback uses a fixed value. They also serve as the element stride for self fields.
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

        // The native stub is allocated in the world's arena, so it stays callable only as long as
        // that arena. The lambda captures the components and sizes resolved above, so no registry
        // lookups happen when the observer fires.
        final var callbackStub = ecs_iter_action_t.allocate(it -> {
            // Field indices 0..30 follow the order of the class arguments, so ca is field 0 and
            // cae is field 30. They must match the order of the terms in the observer's query, or
            // each column is read with the wrong component's size and layout.
            final MemorySegment colA = flecs_h.ecs_field_w_size(it, sizeA, (byte) 0);
            final MemorySegment colB = flecs_h.ecs_field_w_size(it, sizeB, (byte) 1);
            final MemorySegment colC = flecs_h.ecs_field_w_size(it, sizeC, (byte) 2);
            final MemorySegment colD = flecs_h.ecs_field_w_size(it, sizeD, (byte) 3);
            final MemorySegment colE = flecs_h.ecs_field_w_size(it, sizeE, (byte) 4);
            final MemorySegment colF = flecs_h.ecs_field_w_size(it, sizeF, (byte) 5);
            final MemorySegment colG = flecs_h.ecs_field_w_size(it, sizeG, (byte) 6);
            final MemorySegment colH = flecs_h.ecs_field_w_size(it, sizeH, (byte) 7);
            final MemorySegment colI = flecs_h.ecs_field_w_size(it, sizeI, (byte) 8);
            final MemorySegment colJ = flecs_h.ecs_field_w_size(it, sizeJ, (byte) 9);
            final MemorySegment colK = flecs_h.ecs_field_w_size(it, sizeK, (byte) 10);
            final MemorySegment colL = flecs_h.ecs_field_w_size(it, sizeL, (byte) 11);
            final MemorySegment colM = flecs_h.ecs_field_w_size(it, sizeM, (byte) 12);
            final MemorySegment colN = flecs_h.ecs_field_w_size(it, sizeN, (byte) 13);
            final MemorySegment colO = flecs_h.ecs_field_w_size(it, sizeO, (byte) 14);
            final MemorySegment colP = flecs_h.ecs_field_w_size(it, sizeP, (byte) 15);
            final MemorySegment colQ = flecs_h.ecs_field_w_size(it, sizeQ, (byte) 16);
            final MemorySegment colR = flecs_h.ecs_field_w_size(it, sizeR, (byte) 17);
            final MemorySegment colS = flecs_h.ecs_field_w_size(it, sizeS, (byte) 18);
            final MemorySegment colT = flecs_h.ecs_field_w_size(it, sizeT, (byte) 19);
            final MemorySegment colU = flecs_h.ecs_field_w_size(it, sizeU, (byte) 20);
            final MemorySegment colV = flecs_h.ecs_field_w_size(it, sizeV, (byte) 21);
            final MemorySegment colW = flecs_h.ecs_field_w_size(it, sizeW, (byte) 22);
            final MemorySegment colX = flecs_h.ecs_field_w_size(it, sizeX, (byte) 23);
            final MemorySegment colY = flecs_h.ecs_field_w_size(it, sizeY, (byte) 24);
            final MemorySegment colZ = flecs_h.ecs_field_w_size(it, sizeZ, (byte) 25);
            final MemorySegment colAA = flecs_h.ecs_field_w_size(it, sizeAA, (byte) 26);
            final MemorySegment colAB = flecs_h.ecs_field_w_size(it, sizeAB, (byte) 27);
            final MemorySegment colAC = flecs_h.ecs_field_w_size(it, sizeAC, (byte) 28);
            final MemorySegment colAD = flecs_h.ecs_field_w_size(it, sizeAD, (byte) 29);
            final MemorySegment colAE = flecs_h.ecs_field_w_size(it, sizeAE, (byte) 30);

            // This is the number of rows the iterator delivers for this call, and it sets how many
            // times the callback is invoked.
            int count = ecs_iter_t.count(it);
            // When the iterator has no rows and no table, the loop still runs once with i = 0, so
            // the callback fires for that event instead of being skipped. Any other zero count
            // means no calls.
            if (count == 0 && ecs_iter_t.table(it).address() == 0L) {
                count = 1;
            }

            // Whether a field is self only changes per iterator call, not per row. It is read once
            // here, before the row loop.
            boolean isSelfA = flecs_h.ecs_field_is_self(it, (byte) 0);
            boolean isSelfB = flecs_h.ecs_field_is_self(it, (byte) 1);
            boolean isSelfC = flecs_h.ecs_field_is_self(it, (byte) 2);
            boolean isSelfD = flecs_h.ecs_field_is_self(it, (byte) 3);
            boolean isSelfE = flecs_h.ecs_field_is_self(it, (byte) 4);
            boolean isSelfF = flecs_h.ecs_field_is_self(it, (byte) 5);
            boolean isSelfG = flecs_h.ecs_field_is_self(it, (byte) 6);
            boolean isSelfH = flecs_h.ecs_field_is_self(it, (byte) 7);
            boolean isSelfI = flecs_h.ecs_field_is_self(it, (byte) 8);
            boolean isSelfJ = flecs_h.ecs_field_is_self(it, (byte) 9);
            boolean isSelfK = flecs_h.ecs_field_is_self(it, (byte) 10);
            boolean isSelfL = flecs_h.ecs_field_is_self(it, (byte) 11);
            boolean isSelfM = flecs_h.ecs_field_is_self(it, (byte) 12);
            boolean isSelfN = flecs_h.ecs_field_is_self(it, (byte) 13);
            boolean isSelfO = flecs_h.ecs_field_is_self(it, (byte) 14);
            boolean isSelfP = flecs_h.ecs_field_is_self(it, (byte) 15);
            boolean isSelfQ = flecs_h.ecs_field_is_self(it, (byte) 16);
            boolean isSelfR = flecs_h.ecs_field_is_self(it, (byte) 17);
            boolean isSelfS = flecs_h.ecs_field_is_self(it, (byte) 18);
            boolean isSelfT = flecs_h.ecs_field_is_self(it, (byte) 19);
            boolean isSelfU = flecs_h.ecs_field_is_self(it, (byte) 20);
            boolean isSelfV = flecs_h.ecs_field_is_self(it, (byte) 21);
            boolean isSelfW = flecs_h.ecs_field_is_self(it, (byte) 22);
            boolean isSelfX = flecs_h.ecs_field_is_self(it, (byte) 23);
            boolean isSelfY = flecs_h.ecs_field_is_self(it, (byte) 24);
            boolean isSelfZ = flecs_h.ecs_field_is_self(it, (byte) 25);
            boolean isSelfAA = flecs_h.ecs_field_is_self(it, (byte) 26);
            boolean isSelfAB = flecs_h.ecs_field_is_self(it, (byte) 27);
            boolean isSelfAC = flecs_h.ecs_field_is_self(it, (byte) 28);
            boolean isSelfAD = flecs_h.ecs_field_is_self(it, (byte) 29);
            boolean isSelfAE = flecs_h.ecs_field_is_self(it, (byte) 30);

            for (int i = 0; i < count; i++) {
                // A field whose column address is 0 has no data for this match, and the callback
                // gets null for it. Self fields hold one value per row at offset i * size, e.g. i
                // = 3 with a 12-byte component reads at 36. Fields that are not self hold a single
                // shared value, so every row reads offset 0.
                final A dataA = colA.address() == 0 ? null : componentA.read(colA, (isSelfA ? i : 0) * sizeA);
                final B dataB = colB.address() == 0 ? null : componentB.read(colB, (isSelfB ? i : 0) * sizeB);
                final C dataC = colC.address() == 0 ? null : componentC.read(colC, (isSelfC ? i : 0) * sizeC);
                final D dataD = colD.address() == 0 ? null : componentD.read(colD, (isSelfD ? i : 0) * sizeD);
                final E dataE = colE.address() == 0 ? null : componentE.read(colE, (isSelfE ? i : 0) * sizeE);
                final F dataF = colF.address() == 0 ? null : componentF.read(colF, (isSelfF ? i : 0) * sizeF);
                final G dataG = colG.address() == 0 ? null : componentG.read(colG, (isSelfG ? i : 0) * sizeG);
                final H dataH = colH.address() == 0 ? null : componentH.read(colH, (isSelfH ? i : 0) * sizeH);
                final I dataI = colI.address() == 0 ? null : componentI.read(colI, (isSelfI ? i : 0) * sizeI);
                final J dataJ = colJ.address() == 0 ? null : componentJ.read(colJ, (isSelfJ ? i : 0) * sizeJ);
                final K dataK = colK.address() == 0 ? null : componentK.read(colK, (isSelfK ? i : 0) * sizeK);
                final L dataL = colL.address() == 0 ? null : componentL.read(colL, (isSelfL ? i : 0) * sizeL);
                final M dataM = colM.address() == 0 ? null : componentM.read(colM, (isSelfM ? i : 0) * sizeM);
                final N dataN = colN.address() == 0 ? null : componentN.read(colN, (isSelfN ? i : 0) * sizeN);
                final O dataO = colO.address() == 0 ? null : componentO.read(colO, (isSelfO ? i : 0) * sizeO);
                final P dataP = colP.address() == 0 ? null : componentP.read(colP, (isSelfP ? i : 0) * sizeP);
                final Q dataQ = colQ.address() == 0 ? null : componentQ.read(colQ, (isSelfQ ? i : 0) * sizeQ);
                final R dataR = colR.address() == 0 ? null : componentR.read(colR, (isSelfR ? i : 0) * sizeR);
                final S dataS = colS.address() == 0 ? null : componentS.read(colS, (isSelfS ? i : 0) * sizeS);
                final T dataT = colT.address() == 0 ? null : componentT.read(colT, (isSelfT ? i : 0) * sizeT);
                final U dataU = colU.address() == 0 ? null : componentU.read(colU, (isSelfU ? i : 0) * sizeU);
                final V dataV = colV.address() == 0 ? null : componentV.read(colV, (isSelfV ? i : 0) * sizeV);
                final W dataW = colW.address() == 0 ? null : componentW.read(colW, (isSelfW ? i : 0) * sizeW);
                final X dataX = colX.address() == 0 ? null : componentX.read(colX, (isSelfX ? i : 0) * sizeX);
                final Y dataY = colY.address() == 0 ? null : componentY.read(colY, (isSelfY ? i : 0) * sizeY);
                final Z dataZ = colZ.address() == 0 ? null : componentZ.read(colZ, (isSelfZ ? i : 0) * sizeZ);
                final AA dataAA = colAA.address() == 0 ? null : componentAA.read(colAA, (isSelfAA ? i : 0) * sizeAA);
                final AB dataAB = colAB.address() == 0 ? null : componentAB.read(colAB, (isSelfAB ? i : 0) * sizeAB);
                final AC dataAC = colAC.address() == 0 ? null : componentAC.read(colAC, (isSelfAC ? i : 0) * sizeAC);
                final AD dataAD = colAD.address() == 0 ? null : componentAD.read(colAD, (isSelfAD ? i : 0) * sizeAD);
                final AE dataAE = colAE.address() == 0 ? null : componentAE.read(colAE, (isSelfAE ? i : 0) * sizeAE);
                // All 31 values for row i are passed in a single call. Any value may be null when
                // its field has no data.
                callback.accept(dataA, dataB, dataC, dataD, dataE, dataF, dataG, dataH, dataI, dataJ, dataK, dataL, dataM, dataN, dataO, dataP, dataQ, dataR, dataS, dataT, dataU, dataV, dataW, dataX, dataY, dataZ, dataAA, dataAB, dataAC, dataAD, dataAE);
            }
        }, this.world.arena());

        // The callback has to be stored in the descriptor before build(), because build() creates
        // the observer from this descriptor.
        ecs_observer_desc_t.callback(this.desc, callbackStub);
        return build();
    }
}
