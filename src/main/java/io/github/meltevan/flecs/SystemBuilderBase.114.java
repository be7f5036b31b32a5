package io.github.meltevan.flecs;
import java.lang.foreign.MemorySegment;

/**
 * This is the shared base for building systems. It keeps the native system descriptor that each()
 * fills in before building.
 */
public abstract class SystemBuilderBase extends QueryTermBuilder<SystemBuilder> {
    protected final MemorySegment desc;

    /**
     * Builds a system whose run action reads 31 component fields and calls the callback once per
     * matched row. The class arguments must follow the builder's term order, because field k is
     * read as the k-th class. Component type A is field 0, and so on through AE at field 30.
     */
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X, Y, Z, AA, AB, AC, AD, AE> FlecsSystem each(Class<A> componentClassA, Class<B> componentClassB, Class<C> componentClassC, Class<D> componentClassD, Class<E> componentClassE, Class<F> componentClassF, Class<G> componentClassG, Class<H> componentClassH, Class<I> componentClassI, Class<J> componentClassJ, Class<K> componentClassK, Class<L> componentClassL, Class<M> componentClassM, Class<N> componentClassN, Class<O> componentClassO, Class<P> componentClassP, Class<Q> componentClassQ, Class<R> componentClassR, Class<S> componentClassS, Class<T> componentClassT, Class<U> componentClassU, Class<V> componentClassV, Class<W> componentClassW, Class<X> componentClassX, Class<Y> componentClassY, Class<Z> componentClassZ, Class<AA> componentClassAA, Class<AB> componentClassAB, Class<AC> componentClassAC, Class<AD> componentClassAD, Class<AE> componentClassAE, Component31Callback<A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X, Y, Z, AA, AB, AC, AD, AE> callback) {
        // Components are resolved once, when the system is built, rather than on every iteration.
        // This means every class must already be resolvable by the registry at this point.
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

        // Sizes are captured as final locals so the lambda can use them. Each size serves twice:
        // as the element size passed to ecs_field_w_size and as the stride used when computing row
        // offsets.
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

        // The stub is allocated in the world arena, so it stays valid for as long as the arena and
        // not just for this call. Because this is a run action rather than a per-row callback, it
        // has to drive the iterator itself.
        MemorySegment callbackStub = ecs_run_action_t.allocate((it) -> {
            // Each pass covers one batch of rows that share a table. Leaving this loop early would
            // skip the remaining batches for this run.
            while (flecs_h.ecs_iter_next(it)) {
                // The binding takes the field index as a byte. Indexes 0 to 30 must stay aligned
                // with the term order and with the matching isSelf lookups below. A field that
                // returns address 0 yields null for that component in every row of the batch.
                final MemorySegment ptrA = flecs_h.ecs_field_w_size(it, sizeA, (byte) 0);
                final MemorySegment ptrB = flecs_h.ecs_field_w_size(it, sizeB, (byte) 1);
                final MemorySegment ptrC = flecs_h.ecs_field_w_size(it, sizeC, (byte) 2);
                final MemorySegment ptrD = flecs_h.ecs_field_w_size(it, sizeD, (byte) 3);
                final MemorySegment ptrE = flecs_h.ecs_field_w_size(it, sizeE, (byte) 4);
                final MemorySegment ptrF = flecs_h.ecs_field_w_size(it, sizeF, (byte) 5);
                final MemorySegment ptrG = flecs_h.ecs_field_w_size(it, sizeG, (byte) 6);
                final MemorySegment ptrH = flecs_h.ecs_field_w_size(it, sizeH, (byte) 7);
                final MemorySegment ptrI = flecs_h.ecs_field_w_size(it, sizeI, (byte) 8);
                final MemorySegment ptrJ = flecs_h.ecs_field_w_size(it, sizeJ, (byte) 9);
                final MemorySegment ptrK = flecs_h.ecs_field_w_size(it, sizeK, (byte) 10);
                final MemorySegment ptrL = flecs_h.ecs_field_w_size(it, sizeL, (byte) 11);
                final MemorySegment ptrM = flecs_h.ecs_field_w_size(it, sizeM, (byte) 12);
                final MemorySegment ptrN = flecs_h.ecs_field_w_size(it, sizeN, (byte) 13);
                final MemorySegment ptrO = flecs_h.ecs_field_w_size(it, sizeO, (byte) 14);
                final MemorySegment ptrP = flecs_h.ecs_field_w_size(it, sizeP, (byte) 15);
                final MemorySegment ptrQ = flecs_h.ecs_field_w_size(it, sizeQ, (byte) 16);
                final MemorySegment ptrR = flecs_h.ecs_field_w_size(it, sizeR, (byte) 17);
                final MemorySegment ptrS = flecs_h.ecs_field_w_size(it, sizeS, (byte) 18);
                final MemorySegment ptrT = flecs_h.ecs_field_w_size(it, sizeT, (byte) 19);
                final MemorySegment ptrU = flecs_h.ecs_field_w_size(it, sizeU, (byte) 20);
                final MemorySegment ptrV = flecs_h.ecs_field_w_size(it, sizeV, (byte) 21);
                final MemorySegment ptrW = flecs_h.ecs_field_w_size(it, sizeW, (byte) 22);
                final MemorySegment ptrX = flecs_h.ecs_field_w_size(it, sizeX, (byte) 23);
                final MemorySegment ptrY = flecs_h.ecs_field_w_size(it, sizeY, (byte) 24);
                final MemorySegment ptrZ = flecs_h.ecs_field_w_size(it, sizeZ, (byte) 25);
                final MemorySegment ptrAA = flecs_h.ecs_field_w_size(it, sizeAA, (byte) 26);
                final MemorySegment ptrAB = flecs_h.ecs_field_w_size(it, sizeAB, (byte) 27);
                final MemorySegment ptrAC = flecs_h.ecs_field_w_size(it, sizeAC, (byte) 28);
                final MemorySegment ptrAD = flecs_h.ecs_field_w_size(it, sizeAD, (byte) 29);
                final MemorySegment ptrAE = flecs_h.ecs_field_w_size(it, sizeAE, (byte) 30);

                int count = ecs_iter_t.count(it);
                // No table and no entities: still invoke the callback once
                if (count == 0 && ecs_iter_t.table(it).address() == 0) {
                    count = 1;
                }

                // A field that is not self is matched on another entity, so it holds a single
                // value. Every row of the batch then reads index 0 for that field instead of index
                // i.
                final boolean isSelfA = flecs_h.ecs_field_is_self(it, (byte) 0);
                final boolean isSelfB = flecs_h.ecs_field_is_self(it, (byte) 1);
                final boolean isSelfC = flecs_h.ecs_field_is_self(it, (byte) 2);
                final boolean isSelfD = flecs_h.ecs_field_is_self(it, (byte) 3);
                final boolean isSelfE = flecs_h.ecs_field_is_self(it, (byte) 4);
                final boolean isSelfF = flecs_h.ecs_field_is_self(it, (byte) 5);
                final boolean isSelfG = flecs_h.ecs_field_is_self(it, (byte) 6);
                final boolean isSelfH = flecs_h.ecs_field_is_self(it, (byte) 7);
                final boolean isSelfI = flecs_h.ecs_field_is_self(it, (byte) 8);
                final boolean isSelfJ = flecs_h.ecs_field_is_self(it, (byte) 9);
                final boolean isSelfK = flecs_h.ecs_field_is_self(it, (byte) 10);
                final boolean isSelfL = flecs_h.ecs_field_is_self(it, (byte) 11);
                final boolean isSelfM = flecs_h.ecs_field_is_self(it, (byte) 12);
                final boolean isSelfN = flecs_h.ecs_field_is_self(it, (byte) 13);
                final boolean isSelfO = flecs_h.ecs_field_is_self(it, (byte) 14);
                final boolean isSelfP = flecs_h.ecs_field_is_self(it, (byte) 15);
                final boolean isSelfQ = flecs_h.ecs_field_is_self(it, (byte) 16);
                final boolean isSelfR = flecs_h.ecs_field_is_self(it, (byte) 17);
                final boolean isSelfS = flecs_h.ecs_field_is_self(it, (byte) 18);
                final boolean isSelfT = flecs_h.ecs_field_is_self(it, (byte) 19);
                final boolean isSelfU = flecs_h.ecs_field_is_self(it, (byte) 20);
                final boolean isSelfV = flecs_h.ecs_field_is_self(it, (byte) 21);
                final boolean isSelfW = flecs_h.ecs_field_is_self(it, (byte) 22);
                final boolean isSelfX = flecs_h.ecs_field_is_self(it, (byte) 23);
                final boolean isSelfY = flecs_h.ecs_field_is_self(it, (byte) 24);
                final boolean isSelfZ = flecs_h.ecs_field_is_self(it, (byte) 25);
                final boolean isSelfAA = flecs_h.ecs_field_is_self(it, (byte) 26);
                final boolean isSelfAB = flecs_h.ecs_field_is_self(it, (byte) 27);
                final boolean isSelfAC = flecs_h.ecs_field_is_self(it, (byte) 28);
                final boolean isSelfAD = flecs_h.ecs_field_is_self(it, (byte) 29);
                final boolean isSelfAE = flecs_h.ecs_field_is_self(it, (byte) 30);

                // When count was forced to 1 above, this body runs exactly once with i = 0.
                for (int i = 0; i < count; i++) {
                    // The offset is the row index times the component size, or 0 for a field that
                    // is not self. For example, i = 3 with an 8-byte component reads at offset 24.
                    // Because size is a long, the product is computed in long arithmetic and does
                    // not wrap at int range.
                    final A a = ptrA.address() == 0 ? null : componentA.read(ptrA, (isSelfA ? i : 0) * sizeA);
                    final B b = ptrB.address() == 0 ? null : componentB.read(ptrB, (isSelfB ? i : 0) * sizeB);
                    final C c = ptrC.address() == 0 ? null : componentC.read(ptrC, (isSelfC ? i : 0) * sizeC);
                    final D d = ptrD.address() == 0 ? null : componentD.read(ptrD, (isSelfD ? i : 0) * sizeD);
                    final E e = ptrE.address() == 0 ? null : componentE.read(ptrE, (isSelfE ? i : 0) * sizeE);
                    final F f = ptrF.address() == 0 ? null : componentF.read(ptrF, (isSelfF ? i : 0) * sizeF);
                    final G g = ptrG.address() == 0 ? null : componentG.read(ptrG, (isSelfG ? i : 0) * sizeG);
                    final H h = ptrH.address() == 0 ? null : componentH.read(ptrH, (isSelfH ? i : 0) * sizeH);
                    // This is named ir because i is already the row counter.
                    final I ir = ptrI.address() == 0 ? null : componentI.read(ptrI, (isSelfI ? i : 0) * sizeI);
                    final J j = ptrJ.address() == 0 ? null : componentJ.read(ptrJ, (isSelfJ ? i : 0) * sizeJ);
                    final K k = ptrK.address() == 0 ? null : componentK.read(ptrK, (isSelfK ? i : 0) * sizeK);
                    final L l = ptrL.address() == 0 ? null : componentL.read(ptrL, (isSelfL ? i : 0) * sizeL);
                    final M m = ptrM.address() == 0 ? null : componentM.read(ptrM, (isSelfM ? i : 0) * sizeM);
                    final N n = ptrN.address() == 0 ? null : componentN.read(ptrN, (isSelfN ? i : 0) * sizeN);
                    final O o = ptrO.address() == 0 ? null : componentO.read(ptrO, (isSelfO ? i : 0) * sizeO);
                    final P p = ptrP.address() == 0 ? null : componentP.read(ptrP, (isSelfP ? i : 0) * sizeP);
                    final Q q = ptrQ.address() == 0 ? null : componentQ.read(ptrQ, (isSelfQ ? i : 0) * sizeQ);
                    final R r = ptrR.address() == 0 ? null : componentR.read(ptrR, (isSelfR ? i : 0) * sizeR);
                    final S s = ptrS.address() == 0 ? null : componentS.read(ptrS, (isSelfS ? i : 0) * sizeS);
                    final T t = ptrT.address() == 0 ? null : componentT.read(ptrT, (isSelfT ? i : 0) * sizeT);
                    final U u = ptrU.address() == 0 ? null : componentU.read(ptrU, (isSelfU ? i : 0) * sizeU);
                    final V v = ptrV.address() == 0 ? null : componentV.read(ptrV, (isSelfV ? i : 0) * sizeV);
                    final W w = ptrW.address() == 0 ? null : componentW.read(ptrW, (isSelfW ? i : 0) * sizeW);
                    final X x = ptrX.address() == 0 ? null : componentX.read(ptrX, (isSelfX ? i : 0) * sizeX);
                    final Y y = ptrY.address() == 0 ? null : componentY.read(ptrY, (isSelfY ? i : 0) * sizeY);
                    final Z z = ptrZ.address() == 0 ? null : componentZ.read(ptrZ, (isSelfZ ? i : 0) * sizeZ);
                    final AA aa = ptrAA.address() == 0 ? null : componentAA.read(ptrAA, (isSelfAA ? i : 0) * sizeAA);
                    final AB ab = ptrAB.address() == 0 ? null : componentAB.read(ptrAB, (isSelfAB ? i : 0) * sizeAB);
                    final AC ac = ptrAC.address() == 0 ? null : componentAC.read(ptrAC, (isSelfAC ? i : 0) * sizeAC);
                    final AD ad = ptrAD.address() == 0 ? null : componentAD.read(ptrAD, (isSelfAD ? i : 0) * sizeAD);
                    final AE ae = ptrAE.address() == 0 ? null : componentAE.read(ptrAE, (isSelfAE ? i : 0) * sizeAE);

                    // Arguments are passed in type-parameter order, so the callback sees each
                    // value at the same position as its class argument. A null argument means that
                    // field had no data in this batch.
                    callback.accept(a, b, c, d, e, f, g, h, ir, j, k, l, m, n, o, p, q, r, s, t, u, v, w, x, y, z, aa, ab, ac, ad, ae);
                }
            }
        }, this.world.arena());

        // The stub is written into the descriptor's run field before build(), so the system is
        // created with this action attached.
        ecs_system_desc_t.run(this.desc, callbackStub);
        return this.build();
    }
}
