package io.github.meltevan.flecs;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;

/**
 * Base for system builders. It holds the native system descriptor, which eachView fills with a run
 * action before building the system.
 */
public abstract class SystemBuilderBase extends QueryTermBuilder<SystemBuilder> {

    protected final MemorySegment desc;

    /**
     * Builds a system that calls back once per matched entity with 19 component views. Class cN is
     * read from query field N-1, so the classes must be passed in the order of the query's fields
     * 0 to 18.
     */
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S,
            VA extends ComponentView, VB extends ComponentView, VC extends ComponentView,
            VD extends ComponentView, VE extends ComponentView, VF extends ComponentView,
            VG extends ComponentView, VH extends ComponentView, VI extends ComponentView,
            VJ extends ComponentView, VK extends ComponentView, VL extends ComponentView,
            VM extends ComponentView, VN extends ComponentView, VO extends ComponentView,
            VP extends ComponentView, VQ extends ComponentView, VR extends ComponentView,
            VS extends ComponentView>
    FlecsSystem eachView(
            Class<A> c1, Class<B> c2, Class<C> c3, Class<D> c4, Class<E> c5,
            Class<F> c6, Class<G> c7, Class<H> c8, Class<I> c9, Class<J> c10,
            Class<K> c11, Class<L> c12, Class<M> c13, Class<N> c14, Class<O> c15,
            Class<P> c16, Class<Q> c17, Class<R> c18, Class<S> c19,
            ComponentView19WithEntityCallback<VA, VB, VC, VD, VE, VF, VG, VH, VI, VJ, VK, VL, VM, VN, VO, VP, VQ, VR, VS> callback) {

        // Registry lookups happen once, when the system is built, not on each run.
        Component<?> ca_1 = world.componentRegistry().getComponent(c1);
        Component<?> ca_2 = world.componentRegistry().getComponent(c2);
        Component<?> ca_3 = world.componentRegistry().getComponent(c3);
        Component<?> ca_4 = world.componentRegistry().getComponent(c4);
        Component<?> ca_5 = world.componentRegistry().getComponent(c5);
        Component<?> ca_6 = world.componentRegistry().getComponent(c6);
        Component<?> ca_7 = world.componentRegistry().getComponent(c7);
        Component<?> ca_8 = world.componentRegistry().getComponent(c8);
        Component<?> ca_9 = world.componentRegistry().getComponent(c9);
        Component<?> ca_10 = world.componentRegistry().getComponent(c10);
        Component<?> ca_11 = world.componentRegistry().getComponent(c11);
        Component<?> ca_12 = world.componentRegistry().getComponent(c12);
        Component<?> ca_13 = world.componentRegistry().getComponent(c13);
        Component<?> ca_14 = world.componentRegistry().getComponent(c14);
        Component<?> ca_15 = world.componentRegistry().getComponent(c15);
        Component<?> ca_16 = world.componentRegistry().getComponent(c16);
        Component<?> ca_17 = world.componentRegistry().getComponent(c17);
        Component<?> ca_18 = world.componentRegistry().getComponent(c18);
        Component<?> ca_19 = world.componentRegistry().getComponent(c19);

        // The sizes are captured by the run action, so the per-entity loop needs no registry
        // access. Each size is passed to the field lookup and also used as the per-entity stride.
        final long s1 = ca_1.size();
        final long s2 = ca_2.size();
        final long s3 = ca_3.size();
        final long s4 = ca_4.size();
        final long s5 = ca_5.size();
        final long s6 = ca_6.size();
        final long s7 = ca_7.size();
        final long s8 = ca_8.size();
        final long s9 = ca_9.size();
        final long s10 = ca_10.size();
        final long s11 = ca_11.size();
        final long s12 = ca_12.size();
        final long s13 = ca_13.size();
        final long s14 = ca_14.size();
        final long s15 = ca_15.size();
        final long s16 = ca_16.size();
        final long s17 = ca_17.size();
        final long s18 = ca_18.size();
        final long s19 = ca_19.size();

        // The stub lives in the world's arena and stays callable only while that arena is open.
        // The native side invokes it on every run of the system.
        MemorySegment runStub = ecs_run_action_t.allocate(iterSegment -> {
            World local = iterFor(iterSegment).world();
            // This is paired with exitIteration in the finally block, so the cache is left
            // balanced even if ecs_iter_next or the callback throws.
            local.viewCache().enterIteration();
            try {
                // Views are acquired once per run and then rebased for each entity. A callback
                // must therefore not keep a view after accept returns. The cast is unchecked under
                // erasure, so a wrong view type fails only where the callback uses it.
                VA viewA1 = (VA) local.viewCache().acquireComponentMutView(c1);
                VB viewA2 = (VB) local.viewCache().acquireComponentMutView(c2);
                VC viewA3 = (VC) local.viewCache().acquireComponentMutView(c3);
                VD viewA4 = (VD) local.viewCache().acquireComponentMutView(c4);
                VE viewA5 = (VE) local.viewCache().acquireComponentMutView(c5);
                VF viewA6 = (VF) local.viewCache().acquireComponentMutView(c6);
                VG viewA7 = (VG) local.viewCache().acquireComponentMutView(c7);
                VH viewA8 = (VH) local.viewCache().acquireComponentMutView(c8);
                VI viewA9 = (VI) local.viewCache().acquireComponentMutView(c9);
                VJ viewA10 = (VJ) local.viewCache().acquireComponentMutView(c10);
                VK viewA11 = (VK) local.viewCache().acquireComponentMutView(c11);
                VL viewA12 = (VL) local.viewCache().acquireComponentMutView(c12);
                VM viewA13 = (VM) local.viewCache().acquireComponentMutView(c13);
                VN viewA14 = (VN) local.viewCache().acquireComponentMutView(c14);
                VO viewA15 = (VO) local.viewCache().acquireComponentMutView(c15);
                VP viewA16 = (VP) local.viewCache().acquireComponentMutView(c16);
                VQ viewA17 = (VQ) local.viewCache().acquireComponentMutView(c17);
                VR viewA18 = (VR) local.viewCache().acquireComponentMutView(c18);
                VS viewA19 = (VS) local.viewCache().acquireComponentMutView(c19);

                while (flecs_h.ecs_iter_next(iterSegment)) {
                    MemorySegment entities = ecs_iter_t.entities(iterSegment);
                    // The byte argument is the zero-based field index: c1 maps to 0 and c19 to 18.
                    // The size must match that field's component, or the returned pointer will not
                    // line up with its elements.
                    long b1 = flecs_h.ecs_field_w_size(iterSegment, s1, (byte) 0).address();
                    long b2 = flecs_h.ecs_field_w_size(iterSegment, s2, (byte) 1).address();
                    long b3 = flecs_h.ecs_field_w_size(iterSegment, s3, (byte) 2).address();
                    long b4 = flecs_h.ecs_field_w_size(iterSegment, s4, (byte) 3).address();
                    long b5 = flecs_h.ecs_field_w_size(iterSegment, s5, (byte) 4).address();
                    long b6 = flecs_h.ecs_field_w_size(iterSegment, s6, (byte) 5).address();
                    long b7 = flecs_h.ecs_field_w_size(iterSegment, s7, (byte) 6).address();
                    long b8 = flecs_h.ecs_field_w_size(iterSegment, s8, (byte) 7).address();
                    long b9 = flecs_h.ecs_field_w_size(iterSegment, s9, (byte) 8).address();
                    long b10 = flecs_h.ecs_field_w_size(iterSegment, s10, (byte) 9).address();
                    long b11 = flecs_h.ecs_field_w_size(iterSegment, s11, (byte) 10).address();
                    long b12 = flecs_h.ecs_field_w_size(iterSegment, s12, (byte) 11).address();
                    long b13 = flecs_h.ecs_field_w_size(iterSegment, s13, (byte) 12).address();
                    long b14 = flecs_h.ecs_field_w_size(iterSegment, s14, (byte) 13).address();
                    long b15 = flecs_h.ecs_field_w_size(iterSegment, s15, (byte) 14).address();
                    long b16 = flecs_h.ecs_field_w_size(iterSegment, s16, (byte) 15).address();
                    long b17 = flecs_h.ecs_field_w_size(iterSegment, s17, (byte) 16).address();
                    long b18 = flecs_h.ecs_field_w_size(iterSegment, s18, (byte) 17).address();
                    long b19 = flecs_h.ecs_field_w_size(iterSegment, s19, (byte) 18).address();

                    // A table with count 0 skips the entity loop, but the shared views below are
                    // still rebased.
                    int count = ecs_iter_t.count(iterSegment);
                    boolean sf1 = flecs_h.ecs_field_is_self(iterSegment, (byte) 0);
                    boolean sf2 = flecs_h.ecs_field_is_self(iterSegment, (byte) 1);
                    boolean sf3 = flecs_h.ecs_field_is_self(iterSegment, (byte) 2);
                    boolean sf4 = flecs_h.ecs_field_is_self(iterSegment, (byte) 3);
                    boolean sf5 = flecs_h.ecs_field_is_self(iterSegment, (byte) 4);
                    boolean sf6 = flecs_h.ecs_field_is_self(iterSegment, (byte) 5);
                    boolean sf7 = flecs_h.ecs_field_is_self(iterSegment, (byte) 6);
                    boolean sf8 = flecs_h.ecs_field_is_self(iterSegment, (byte) 7);
                    boolean sf9 = flecs_h.ecs_field_is_self(iterSegment, (byte) 8);
                    boolean sf10 = flecs_h.ecs_field_is_self(iterSegment, (byte) 9);
                    boolean sf11 = flecs_h.ecs_field_is_self(iterSegment, (byte) 10);
                    boolean sf12 = flecs_h.ecs_field_is_self(iterSegment, (byte) 11);
                    boolean sf13 = flecs_h.ecs_field_is_self(iterSegment, (byte) 12);
                    boolean sf14 = flecs_h.ecs_field_is_self(iterSegment, (byte) 13);
                    boolean sf15 = flecs_h.ecs_field_is_self(iterSegment, (byte) 14);
                    boolean sf16 = flecs_h.ecs_field_is_self(iterSegment, (byte) 15);
                    boolean sf17 = flecs_h.ecs_field_is_self(iterSegment, (byte) 16);
                    boolean sf18 = flecs_h.ecs_field_is_self(iterSegment, (byte) 17);
                    boolean sf19 = flecs_h.ecs_field_is_self(iterSegment, (byte) 18);

                    // A self field is an array with one element per entity, so its cursor steps by
                    // the component size. Any other field holds one value shared by the whole
                    // table, so its stride is 0. For example, with s1 = 12 on a self field, entity
                    // k = 3 reads at b1 + 36.
                    long st1 = sf1 ? s1 : 0L, c1p = b1;
                    long st2 = sf2 ? s2 : 0L, c2p = b2;
                    long st3 = sf3 ? s3 : 0L, c3p = b3;
                    long st4 = sf4 ? s4 : 0L, c4p = b4;
                    long st5 = sf5 ? s5 : 0L, c5p = b5;
                    long st6 = sf6 ? s6 : 0L, c6p = b6;
                    long st7 = sf7 ? s7 : 0L, c7p = b7;
                    long st8 = sf8 ? s8 : 0L, c8p = b8;
                    long st9 = sf9 ? s9 : 0L, c9p = b9;
                    long st10 = sf10 ? s10 : 0L, c10p = b10;
                    long st11 = sf11 ? s11 : 0L, c11p = b11;
                    long st12 = sf12 ? s12 : 0L, c12p = b12;
                    long st13 = sf13 ? s13 : 0L, c13p = b13;
                    long st14 = sf14 ? s14 : 0L, c14p = b14;
                    long st15 = sf15 ? s15 : 0L, c15p = b15;
                    long st16 = sf16 ? s16 : 0L, c16p = b16;
                    long st17 = sf17 ? s17 : 0L, c17p = b17;
                    long st18 = sf18 ? s18 : 0L, c18p = b18;
                    long st19 = sf19 ? s19 : 0L, c19p = b19;

                    // A shared field points at the same value for every entity in this table, so
                    // it is rebased once per table rather than once per entity.
                    if (!sf1) viewA1.setBaseAddress(b1);
                    if (!sf2) viewA2.setBaseAddress(b2);
                    if (!sf3) viewA3.setBaseAddress(b3);
                    if (!sf4) viewA4.setBaseAddress(b4);
                    if (!sf5) viewA5.setBaseAddress(b5);
                    if (!sf6) viewA6.setBaseAddress(b6);
                    if (!sf7) viewA7.setBaseAddress(b7);
                    if (!sf8) viewA8.setBaseAddress(b8);
                    if (!sf9) viewA9.setBaseAddress(b9);
                    if (!sf10) viewA10.setBaseAddress(b10);
                    if (!sf11) viewA11.setBaseAddress(b11);
                    if (!sf12) viewA12.setBaseAddress(b12);
                    if (!sf13) viewA13.setBaseAddress(b13);
                    if (!sf14) viewA14.setBaseAddress(b14);
                    if (!sf15) viewA15.setBaseAddress(b15);
                    if (!sf16) viewA16.setBaseAddress(b16);
                    if (!sf17) viewA17.setBaseAddress(b17);
                    if (!sf18) viewA18.setBaseAddress(b18);
                    if (!sf19) viewA19.setBaseAddress(b19);

                    for (int k = 0; k < count; k++) {
                        long entityId = entities.getAtIndex(ValueLayout.JAVA_LONG, k);

                        // Self views are rebased before each callback, so the view always points
                        // at entity k's element.
                        if (sf1) viewA1.setBaseAddress(c1p);
                        if (sf2) viewA2.setBaseAddress(c2p);
                        if (sf3) viewA3.setBaseAddress(c3p);
                        if (sf4) viewA4.setBaseAddress(c4p);
                        if (sf5) viewA5.setBaseAddress(c5p);
                        if (sf6) viewA6.setBaseAddress(c6p);
                        if (sf7) viewA7.setBaseAddress(c7p);
                        if (sf8) viewA8.setBaseAddress(c8p);
                        if (sf9) viewA9.setBaseAddress(c9p);
                        if (sf10) viewA10.setBaseAddress(c10p);
                        if (sf11) viewA11.setBaseAddress(c11p);
                        if (sf12) viewA12.setBaseAddress(c12p);
                        if (sf13) viewA13.setBaseAddress(c13p);
                        if (sf14) viewA14.setBaseAddress(c14p);
                        if (sf15) viewA15.setBaseAddress(c15p);
                        if (sf16) viewA16.setBaseAddress(c16p);
                        if (sf17) viewA17.setBaseAddress(c17p);
                        if (sf18) viewA18.setBaseAddress(c18p);
                        if (sf19) viewA19.setBaseAddress(c19p);

                        callback.accept(entityId, viewA1, viewA2, viewA3, viewA4, viewA5, viewA6, viewA7, viewA8, viewA9, viewA10, viewA11, viewA12, viewA13, viewA14, viewA15, viewA16, viewA17, viewA18, viewA19);

                        // Cursors advance only after the callback has run. A zero stride leaves
                        // the cursor of a shared field where it is.
                        c1p += st1; c2p += st2; c3p += st3; c4p += st4;
                        c5p += st5; c6p += st6; c7p += st7; c8p += st8;
                        c9p += st9; c10p += st10; c11p += st11; c12p += st12;
                        c13p += st13; c14p += st14; c15p += st15; c16p += st16;
                        c17p += st17; c18p += st18; c19p += st19;
                    }
                }
            } finally {
                local.viewCache().exitIteration();
            }
        }, world.arena());

        // The run action must be stored in the descriptor before build() reads it.
        ecs_system_desc_t.run(desc, runStub);

        return build();
    }
}
