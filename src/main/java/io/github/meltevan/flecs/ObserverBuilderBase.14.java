package io.github.meltevan.flecs;
import java.lang.foreign.MemorySegment;

/**
 * Builder for configuring an observer. Observers run a callback for the entities matched
 * by their query.
 */
public abstract class ObserverBuilderBase extends QueryTermBuilder<ObserverBuilder> {

    /**
     * The raw observer descriptor being populated by this builder.
     */
    protected final MemorySegment desc;

    /**
     * Configures this observer with an entity-iteration callback over 11 components.
     *
     * @param <A> first component type
     * @param <B> second component type
     * @param <C> third component type
     * @param <D> fourth component type
     * @param <E> fifth component type
     * @param <F> sixth component type
     * @param <G> seventh component type
     * @param <H> eighth component type
     * @param <I> ninth component type
     * @param <J> tenth component type
     * @param <K> eleventh component type
     * @param componentClassA the first registered component class
     * @param componentClassB the second registered component class
     * @param componentClassC the third registered component class
     * @param componentClassD the fourth registered component class
     * @param componentClassE the fifth registered component class
     * @param componentClassF the sixth registered component class
     * @param componentClassG the seventh registered component class
     * @param componentClassH the eighth registered component class
     * @param componentClassI the ninth registered component class
     * @param componentClassJ the tenth registered component class
     * @param componentClassK the eleventh registered component class
     * @param callback        callback invoked for each entity in each matched table
     * @return the built observer bound to the world
     */
    public <A, B, C, D, E, F, G, H, I, J, K> Observer each(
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
            Component11WithIterCallback<A, B, C, D, E, F, G, H, I, J, K> callback
    ) {
        // Component lookups and sizes are resolved once, when the observer is built, and captured
        // by the callback. Each class must already be registered, because every later read depends
        // on its component and size.
        Component<A> compA = world.componentRegistry().getComponent(componentClassA);
        Component<B> compB = world.componentRegistry().getComponent(componentClassB);
        Component<C> compC = world.componentRegistry().getComponent(componentClassC);
        Component<D> compD = world.componentRegistry().getComponent(componentClassD);
        Component<E> compE = world.componentRegistry().getComponent(componentClassE);
        Component<F> compF = world.componentRegistry().getComponent(componentClassF);
        Component<G> compG = world.componentRegistry().getComponent(componentClassG);
        Component<H> compH = world.componentRegistry().getComponent(componentClassH);
        Component<I> compI = world.componentRegistry().getComponent(componentClassI);
        Component<J> compJ = world.componentRegistry().getComponent(componentClassJ);
        Component<K> compK = world.componentRegistry().getComponent(componentClassK);

        long sizeA = compA.size();
        long sizeB = compB.size();
        long sizeC = compC.size();
        long sizeD = compD.size();
        long sizeE = compE.size();
        long sizeF = compF.size();
        long sizeG = compG.size();
        long sizeH = compH.size();
        long sizeI = compI.size();
        long sizeJ = compJ.size();
        long sizeK = compK.size();

        // The native callback stub lives in the world's arena, so it stays valid only as long as
        // that arena does.
        MemorySegment cb = ecs_iter_action_t.allocate(
                (iterPtr) -> {
                    Iter it = iterFor(iterPtr);

                    // Field indices 0 to 10 are taken in the same order as componentClassA to
                    // componentClassK. The query's first eleven fields must line up with these
                    // classes, or a field will be read with the wrong size and type.
                    MemorySegment fieldA = flecs_h.ecs_field_w_size(iterPtr, sizeA, (byte) 0);
                    MemorySegment fieldB = flecs_h.ecs_field_w_size(iterPtr, sizeB, (byte) 1);
                    MemorySegment fieldC = flecs_h.ecs_field_w_size(iterPtr, sizeC, (byte) 2);
                    MemorySegment fieldD = flecs_h.ecs_field_w_size(iterPtr, sizeD, (byte) 3);
                    MemorySegment fieldE = flecs_h.ecs_field_w_size(iterPtr, sizeE, (byte) 4);
                    MemorySegment fieldF = flecs_h.ecs_field_w_size(iterPtr, sizeF, (byte) 5);
                    MemorySegment fieldG = flecs_h.ecs_field_w_size(iterPtr, sizeG, (byte) 6);
                    MemorySegment fieldH = flecs_h.ecs_field_w_size(iterPtr, sizeH, (byte) 7);
                    MemorySegment fieldI = flecs_h.ecs_field_w_size(iterPtr, sizeI, (byte) 8);
                    MemorySegment fieldJ = flecs_h.ecs_field_w_size(iterPtr, sizeJ, (byte) 9);
                    MemorySegment fieldK = flecs_h.ecs_field_w_size(iterPtr, sizeK, (byte) 10);

                    // When count is 0 the loop below never runs, so this callback is skipped.
                    // eachView instead forces one call when there is no table.
                    int count = ecs_iter_t.count(iterPtr);
                    // A field that is not self holds one shared value rather than one value per
                    // entity. Every entity then reads element 0 of that field.
                    final boolean isSelfA = flecs_h.ecs_field_is_self(iterPtr, (byte) 0);
                    final boolean isSelfB = flecs_h.ecs_field_is_self(iterPtr, (byte) 1);
                    final boolean isSelfC = flecs_h.ecs_field_is_self(iterPtr, (byte) 2);
                    final boolean isSelfD = flecs_h.ecs_field_is_self(iterPtr, (byte) 3);
                    final boolean isSelfE = flecs_h.ecs_field_is_self(iterPtr, (byte) 4);
                    final boolean isSelfF = flecs_h.ecs_field_is_self(iterPtr, (byte) 5);
                    final boolean isSelfG = flecs_h.ecs_field_is_self(iterPtr, (byte) 6);
                    final boolean isSelfH = flecs_h.ecs_field_is_self(iterPtr, (byte) 7);
                    final boolean isSelfI = flecs_h.ecs_field_is_self(iterPtr, (byte) 8);
                    final boolean isSelfJ = flecs_h.ecs_field_is_self(iterPtr, (byte) 9);
                    final boolean isSelfK = flecs_h.ecs_field_is_self(iterPtr, (byte) 10);

                    for (int i = 0; i < count; i++) {
                        // A field whose address is zero is passed to the callback as null instead
                        // of being read. Otherwise the byte offset is i * size for self fields and
                        // always 0 for shared ones. For example, with sizeA = 12 and i = 3 the
                        // offset is 36.
                        A a = fieldA.address() == 0 ? null : compA.read(fieldA, (isSelfA ? i : 0) * sizeA);
                        B b = fieldB.address() == 0 ? null : compB.read(fieldB, (isSelfB ? i : 0) * sizeB);
                        C c = fieldC.address() == 0 ? null : compC.read(fieldC, (isSelfC ? i : 0) * sizeC);
                        D d = fieldD.address() == 0 ? null : compD.read(fieldD, (isSelfD ? i : 0) * sizeD);
                        E e = fieldE.address() == 0 ? null : compE.read(fieldE, (isSelfE ? i : 0) * sizeE);
                        F f = fieldF.address() == 0 ? null : compF.read(fieldF, (isSelfF ? i : 0) * sizeF);
                        G g = fieldG.address() == 0 ? null : compG.read(fieldG, (isSelfG ? i : 0) * sizeG);
                        H h = fieldH.address() == 0 ? null : compH.read(fieldH, (isSelfH ? i : 0) * sizeH);
                        I n = fieldI.address() == 0 ? null : compI.read(fieldI, (isSelfI ? i : 0) * sizeI);
                        J o = fieldJ.address() == 0 ? null : compJ.read(fieldJ, (isSelfJ ? i : 0) * sizeJ);
                        K p = fieldK.address() == 0 ? null : compK.read(fieldK, (isSelfK ? i : 0) * sizeK);

                        // Argument order follows the field order, with the eleventh component
                        // passed last.
                        callback.accept(it, i, a, b, c, d, e, f, g, h, n, o, p);
                    }
                },
                world.arena()
        );
        // The callback must be stored in the descriptor before build(), since build() creates the
        // observer from this descriptor.
        ecs_observer_desc_t.callback(this.desc, cb);
        return build();
    }

    /**
     * Configures this observer with an entity-iteration callback over 11 {@link ComponentView}s.
     *
     * <p>View objects are acquired once per iteration and repositioned via
     * {@link ComponentView#setBaseAddress(long)} as the iterator advances. Do not store
     * references to them beyond their callback invocation.</p>
     *
     * @param <A> first component type
     * @param <B> second component type
     * @param <C> third component type
     * @param <D> fourth component type
     * @param <E> fifth component type
     * @param <F> sixth component type
     * @param <G> seventh component type
     * @param <H> eighth component type
     * @param <I> ninth component type
     * @param <J> tenth component type
     * @param <K> eleventh component type
     * @param <VA> view type for the first component
     * @param <VB> view type for the second component
     * @param <VC> view type for the third component
     * @param <VD> view type for the fourth component
     * @param <VE> view type for the fifth component
     * @param <VF> view type for the sixth component
     * @param <VG> view type for the seventh component
     * @param <VH> view type for the eighth component
     * @param <VI> view type for the ninth component
     * @param <VJ> view type for the tenth component
     * @param <VK> view type for the eleventh component
     * @param componentClassA the first registered component class
     * @param componentClassB the second registered component class
     * @param componentClassC the third registered component class
     * @param componentClassD the fourth registered component class
     * @param componentClassE the fifth registered component class
     * @param componentClassF the sixth registered component class
     * @param componentClassG the seventh registered component class
     * @param componentClassH the eighth registered component class
     * @param componentClassI the ninth registered component class
     * @param componentClassJ the tenth registered component class
     * @param componentClassK the eleventh registered component class
     * @param callback        callback invoked for each entity in each matched table
     * @return the built observer bound to the world
     */
    @SuppressWarnings("unchecked")
    public <
            A, B, C, D, E, F, G, H, I, J, K,
            VA extends ComponentView, VB extends ComponentView, VC extends ComponentView,
            VD extends ComponentView, VE extends ComponentView, VF extends ComponentView,
            VG extends ComponentView, VH extends ComponentView, VI extends ComponentView,
            VJ extends ComponentView, VK extends ComponentView
            > Observer eachView(
            Class<A> componentClassA, Class<B> componentClassB, Class<C> componentClassC,
            Class<D> componentClassD, Class<E> componentClassE, Class<F> componentClassF,
            Class<G> componentClassG, Class<H> componentClassH, Class<I> componentClassI,
            Class<J> componentClassJ, Class<K> componentClassK,
            ComponentView11Callback<VA, VB, VC, VD, VE, VF, VG, VH, VI, VJ, VK> callback
    ) {
        // Components are resolved once at build time and used here only for their sizes. The
        // values themselves are reached through views.
        Component<?> compA = world.componentRegistry().getComponent(componentClassA);
        Component<?> compB = world.componentRegistry().getComponent(componentClassB);
        Component<?> compC = world.componentRegistry().getComponent(componentClassC);
        Component<?> compD = world.componentRegistry().getComponent(componentClassD);
        Component<?> compE = world.componentRegistry().getComponent(componentClassE);
        Component<?> compF = world.componentRegistry().getComponent(componentClassF);
        Component<?> compG = world.componentRegistry().getComponent(componentClassG);
        Component<?> compH = world.componentRegistry().getComponent(componentClassH);
        Component<?> compI = world.componentRegistry().getComponent(componentClassI);
        Component<?> compJ = world.componentRegistry().getComponent(componentClassJ);
        Component<?> compK = world.componentRegistry().getComponent(componentClassK);

        long sizeA = compA.size();
        long sizeB = compB.size();
        long sizeC = compC.size();
        long sizeD = compD.size();
        long sizeE = compE.size();
        long sizeF = compF.size();
        long sizeG = compG.size();
        long sizeH = compH.size();
        long sizeI = compI.size();
        long sizeJ = compJ.size();
        long sizeK = compK.size();

        MemorySegment cb = ecs_iter_action_t.allocate(
                (iterPtr) -> {
                    // Every enterIteration is paired with the exitIteration in the finally block.
                    // This keeps the view cache balanced even when the callback throws.
                    world.viewCache().enterIteration();
                    try {
                        // The cast is unchecked and erased. If the cache returns a view of a
                        // different type for this class, the error appears only where the callback
                        // uses the view as its declared type.
                        VA viewA = (VA) world.viewCache().acquireComponentMutView(componentClassA);
                        VB viewB = (VB) world.viewCache().acquireComponentMutView(componentClassB);
                        VC viewC = (VC) world.viewCache().acquireComponentMutView(componentClassC);
                        VD viewD = (VD) world.viewCache().acquireComponentMutView(componentClassD);
                        VE viewE = (VE) world.viewCache().acquireComponentMutView(componentClassE);
                        VF viewF = (VF) world.viewCache().acquireComponentMutView(componentClassF);
                        VG viewG = (VG) world.viewCache().acquireComponentMutView(componentClassG);
                        VH viewH = (VH) world.viewCache().acquireComponentMutView(componentClassH);
                        VI viewI = (VI) world.viewCache().acquireComponentMutView(componentClassI);
                        VJ viewJ = (VJ) world.viewCache().acquireComponentMutView(componentClassJ);
                        VK viewK = (VK) world.viewCache().acquireComponentMutView(componentClassK);

                        // Only raw addresses are kept here. The views are pointed at these
                        // addresses directly, with no per-entity read.
                        long  baseA = flecs_h.ecs_field_w_size(iterPtr, sizeA, (byte) 0).address();
                        long  baseB = flecs_h.ecs_field_w_size(iterPtr, sizeB, (byte) 1).address();
                        long  baseC = flecs_h.ecs_field_w_size(iterPtr, sizeC, (byte) 2).address();
                        long  baseD = flecs_h.ecs_field_w_size(iterPtr, sizeD, (byte) 3).address();
                        long  baseE = flecs_h.ecs_field_w_size(iterPtr, sizeE, (byte) 4).address();
                        long  baseF = flecs_h.ecs_field_w_size(iterPtr, sizeF, (byte) 5).address();
                        long  baseG = flecs_h.ecs_field_w_size(iterPtr, sizeG, (byte) 6).address();
                        long  baseH = flecs_h.ecs_field_w_size(iterPtr, sizeH, (byte) 7).address();
                        long  baseI = flecs_h.ecs_field_w_size(iterPtr, sizeI, (byte) 8).address();
                        long  baseJ = flecs_h.ecs_field_w_size(iterPtr, sizeJ, (byte) 9).address();
                        long  baseK = flecs_h.ecs_field_w_size(iterPtr, sizeK, (byte) 10).address();

                        // When count is 0 but a table is present, no callback is made for this
                        // invocation.
                        int  count = ecs_iter_t.count(iterPtr);
                        // No table: the callback still runs once
                        if (count == 0 && ecs_iter_t.table(iterPtr).address() == 0L) { count = 1; }

                        final boolean isSelfA = flecs_h.ecs_field_is_self(iterPtr, (byte) 0);
                        final boolean isSelfB = flecs_h.ecs_field_is_self(iterPtr, (byte) 1);
                        final boolean isSelfC = flecs_h.ecs_field_is_self(iterPtr, (byte) 2);
                        final boolean isSelfD = flecs_h.ecs_field_is_self(iterPtr, (byte) 3);
                        final boolean isSelfE = flecs_h.ecs_field_is_self(iterPtr, (byte) 4);
                        final boolean isSelfF = flecs_h.ecs_field_is_self(iterPtr, (byte) 5);
                        final boolean isSelfG = flecs_h.ecs_field_is_self(iterPtr, (byte) 6);
                        final boolean isSelfH = flecs_h.ecs_field_is_self(iterPtr, (byte) 7);
                        final boolean isSelfI = flecs_h.ecs_field_is_self(iterPtr, (byte) 8);
                        final boolean isSelfJ = flecs_h.ecs_field_is_self(iterPtr, (byte) 9);
                        final boolean isSelfK = flecs_h.ecs_field_is_self(iterPtr, (byte) 10);

                        // Self fields step by the component size for each entity, and shared
                        // fields step by 0. A shared view is positioned once here and stays there
                        // for the whole loop. For example, with sizeA = 8 the view for A visits
                        // baseA, baseA + 8, baseA + 16, and so on.
                        long  stepA = isSelfA ? sizeA : 0; long  curA = baseA; if (!isSelfA) viewA.setBaseAddress(baseA);
                        long  stepB = isSelfB ? sizeB : 0; long  curB = baseB; if (!isSelfB) viewB.setBaseAddress(baseB);
                        long  stepC = isSelfC ? sizeC : 0; long  curC = baseC; if (!isSelfC) viewC.setBaseAddress(baseC);
                        long  stepD = isSelfD ? sizeD : 0; long  curD = baseD; if (!isSelfD) viewD.setBaseAddress(baseD);
                        long  stepE = isSelfE ? sizeE : 0; long  curE = baseE; if (!isSelfE) viewE.setBaseAddress(baseE);
                        long  stepF = isSelfF ? sizeF : 0; long  curF = baseF; if (!isSelfF) viewF.setBaseAddress(baseF);
                        long  stepG = isSelfG ? sizeG : 0; long  curG = baseG; if (!isSelfG) viewG.setBaseAddress(baseG);
                        long  stepH = isSelfH ? sizeH : 0; long  curH = baseH; if (!isSelfH) viewH.setBaseAddress(baseH);
                        long  stepI = isSelfI ? sizeI : 0; long  curI = baseI; if (!isSelfI) viewI.setBaseAddress(baseI);
                        long  stepJ = isSelfJ ? sizeJ : 0; long  curJ = baseJ; if (!isSelfJ) viewJ.setBaseAddress(baseJ);
                        long  stepK = isSelfK ? sizeK : 0; long  curK = baseK; if (!isSelfK) viewK.setBaseAddress(baseK);

                        for (int  i = 0; i < count; i++) {
                            // Only self views are repositioned for each entity. Shared views keep
                            // the address set before the loop.
                            if (isSelfA) viewA.setBaseAddress(curA);
                            if (isSelfB) viewB.setBaseAddress(curB);
                            if (isSelfC) viewC.setBaseAddress(curC);
                            if (isSelfD) viewD.setBaseAddress(curD);
                            if (isSelfE) viewE.setBaseAddress(curE);
                            if (isSelfF) viewF.setBaseAddress(curF);
                            if (isSelfG) viewG.setBaseAddress(curG);
                            if (isSelfH) viewH.setBaseAddress(curH);
                            if (isSelfI) viewI.setBaseAddress(curI);
                            if (isSelfJ) viewJ.setBaseAddress(curJ);
                            if (isSelfK) viewK.setBaseAddress(curK);

                            // The same eleven view objects are handed to every call and are moved
                            // between calls. A reference kept past this call will point at a later
                            // entity, or at memory no longer in use once iteration ends.
                            callback.accept(viewA, viewB, viewC, viewD, viewE, viewF, viewG, viewH, viewI, viewJ, viewK);

                            // Addresses advance only after the callback, so the first entity sees
                            // each base address unchanged.
                            curA += stepA; curB += stepB; curC += stepC; curD += stepD; curE += stepE;
                            curF += stepF; curG += stepG; curH += stepH; curI += stepI; curJ += stepJ; curK += stepK;
                        }
                    } finally {
                        // Runs on both normal and exceptional exit, so the views acquired for this
                        // invocation are released either way.
                        world.viewCache().exitIteration();
                    }
                },
                world.arena()
        );
        // As in each, the callback is attached to the descriptor before build() reads it.
        ecs_observer_desc_t.callback(this.desc, cb);
        return build();
    }
}
