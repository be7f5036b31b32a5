package io.github.meltevan.flecs;
import java.lang.foreign.MemorySegment;

// Observer builder methods that register per-iteration callbacks for fifteen or sixteen components,
// reading component views or instances for each matched row.
public abstract class ObserverBuilderBase extends QueryTermBuilder<ObserverBuilder> {
    protected final MemorySegment desc;

    /**
     * Registers a callback that gets one instance per component for each matched row. The sixteen
     * classes map in order to query fields 0 through 15, so the term order in the query must match
     * the argument order. Each call allocates a new native stub in the world arena, and the stub
     * lives as long as that arena.
     */
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P> Observer each(final Class<A> aClass, final Class<B> bClass, final Class<C> cClass, final Class<D> dClass, final Class<E> eClass, final Class<F> fClass, final Class<G> gClass, final Class<H> hClass, final Class<I> iClass, final Class<J> jClass, final Class<K> kClass, final Class<L> lClass, final Class<M> mClass, final Class<N> nClass, final Class<O> oClass, final Class<P> pClass, final Component16Callback<A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P> callback) {
        // Components are looked up once, when the observer is registered. Each invocation then
        // reuses the captured components and sizes instead of querying the registry again.
        final Component<A> compA = this.world.componentRegistry().getComponent(aClass);
        final Component<B> compB = this.world.componentRegistry().getComponent(bClass);
        final Component<C> compC = this.world.componentRegistry().getComponent(cClass);
        final Component<D> compD = this.world.componentRegistry().getComponent(dClass);
        final Component<E> compE = this.world.componentRegistry().getComponent(eClass);
        final Component<F> compF = this.world.componentRegistry().getComponent(fClass);
        final Component<G> compG = this.world.componentRegistry().getComponent(gClass);
        final Component<H> compH = this.world.componentRegistry().getComponent(hClass);
        final Component<I> compI = this.world.componentRegistry().getComponent(iClass);
        final Component<J> compJ = this.world.componentRegistry().getComponent(jClass);
        final Component<K> compK = this.world.componentRegistry().getComponent(kClass);
        final Component<L> compL = this.world.componentRegistry().getComponent(lClass);
        final Component<M> compM = this.world.componentRegistry().getComponent(mClass);
        final Component<N> compN = this.world.componentRegistry().getComponent(nClass);
        final Component<O> compO = this.world.componentRegistry().getComponent(oClass);
        final Component<P> compP = this.world.componentRegistry().getComponent(pClass);

        final long sizeA = compA.size();
        final long sizeB = compB.size();
        final long sizeC = compC.size();
        final long sizeD = compD.size();
        final long sizeE = compE.size();
        final long sizeF = compF.size();
        final long sizeG = compG.size();
        final long sizeH = compH.size();
        final long sizeI = compI.size();
        final long sizeJ = compJ.size();
        final long sizeK = compK.size();
        final long sizeL = compL.size();
        final long sizeM = compM.size();
        final long sizeN = compN.size();
        final long sizeO = compO.size();
        final long sizeP = compP.size();

        final MemorySegment callbackStub = ecs_iter_action_t.allocate(it -> {
            // The byte argument is the field index and must match the class's position. A field
            // whose address is 0 (for example an optional term that did not match) is passed to
            // the callback as null rather than read.
            final MemorySegment fA = flecs_h.ecs_field_w_size(it, sizeA, (byte) 0);
            final MemorySegment fB = flecs_h.ecs_field_w_size(it, sizeB, (byte) 1);
            final MemorySegment fC = flecs_h.ecs_field_w_size(it, sizeC, (byte) 2);
            final MemorySegment fD = flecs_h.ecs_field_w_size(it, sizeD, (byte) 3);
            final MemorySegment fE = flecs_h.ecs_field_w_size(it, sizeE, (byte) 4);
            final MemorySegment fF = flecs_h.ecs_field_w_size(it, sizeF, (byte) 5);
            final MemorySegment fG = flecs_h.ecs_field_w_size(it, sizeG, (byte) 6);
            final MemorySegment fH = flecs_h.ecs_field_w_size(it, sizeH, (byte) 7);
            final MemorySegment fI = flecs_h.ecs_field_w_size(it, sizeI, (byte) 8);
            final MemorySegment fJ = flecs_h.ecs_field_w_size(it, sizeJ, (byte) 9);
            final MemorySegment fK = flecs_h.ecs_field_w_size(it, sizeK, (byte) 10);
            final MemorySegment fL = flecs_h.ecs_field_w_size(it, sizeL, (byte) 11);
            final MemorySegment fM = flecs_h.ecs_field_w_size(it, sizeM, (byte) 12);
            final MemorySegment fN = flecs_h.ecs_field_w_size(it, sizeN, (byte) 13);
            final MemorySegment fO = flecs_h.ecs_field_w_size(it, sizeO, (byte) 14);
            final MemorySegment fPField = flecs_h.ecs_field_w_size(it, sizeP, (byte) 15);

            // The row count comes from the iterator. It is adjusted below before it drives the
            // loop.
            int count = ecs_iter_t.count(it);
            // Iterators without a table still deliver one invocation
            if (count == 0 && ecs_iter_t.table(it).address() == 0) {
                // With count forced to 1, the callback runs exactly once. Self fields are then
                // read at offset 0.
                count = 1;
            }

            // The self flags are read once per invocation. They hold for every row in this
            // iterator.
            final boolean selfA = flecs_h.ecs_field_is_self(it, (byte) 0);
            final boolean selfB = flecs_h.ecs_field_is_self(it, (byte) 1);
            final boolean selfC = flecs_h.ecs_field_is_self(it, (byte) 2);
            final boolean selfD = flecs_h.ecs_field_is_self(it, (byte) 3);
            final boolean selfE = flecs_h.ecs_field_is_self(it, (byte) 4);
            final boolean selfF = flecs_h.ecs_field_is_self(it, (byte) 5);
            final boolean selfG = flecs_h.ecs_field_is_self(it, (byte) 6);
            final boolean selfH = flecs_h.ecs_field_is_self(it, (byte) 7);
            final boolean selfI = flecs_h.ecs_field_is_self(it, (byte) 8);
            final boolean selfJ = flecs_h.ecs_field_is_self(it, (byte) 9);
            final boolean selfK = flecs_h.ecs_field_is_self(it, (byte) 10);
            final boolean selfL = flecs_h.ecs_field_is_self(it, (byte) 11);
            final boolean selfM = flecs_h.ecs_field_is_self(it, (byte) 12);
            final boolean selfN = flecs_h.ecs_field_is_self(it, (byte) 13);
            final boolean selfO = flecs_h.ecs_field_is_self(it, (byte) 14);
            final boolean selfP = flecs_h.ecs_field_is_self(it, (byte) 15);

            for (int i = 0; i < count; i++) {
                // The byte offset is row times component size for owned fields. Shared fields
                // always read the first element. For example, with sizeA 12 and row 3, an owned
                // field reads at offset 36, while a shared one reads at 0 for every row.
                final A vA = fA.address() == 0 ? null : compA.read(fA, (selfA ? i : 0) * sizeA);
                final B vB = fB.address() == 0 ? null : compB.read(fB, (selfB ? i : 0) * sizeB);
                final C vC = fC.address() == 0 ? null : compC.read(fC, (selfC ? i : 0) * sizeC);
                final D vD = fD.address() == 0 ? null : compD.read(fD, (selfD ? i : 0) * sizeD);
                final E vE = fE.address() == 0 ? null : compE.read(fE, (selfE ? i : 0) * sizeE);
                final F vF = fF.address() == 0 ? null : compF.read(fF, (selfF ? i : 0) * sizeF);
                final G vG = fG.address() == 0 ? null : compG.read(fG, (selfG ? i : 0) * sizeG);
                final H vH = fH.address() == 0 ? null : compH.read(fH, (selfH ? i : 0) * sizeH);
                final I vI = fI.address() == 0 ? null : compI.read(fI, (selfI ? i : 0) * sizeI);
                final J vJ = fJ.address() == 0 ? null : compJ.read(fJ, (selfJ ? i : 0) * sizeJ);
                final K vK = fK.address() == 0 ? null : compK.read(fK, (selfK ? i : 0) * sizeK);
                final L vL = fL.address() == 0 ? null : compL.read(fL, (selfL ? i : 0) * sizeL);
                final M vM = fM.address() == 0 ? null : compM.read(fM, (selfM ? i : 0) * sizeM);
                final N vN = fN.address() == 0 ? null : compN.read(fN, (selfN ? i : 0) * sizeN);
                final O vO = fO.address() == 0 ? null : compO.read(fO, (selfO ? i : 0) * sizeO);
                final P vP = fPField.address() == 0 ? null : compP.read(fPField, (selfP ? i : 0) * sizeP);

                // The values are produced by read, so the callback receives them rather than views
                // into native memory. This holds as far as read returns independent objects.
                callback.accept(vA, vB, vC, vD, vE, vF, vG, vH, vI, vJ, vK, vL, vM, vN, vO, vP);
            }
        }, this.world.arena());
        // The stub must be stored in the descriptor before build(). Without it, the observer is
        // created with no callback.
        ecs_observer_desc_t.callback(this.desc, callbackStub);

        return build();
    }

    /**
     * Registers a callback that gets a mutable view per component plus the iterator and row index.
     * The fifteen classes map in order to fields 0 through 14. The same view objects are passed
     * for every row and only their base addresses change. A callback that keeps a view after
     * accept returns will see whatever row was set last.
     */
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, VA extends ComponentView, VB extends ComponentView, VC extends ComponentView, VD extends ComponentView, VE extends ComponentView, VF extends ComponentView, VG extends ComponentView, VH extends ComponentView, VI extends ComponentView, VJ extends ComponentView, VK extends ComponentView, VL extends ComponentView, VM extends ComponentView, VN extends ComponentView, VO extends ComponentView> Observer eachView(final Class<A> aClass, final Class<B> bClass, final Class<C> cClass, final Class<D> dClass, final Class<E> eClass, final Class<F> fClass, final Class<G> gClass, final Class<H> hClass, final Class<I> iClass, final Class<J> jClass, final Class<K> kClass, final Class<L> lClass, final Class<M> mClass, final Class<N> nClass, final Class<O> oClass, final ComponentView15WithIterCallback<VA, VB, VC, VD, VE, VF, VG, VH, VI, VJ, VK, VL, VM, VN, VO> callback) {
        // The wildcard types are enough here because only sizes are needed. Typed access goes
        // through the views.
        final Component<?> compA = this.world.componentRegistry().getComponent(aClass);
        final Component<?> compB = this.world.componentRegistry().getComponent(bClass);
        final Component<?> compC = this.world.componentRegistry().getComponent(cClass);
        final Component<?> compD = this.world.componentRegistry().getComponent(dClass);
        final Component<?> compE = this.world.componentRegistry().getComponent(eClass);
        final Component<?> compF = this.world.componentRegistry().getComponent(fClass);
        final Component<?> compG = this.world.componentRegistry().getComponent(gClass);
        final Component<?> compH = this.world.componentRegistry().getComponent(hClass);
        final Component<?> compI = this.world.componentRegistry().getComponent(iClass);
        final Component<?> compJ = this.world.componentRegistry().getComponent(jClass);
        final Component<?> compK = this.world.componentRegistry().getComponent(kClass);
        final Component<?> compL = this.world.componentRegistry().getComponent(lClass);
        final Component<?> compM = this.world.componentRegistry().getComponent(mClass);
        final Component<?> compN = this.world.componentRegistry().getComponent(nClass);
        final Component<?> compO = this.world.componentRegistry().getComponent(oClass);

        final long sizeA = compA.size();
        final long sizeB = compB.size();
        final long sizeC = compC.size();
        final long sizeD = compD.size();
        final long sizeE = compE.size();
        final long sizeF = compF.size();
        final long sizeG = compG.size();
        final long sizeH = compH.size();
        final long sizeI = compI.size();
        final long sizeJ = compJ.size();
        final long sizeK = compK.size();
        final long sizeL = compL.size();
        final long sizeM = compM.size();
        final long sizeNView = compN.size();
        final long sizeOView = compO.size();

        final MemorySegment callbackStub = ecs_iter_action_t.allocate(it -> {
            // Paired with exitIteration in the finally block. The exit then runs even when the
            // callback throws, so the view cache's iteration state stays balanced.
            this.world.viewCache().enterIteration();
            try {
                // These casts are unchecked. The view type chosen for VA is not verified against
                // aClass here, so a mismatch shows up only where the callback uses the view.
                final VA vA = (VA) this.world.viewCache().acquireComponentMutView(aClass);
                final VB vB = (VB) this.world.viewCache().acquireComponentMutView(bClass);
                final VC vC = (VC) this.world.viewCache().acquireComponentMutView(cClass);
                final VD vD = (VD) this.world.viewCache().acquireComponentMutView(dClass);
                final VE vE = (VE) this.world.viewCache().acquireComponentMutView(eClass);
                final VF vF = (VF) this.world.viewCache().acquireComponentMutView(fClass);
                final VG vG = (VG) this.world.viewCache().acquireComponentMutView(gClass);
                final VH vH = (VH) this.world.viewCache().acquireComponentMutView(hClass);
                final VI vI = (VI) this.world.viewCache().acquireComponentMutView(iClass);
                final VJ vJ = (VJ) this.world.viewCache().acquireComponentMutView(jClass);
                final VK vK = (VK) this.world.viewCache().acquireComponentMutView(kClass);
                final VL vL = (VL) this.world.viewCache().acquireComponentMutView(lClass);
                final VM vM = (VM) this.world.viewCache().acquireComponentMutView(mClass);
                final VN vN = (VN) this.world.viewCache().acquireComponentMutView(nClass);
                final VO vO = (VO) this.world.viewCache().acquireComponentMutView(oClass);

                // One Iter wraps the native iterator for the whole invocation. It is shared by all
                // rows.
                final Iter iter = iterFor(it);
                // Only raw addresses are kept. Views are positioned by address arithmetic instead
                // of by slicing segments.
                final long baseA = flecs_h.ecs_field_w_size(it, sizeA, (byte) 0).address();
                final long baseB = flecs_h.ecs_field_w_size(it, sizeB, (byte) 1).address();
                final long baseC = flecs_h.ecs_field_w_size(it, sizeC, (byte) 2).address();
                final long baseD = flecs_h.ecs_field_w_size(it, sizeD, (byte) 3).address();
                final long baseE = flecs_h.ecs_field_w_size(it, sizeE, (byte) 4).address();
                final long baseF = flecs_h.ecs_field_w_size(it, sizeF, (byte) 5).address();
                final long baseG = flecs_h.ecs_field_w_size(it, sizeG, (byte) 6).address();
                final long baseH = flecs_h.ecs_field_w_size(it, sizeH, (byte) 7).address();
                final long baseI = flecs_h.ecs_field_w_size(it, sizeI, (byte) 8).address();
                final long baseJ = flecs_h.ecs_field_w_size(it, sizeJ, (byte) 9).address();
                final long baseK = flecs_h.ecs_field_w_size(it, sizeK, (byte) 10).address();
                final long baseL = flecs_h.ecs_field_w_size(it, sizeL, (byte) 11).address();
                final long baseM = flecs_h.ecs_field_w_size(it, sizeM, (byte) 12).address();
                final long baseN = flecs_h.ecs_field_w_size(it, sizeNView, (byte) 13).address();
                final long baseO = flecs_h.ecs_field_w_size(it, sizeOView, (byte) 14).address();

                // The count is used as is. An iterator reporting 0 rows never invokes the
                // callback.
                final int count = ecs_iter_t.count(it);
                final boolean selfA = flecs_h.ecs_field_is_self(it, (byte) 0);
                final boolean selfB = flecs_h.ecs_field_is_self(it, (byte) 1);
                final boolean selfC = flecs_h.ecs_field_is_self(it, (byte) 2);
                final boolean selfD = flecs_h.ecs_field_is_self(it, (byte) 3);
                final boolean selfE = flecs_h.ecs_field_is_self(it, (byte) 4);
                final boolean selfF = flecs_h.ecs_field_is_self(it, (byte) 5);
                final boolean selfG = flecs_h.ecs_field_is_self(it, (byte) 6);
                final boolean selfH = flecs_h.ecs_field_is_self(it, (byte) 7);
                final boolean selfI = flecs_h.ecs_field_is_self(it, (byte) 8);
                final boolean selfJ = flecs_h.ecs_field_is_self(it, (byte) 9);
                final boolean selfK = flecs_h.ecs_field_is_self(it, (byte) 10);
                final boolean selfL = flecs_h.ecs_field_is_self(it, (byte) 11);
                final boolean selfM = flecs_h.ecs_field_is_self(it, (byte) 12);
                final boolean selfN = flecs_h.ecs_field_is_self(it, (byte) 13);
                final boolean selfO = flecs_h.ecs_field_is_self(it, (byte) 14);

                // Shared (non-self) fields keep a fixed address; owned fields advance per row
                final long stepA = selfA ? sizeA : 0L;
                final long stepB = selfB ? sizeB : 0L;
                final long stepC = selfC ? sizeC : 0L;
                final long stepD = selfD ? sizeD : 0L;
                final long stepE = selfE ? sizeE : 0L;
                final long stepF = selfF ? sizeF : 0L;
                final long stepG = selfG ? sizeG : 0L;
                final long stepH = selfH ? sizeH : 0L;
                final long stepI = selfI ? sizeI : 0L;
                final long stepJ = selfJ ? sizeJ : 0L;
                final long stepK = selfK ? sizeK : 0L;
                final long stepL = selfL ? sizeL : 0L;
                final long stepM = selfM ? sizeM : 0L;
                final long stepN = selfN ? sizeNView : 0L;
                final long stepO = selfO ? sizeOView : 0L;

                // Each cursor starts at the field base. It advances by its step only after the
                // callback for the current row returns.
                long cursorA = baseA;
                long cursorB = baseB;
                long cursorC = baseC;
                long cursorD = baseD;
                long cursorE = baseE;
                long cursorF = baseF;
                long cursorG = baseG;
                long cursorH = baseH;
                long cursorI = baseI;
                long cursorJ = baseJ;
                long cursorK = baseK;
                long cursorL = baseL;
                long cursorM = baseM;
                long cursorN = baseN;
                long cursorO = baseO;
                // Shared views are positioned once before the loop, since their address never
                // changes. Owned views are repositioned inside the loop.
                if (!selfA) {
                    vA.setBaseAddress(baseA);
                }
                if (!selfB) {
                    vB.setBaseAddress(baseB);
                }
                if (!selfC) {
                    vC.setBaseAddress(baseC);
                }
                if (!selfD) {
                    vD.setBaseAddress(baseD);
                }
                if (!selfE) {
                    vE.setBaseAddress(baseE);
                }
                if (!selfF) {
                    vF.setBaseAddress(baseF);
                }
                if (!selfG) {
                    vG.setBaseAddress(baseG);
                }
                if (!selfH) {
                    vH.setBaseAddress(baseH);
                }
                if (!selfI) {
                    vI.setBaseAddress(baseI);
                }
                if (!selfJ) {
                    vJ.setBaseAddress(baseJ);
                }
                if (!selfK) {
                    vK.setBaseAddress(baseK);
                }
                if (!selfL) {
                    vL.setBaseAddress(baseL);
                }
                if (!selfM) {
                    vM.setBaseAddress(baseM);
                }
                if (!selfN) {
                    vN.setBaseAddress(baseN);
                }
                if (!selfO) {
                    vO.setBaseAddress(baseO);
                }

                for (int i = 0; i < count; i++) {
                    // Owned views must be moved before the callback. Otherwise the callback would
                    // see the previous row's data.
                    if (selfA) {
                        vA.setBaseAddress(cursorA);
                    }
                    if (selfB) {
                        vB.setBaseAddress(cursorB);
                    }
                    if (selfC) {
                        vC.setBaseAddress(cursorC);
                    }
                    if (selfD) {
                        vD.setBaseAddress(cursorD);
                    }
                    if (selfE) {
                        vE.setBaseAddress(cursorE);
                    }
                    if (selfF) {
                        vF.setBaseAddress(cursorF);
                    }
                    if (selfG) {
                        vG.setBaseAddress(cursorG);
                    }
                    if (selfH) {
                        vH.setBaseAddress(cursorH);
                    }
                    if (selfI) {
                        vI.setBaseAddress(cursorI);
                    }
                    if (selfJ) {
                        vJ.setBaseAddress(cursorJ);
                    }
                    if (selfK) {
                        vK.setBaseAddress(cursorK);
                    }
                    if (selfL) {
                        vL.setBaseAddress(cursorL);
                    }
                    if (selfM) {
                        vM.setBaseAddress(cursorM);
                    }
                    if (selfN) {
                        vN.setBaseAddress(cursorN);
                    }
                    if (selfO) {
                        vO.setBaseAddress(cursorO);
                    }
                    // The row index i is passed along with the views. The callback can then use it
                    // with iter for per-row data that the views do not cover.
                    callback.accept(iter, i, vA, vB, vC, vD, vE, vF, vG, vH, vI, vJ, vK, vL, vM, vN, vO);
                    // Advancing after the callback keeps cursor and row index in step. After n
                    // rows an owned cursor is base + n × size, and a shared one stays at base
                    // because its step is 0.
                    cursorA += stepA;
                    cursorB += stepB;
                    cursorC += stepC;
                    cursorD += stepD;
                    cursorE += stepE;
                    cursorF += stepF;
                    cursorG += stepG;
                    cursorH += stepH;
                    cursorI += stepI;
                    cursorJ += stepJ;
                    cursorK += stepK;
                    cursorL += stepL;
                    cursorM += stepM;
                    cursorN += stepN;
                    cursorO += stepO;
                }
            } finally {
                // Runs on every exit path, including exceptions from the view acquisition or the
                // callback.
                this.world.viewCache().exitIteration();
            }
        }, this.world.arena());
        // Same rule as in each(): the descriptor needs the callback before build() is called.
        ecs_observer_desc_t.callback(this.desc, callbackStub);

        return build();
    }
}
