package io.github.meltevan.flecs;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;

/**
 * Base for observer builders whose each/eachView overloads turn a typed Java callback into a
 * native iterator action, store it in desc and build the observer. Field indexes 0 to 9 are taken
 * in the order of the Class arguments, so the terms must be declared in that same order.
 */
public abstract class ObserverBuilderBase extends QueryTermBuilder<ObserverBuilder> {

    /**
     * Observer descriptor; each overload writes its callback stub here just before calling
     * build().
     */
    protected final MemorySegment desc;

    /**
     * Registers one action-mode callback that reads 10 typed components per matched entity
     * and passes them, together with the iterator and row index, to the callback.
     *
     * @return handle to the observer
     */
    public <A, B, C, D, E, F, G, H, I, J> Observer each(Class<A> ca, Class<B> cb, Class<C> cc, Class<D> cd, Class<E> ce, Class<F> cf, Class<G> cg, Class<H> ch, Class<I> ci, Class<J> cj, Component10WithIterCallback<A, B, C, D, E, F, G, H, I, J> callback) {
        // Each class must already be registered in the component registry; its size drives every
        // offset below.
        final Component<A> ra = world.componentRegistry().getComponent(ca);
        final Component<B> rb = world.componentRegistry().getComponent(cb);
        final Component<C> rc = world.componentRegistry().getComponent(cc);
        final Component<D> rd = world.componentRegistry().getComponent(cd);
        final Component<E> re = world.componentRegistry().getComponent(ce);
        final Component<F> rf = world.componentRegistry().getComponent(cf);
        final Component<G> rg = world.componentRegistry().getComponent(cg);
        final Component<H> rh = world.componentRegistry().getComponent(ch);
        final Component<I> ri = world.componentRegistry().getComponent(ci);
        final Component<J> rj = world.componentRegistry().getComponent(cj);
        final long sza = ra.size();
        final long szb = rb.size();
        final long szc = rc.size();
        final long szd = rd.size();
        final long sze = re.size();
        final long szf = rf.size();
        final long szg = rg.size();
        final long szh = rh.size();
        final long szi = ri.size();
        final long szj = rj.size();
        // Sizes and registry entries are resolved once at registration and captured by the stub,
        // so events only do native field lookups. The stub is allocated in the world arena and
        // stays valid only as long as that arena.
        MemorySegment stub = ecs_iter_action_t.allocate(iter -> {
            // One Iter wrapper per event, passed unchanged to every row's callback.
            Iter it = iterFor(iter);
            MemorySegment offA = flecs_h.ecs_field_w_size(iter, sza, (byte) 0);
            MemorySegment offB = flecs_h.ecs_field_w_size(iter, szb, (byte) 1);
            MemorySegment offC = flecs_h.ecs_field_w_size(iter, szc, (byte) 2);
            MemorySegment offD = flecs_h.ecs_field_w_size(iter, szd, (byte) 3);
            MemorySegment offE = flecs_h.ecs_field_w_size(iter, sze, (byte) 4);
            MemorySegment offF = flecs_h.ecs_field_w_size(iter, szf, (byte) 5);
            MemorySegment offG = flecs_h.ecs_field_w_size(iter, szg, (byte) 6);
            MemorySegment offH = flecs_h.ecs_field_w_size(iter, szh, (byte) 7);
            MemorySegment offI = flecs_h.ecs_field_w_size(iter, szi, (byte) 8);
            MemorySegment offJ = flecs_h.ecs_field_w_size(iter, szj, (byte) 9);
            // With a count of 0 the loop does not run, so this overload never invokes the callback
            // for an event without rows.
            int n = ecs_iter_t.count(iter);
            boolean selfA = flecs_h.ecs_field_is_self(iter, (byte) 0);
            boolean selfB = flecs_h.ecs_field_is_self(iter, (byte) 1);
            boolean selfC = flecs_h.ecs_field_is_self(iter, (byte) 2);
            boolean selfD = flecs_h.ecs_field_is_self(iter, (byte) 3);
            boolean selfE = flecs_h.ecs_field_is_self(iter, (byte) 4);
            boolean selfF = flecs_h.ecs_field_is_self(iter, (byte) 5);
            boolean selfG = flecs_h.ecs_field_is_self(iter, (byte) 6);
            boolean selfH = flecs_h.ecs_field_is_self(iter, (byte) 7);
            boolean selfI = flecs_h.ecs_field_is_self(iter, (byte) 8);
            boolean selfJ = flecs_h.ecs_field_is_self(iter, (byte) 9);
            for (int i = 0; i < n; i++) {
                // A field whose pointer has address 0 yields null instead of a read. A self field
                // is read at row i, e.g. i = 3 with sza = 12 reads offset 36. A non-self field
                // always reads offset 0, its single shared source.
                final A a = offA.address() == 0L ? null : ra.read(offA, (selfA ? i : 0) * sza);
                final B b = offB.address() == 0L ? null : rb.read(offB, (selfB ? i : 0) * szb);
                final C c = offC.address() == 0L ? null : rc.read(offC, (selfC ? i : 0) * szc);
                final D d = offD.address() == 0L ? null : rd.read(offD, (selfD ? i : 0) * szd);
                final E e = offE.address() == 0L ? null : re.read(offE, (selfE ? i : 0) * sze);
                final F f = offF.address() == 0L ? null : rf.read(offF, (selfF ? i : 0) * szf);
                final G g = offG.address() == 0L ? null : rg.read(offG, (selfG ? i : 0) * szg);
                final H h = offH.address() == 0L ? null : rh.read(offH, (selfH ? i : 0) * szh);
                final I ii = offI.address() == 0L ? null : ri.read(offI, (selfI ? i : 0) * szi);
                final J j = offJ.address() == 0L ? null : rj.read(offJ, (selfJ ? i : 0) * szj);
                // The row index i is passed so the callback can address per-row iterator data for
                // the same row.
                callback.accept(it, i, a, b, c, d, e, f, g, h, ii, j);
            }
        }, world.arena());
        // The stub must be stored in the descriptor before build() reads it.
        ecs_observer_desc_t.callback(desc, stub);
        return build();
    }

    /**
     * Registers one view-mode callback per matching entity, iterating 10 cached
     * {@link ComponentView} instances that advance their base address in lock-step.
     * <p>
     * Non-self fields keep pointing at their single source; an event without a table
     * still invokes the callback once.
     * </p>
     * <p>
     * The callback receives exactly 10 component views in the order of the {@code Class} arguments.
     * </p>
     *
     * @param callback callback invoked for each matched entity
     * @return handle to the observer
     */
    public <A, B, C, D, E, F, G, H, I, J,
            VA extends ComponentView, VB extends ComponentView, VC extends ComponentView,
            VD extends ComponentView, VE extends ComponentView, VF extends ComponentView,
            VG extends ComponentView, VH extends ComponentView, VI extends ComponentView,
            VJ extends ComponentView>
    Observer eachView(Class<A> ca, Class<B> cb, Class<C> cc, Class<D> cd, Class<E> ce, Class<F> cf, Class<G> cg, Class<H> ch, Class<I> ci, Class<J> cj, ComponentView10Callback<VA, VB, VC, VD, VE, VF, VG, VH, VI, VJ> callback) {
        // Wildcard components are enough here, since only sizes are needed and reads go through
        // the views.
        final Component<?> ra = world.componentRegistry().getComponent(ca);
        final Component<?> rb = world.componentRegistry().getComponent(cb);
        final Component<?> rc = world.componentRegistry().getComponent(cc);
        final Component<?> rd = world.componentRegistry().getComponent(cd);
        final Component<?> re = world.componentRegistry().getComponent(ce);
        final Component<?> rf = world.componentRegistry().getComponent(cf);
        final Component<?> rg = world.componentRegistry().getComponent(cg);
        final Component<?> rh = world.componentRegistry().getComponent(ch);
        final Component<?> ri = world.componentRegistry().getComponent(ci);
        final Component<?> rj = world.componentRegistry().getComponent(cj);
        final long sza = ra.size();
        final long szb = rb.size();
        final long szc = rc.size();
        final long szd = rd.size();
        final long sze = re.size();
        final long szf = rf.size();
        final long szg = rg.size();
        final long szh = rh.size();
        final long szi = ri.size();
        final long szj = rj.size();
        MemorySegment stub = ecs_iter_action_t.allocate(iter -> {
            // Views are acquired only between enterIteration and exitIteration. The finally block
            // ensures exitIteration runs even if the callback throws.
            world.viewCache().enterIteration();
            try {
                // The cast is unchecked. If the view type chosen for VA does not match what the
                // cache returns for ca, the error appears only when the callback is invoked.
                final VA viewA = (VA) world.viewCache().acquireComponentMutView(ca);
                final VB viewB = (VB) world.viewCache().acquireComponentMutView(cb);
                final VC viewC = (VC) world.viewCache().acquireComponentMutView(cc);
                final VD viewD = (VD) world.viewCache().acquireComponentMutView(cd);
                final VE viewE = (VE) world.viewCache().acquireComponentMutView(ce);
                final VF viewF = (VF) world.viewCache().acquireComponentMutView(cf);
                final VG viewG = (VG) world.viewCache().acquireComponentMutView(cg);
                final VH viewH = (VH) world.viewCache().acquireComponentMutView(ch);
                final VI viewI = (VI) world.viewCache().acquireComponentMutView(ci);
                final VJ viewJ = (VJ) world.viewCache().acquireComponentMutView(cj);
                // Only the raw address is kept. The views are driven by plain long arithmetic
                // rather than by the segment.
                final long cbaseA = flecs_h.ecs_field_w_size(iter, sza, (byte) 0).address();
                final long cbaseB = flecs_h.ecs_field_w_size(iter, szb, (byte) 1).address();
                final long cbaseC = flecs_h.ecs_field_w_size(iter, szc, (byte) 2).address();
                final long cbaseD = flecs_h.ecs_field_w_size(iter, szd, (byte) 3).address();
                final long cbaseE = flecs_h.ecs_field_w_size(iter, sze, (byte) 4).address();
                final long cbaseF = flecs_h.ecs_field_w_size(iter, szf, (byte) 5).address();
                final long cbaseG = flecs_h.ecs_field_w_size(iter, szg, (byte) 6).address();
                final long cbaseH = flecs_h.ecs_field_w_size(iter, szh, (byte) 7).address();
                final long cbaseI = flecs_h.ecs_field_w_size(iter, szi, (byte) 8).address();
                final long cbaseJ = flecs_h.ecs_field_w_size(iter, szj, (byte) 9).address();
                int n = ecs_iter_t.count(iter);
                // an event without a table still runs the callback once
                if (n == 0 && ecs_iter_t.table(iter).address() == 0L) {
                    // The single pass walks the field base addresses as they are, without stepping
                    // past them.
                    n = 1;
                }

                final boolean fselfA = flecs_h.ecs_field_is_self(iter, (byte) 0);
                final boolean fselfB = flecs_h.ecs_field_is_self(iter, (byte) 1);
                final boolean fselfC = flecs_h.ecs_field_is_self(iter, (byte) 2);
                final boolean fselfD = flecs_h.ecs_field_is_self(iter, (byte) 3);
                final boolean fselfE = flecs_h.ecs_field_is_self(iter, (byte) 4);
                final boolean fselfF = flecs_h.ecs_field_is_self(iter, (byte) 5);
                final boolean fselfG = flecs_h.ecs_field_is_self(iter, (byte) 6);
                final boolean fselfH = flecs_h.ecs_field_is_self(iter, (byte) 7);
                final boolean fselfI = flecs_h.ecs_field_is_self(iter, (byte) 8);
                final boolean fselfJ = flecs_h.ecs_field_is_self(iter, (byte) 9);
                // A self field advances by its component size per row, e.g. sza = 8 puts row 2 at
                // cbaseA + 16. A non-self field advances by 0, so it stays on its source.
                final long asizeA = fselfA ? sza : 0L;
                long addrA = cbaseA;
                // A non-self view never moves, so it is positioned once here and skipped inside
                // the loop.
                if (!fselfA) viewA.setBaseAddress(cbaseA);
                final long asizeB = fselfB ? szb : 0L;
                long addrB = cbaseB;
                if (!fselfB) viewB.setBaseAddress(cbaseB);
                final long asizeC = fselfC ? szc : 0L;
                long addrC = cbaseC;
                if (!fselfC) viewC.setBaseAddress(cbaseC);
                final long asizeD = fselfD ? szd : 0L;
                long addrD = cbaseD;
                if (!fselfD) viewD.setBaseAddress(cbaseD);
                final long asizeE = fselfE ? sze : 0L;
                long addrE = cbaseE;
                if (!fselfE) viewE.setBaseAddress(cbaseE);
                final long asizeF = fselfF ? szf : 0L;
                long addrF = cbaseF;
                if (!fselfF) viewF.setBaseAddress(cbaseF);
                final long asizeG = fselfG ? szg : 0L;
                long addrG = cbaseG;
                if (!fselfG) viewG.setBaseAddress(cbaseG);
                final long asizeH = fselfH ? szh : 0L;
                long addrH = cbaseH;
                if (!fselfH) viewH.setBaseAddress(cbaseH);
                final long asizeI = fselfI ? szi : 0L;
                long addrI = cbaseI;
                if (!fselfI) viewI.setBaseAddress(cbaseI);
                final long asizeJ = fselfJ ? szj : 0L;
                long addrJ = cbaseJ;
                if (!fselfJ) viewJ.setBaseAddress(cbaseJ);

                for (int i = 0; i < n; i++) {
                    // The same view instances are re-pointed for every row. A view kept after
                    // callback.accept returns will show whichever row it was last set to.
                    if (fselfA) viewA.setBaseAddress(addrA);
                    if (fselfB) viewB.setBaseAddress(addrB);
                    if (fselfC) viewC.setBaseAddress(addrC);
                    if (fselfD) viewD.setBaseAddress(addrD);
                    if (fselfE) viewE.setBaseAddress(addrE);
                    if (fselfF) viewF.setBaseAddress(addrF);
                    if (fselfG) viewG.setBaseAddress(addrG);
                    if (fselfH) viewH.setBaseAddress(addrH);
                    if (fselfI) viewI.setBaseAddress(addrI);
                    if (fselfJ) viewJ.setBaseAddress(addrJ);
                    callback.accept(viewA, viewB, viewC, viewD, viewE, viewF, viewG, viewH, viewI, viewJ);
                    // Addresses advance only after the callback, so row i always sees base + i *
                    // size.
                    addrA += asizeA;
                    addrB += asizeB;
                    addrC += asizeC;
                    addrD += asizeD;
                    addrE += asizeE;
                    addrF += asizeF;
                    addrG += asizeG;
                    addrH += asizeH;
                    addrI += asizeI;
                    addrJ += asizeJ;
                }
            } finally {
                world.viewCache().exitIteration();
            }
        }, world.arena());
        ecs_observer_desc_t.callback(desc, stub);
        return build();
    }

    /**
     * Registers one view-mode callback per matching entity.
     * Like {@link #eachView(Class, Class, Class, Class, Class, Class, Class, Class, Class, Class, ComponentView10Callback)}
     * but also supplies the current entity id.
     * <p>
     * The callback receives exactly 10 component views in the order of the {@code Class} arguments.
     * </p>
     *
     * @param callback callback invoked for each matched entity
     * @return handle to the observer
     */
    public <A, B, C, D, E, F, G, H, I, J,
            VA extends ComponentView, VB extends ComponentView, VC extends ComponentView,
            VD extends ComponentView, VE extends ComponentView, VF extends ComponentView,
            VG extends ComponentView, VH extends ComponentView, VI extends ComponentView,
            VJ extends ComponentView>
    Observer eachView(Class<A> ca, Class<B> cb, Class<C> cc, Class<D> cd, Class<E> ce, Class<F> cf, Class<G> cg, Class<H> ch, Class<I> ci, Class<J> cj, ComponentView10WithEntityCallback<VA, VB, VC, VD, VE, VF, VG, VH, VI, VJ> callback) {
        // Same setup as the view overload without entity ids; only the per-row entity lookup
        // differs.
        final Component<?> ra = world.componentRegistry().getComponent(ca);
        final Component<?> rb = world.componentRegistry().getComponent(cb);
        final Component<?> rc = world.componentRegistry().getComponent(cc);
        final Component<?> rd = world.componentRegistry().getComponent(cd);
        final Component<?> re = world.componentRegistry().getComponent(ce);
        final Component<?> rf = world.componentRegistry().getComponent(cf);
        final Component<?> rg = world.componentRegistry().getComponent(cg);
        final Component<?> rh = world.componentRegistry().getComponent(ch);
        final Component<?> ri = world.componentRegistry().getComponent(ci);
        final Component<?> rj = world.componentRegistry().getComponent(cj);
        final long sza = ra.size();
        final long szb = rb.size();
        final long szc = rc.size();
        final long szd = rd.size();
        final long sze = re.size();
        final long szf = rf.size();
        final long szg = rg.size();
        final long szh = rh.size();
        final long szi = ri.size();
        final long szj = rj.size();
        MemorySegment stub = ecs_iter_action_t.allocate(iter -> {
            world.viewCache().enterIteration();
            try {
                final VA viewA = (VA) world.viewCache().acquireComponentMutView(ca);
                final VB viewB = (VB) world.viewCache().acquireComponentMutView(cb);
                final VC viewC = (VC) world.viewCache().acquireComponentMutView(cc);
                final VD viewD = (VD) world.viewCache().acquireComponentMutView(cd);
                final VE viewE = (VE) world.viewCache().acquireComponentMutView(ce);
                final VF viewF = (VF) world.viewCache().acquireComponentMutView(cf);
                final VG viewG = (VG) world.viewCache().acquireComponentMutView(cg);
                final VH viewH = (VH) world.viewCache().acquireComponentMutView(ch);
                final VI viewI = (VI) world.viewCache().acquireComponentMutView(ci);
                final VJ viewJ = (VJ) world.viewCache().acquireComponentMutView(cj);
                // Entity ids for the rows of this event, one 64-bit value per row.
                final MemorySegment entities = ecs_iter_t.entities(iter);
                final long cbaseA = flecs_h.ecs_field_w_size(iter, sza, (byte) 0).address();
                final long cbaseB = flecs_h.ecs_field_w_size(iter, szb, (byte) 1).address();
                final long cbaseC = flecs_h.ecs_field_w_size(iter, szc, (byte) 2).address();
                final long cbaseD = flecs_h.ecs_field_w_size(iter, szd, (byte) 3).address();
                final long cbaseE = flecs_h.ecs_field_w_size(iter, sze, (byte) 4).address();
                final long cbaseF = flecs_h.ecs_field_w_size(iter, szf, (byte) 5).address();
                final long cbaseG = flecs_h.ecs_field_w_size(iter, szg, (byte) 6).address();
                final long cbaseH = flecs_h.ecs_field_w_size(iter, szh, (byte) 7).address();
                final long cbaseI = flecs_h.ecs_field_w_size(iter, szi, (byte) 8).address();
                final long cbaseJ = flecs_h.ecs_field_w_size(iter, szj, (byte) 9).address();
                // No table-less fallback applies here, so an event with a count of 0 never invokes
                // the callback.
                final int n = ecs_iter_t.count(iter);

                final boolean fselfA = flecs_h.ecs_field_is_self(iter, (byte) 0);
                final boolean fselfB = flecs_h.ecs_field_is_self(iter, (byte) 1);
                final boolean fselfC = flecs_h.ecs_field_is_self(iter, (byte) 2);
                final boolean fselfD = flecs_h.ecs_field_is_self(iter, (byte) 3);
                final boolean fselfE = flecs_h.ecs_field_is_self(iter, (byte) 4);
                final boolean fselfF = flecs_h.ecs_field_is_self(iter, (byte) 5);
                final boolean fselfG = flecs_h.ecs_field_is_self(iter, (byte) 6);
                final boolean fselfH = flecs_h.ecs_field_is_self(iter, (byte) 7);
                final boolean fselfI = flecs_h.ecs_field_is_self(iter, (byte) 8);
                final boolean fselfJ = flecs_h.ecs_field_is_self(iter, (byte) 9);
                final long asizeA = fselfA ? sza : 0L;
                long addrA = cbaseA;
                if (!fselfA) viewA.setBaseAddress(cbaseA);
                final long asizeB = fselfB ? szb : 0L;
                long addrB = cbaseB;
                if (!fselfB) viewB.setBaseAddress(cbaseB);
                final long asizeC = fselfC ? szc : 0L;
                long addrC = cbaseC;
                if (!fselfC) viewC.setBaseAddress(cbaseC);
                final long asizeD = fselfD ? szd : 0L;
                long addrD = cbaseD;
                if (!fselfD) viewD.setBaseAddress(cbaseD);
                final long asizeE = fselfE ? sze : 0L;
                long addrE = cbaseE;
                if (!fselfE) viewE.setBaseAddress(cbaseE);
                final long asizeF = fselfF ? szf : 0L;
                long addrF = cbaseF;
                if (!fselfF) viewF.setBaseAddress(cbaseF);
                final long asizeG = fselfG ? szg : 0L;
                long addrG = cbaseG;
                if (!fselfG) viewG.setBaseAddress(cbaseG);
                final long asizeH = fselfH ? szh : 0L;
                long addrH = cbaseH;
                if (!fselfH) viewH.setBaseAddress(cbaseH);
                final long asizeI = fselfI ? szi : 0L;
                long addrI = cbaseI;
                if (!fselfI) viewI.setBaseAddress(cbaseI);
                final long asizeJ = fselfJ ? szj : 0L;
                long addrJ = cbaseJ;
                if (!fselfJ) viewJ.setBaseAddress(cbaseJ);
                for (int i = 0; i < n; i++) {
                    // Row i of the entities array matches row i of every self field.
                    final long entity = entities.getAtIndex(ValueLayout.JAVA_LONG, i);
                    if (fselfA) viewA.setBaseAddress(addrA);
                    if (fselfB) viewB.setBaseAddress(addrB);
                    if (fselfC) viewC.setBaseAddress(addrC);
                    if (fselfD) viewD.setBaseAddress(addrD);
                    if (fselfE) viewE.setBaseAddress(addrE);
                    if (fselfF) viewF.setBaseAddress(addrF);
                    if (fselfG) viewG.setBaseAddress(addrG);
                    if (fselfH) viewH.setBaseAddress(addrH);
                    if (fselfI) viewI.setBaseAddress(addrI);
                    if (fselfJ) viewJ.setBaseAddress(addrJ);
                    callback.accept(entity, viewA, viewB, viewC, viewD, viewE, viewF, viewG, viewH, viewI, viewJ);
                    addrA += asizeA;
                    addrB += asizeB;
                    addrC += asizeC;
                    addrD += asizeD;
                    addrE += asizeE;
                    addrF += asizeF;
                    addrG += asizeG;
                    addrH += asizeH;
                    addrI += asizeI;
                    addrJ += asizeJ;
                }
            } finally {
                world.viewCache().exitIteration();
            }
        }, world.arena());
        ecs_observer_desc_t.callback(desc, stub);
        return build();
    }
}
