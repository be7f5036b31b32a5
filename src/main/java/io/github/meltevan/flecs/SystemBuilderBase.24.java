package io.github.meltevan.flecs;
import java.lang.foreign.MemorySegment;

/**
 * Abstract builder base that installs a run action for systems over fourteen components. The
 * action is written into desc before build() creates the system.
 */
public abstract class SystemBuilderBase extends QueryTermBuilder<SystemBuilder> {

    protected final MemorySegment desc;

    /**
     * Calls the callback once per matched row with the fourteen component values read as objects.
     * The classes bind to fields 0 to 13 in argument order.
     */
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N> FlecsSystem each(Class<A> c0, Class<B> c1, Class<C> c2, Class<D> c3, Class<E> c4, Class<F> c5, Class<G> c6, Class<H> c7, Class<I> c8, Class<J> c9, Class<K> c10, Class<L> c11, Class<M> c12, Class<N> c13, Component14WithIterCallback<A, B, C, D, E, F, G, H, I, J, K, L, M, N> callback) {

        Component<A> c0x = world.componentRegistry().getComponent(c0);
        Component<B> c1x = world.componentRegistry().getComponent(c1);
        Component<C> c2x = world.componentRegistry().getComponent(c2);
        Component<D> c3x = world.componentRegistry().getComponent(c3);
        Component<E> c4x = world.componentRegistry().getComponent(c4);
        Component<F> c5x = world.componentRegistry().getComponent(c5);
        Component<G> c6x = world.componentRegistry().getComponent(c6);
        Component<H> c7x = world.componentRegistry().getComponent(c7);
        Component<I> c8x = world.componentRegistry().getComponent(c8);
        Component<J> c9x = world.componentRegistry().getComponent(c9);
        Component<K> c10x = world.componentRegistry().getComponent(c10);
        Component<L> c11x = world.componentRegistry().getComponent(c11);
        Component<M> c12x = world.componentRegistry().getComponent(c12);
        Component<N> c13x = world.componentRegistry().getComponent(c13);
        // Sizes are read once here, outside the callback. Each one is both the field size passed
        // to ecs_field_w_size and the byte stride between rows.
        long s0 = c0x.size();
        long s1 = c1x.size();
        long s2 = c2x.size();
        long s3 = c3x.size();
        long s4 = c4x.size();
        long s5 = c5x.size();
        long s6 = c6x.size();
        long s7 = c7x.size();
        long s8 = c8x.size();
        long s9 = c9x.size();
        long s10 = c10x.size();
        long s11 = c11x.size();
        long s12 = c12x.size();
        long s13 = c13x.size();


        // The stub lives in the world arena, so it stays valid as long as the world does. Every
        // call to each allocates a new stub.
        MemorySegment callbackStub = ecs_run_action_t.allocate(context -> {
            // The run action drives iteration itself and handles one table batch per ecs_iter_next
            // call. The loop ends when that call returns false.
            while (flecs_h.ecs_iter_next(context)) {
                Iter iter = iterFor(context);
                // Field pointers are fetched once per batch and stay fixed for all rows in it. The
                // byte cast is the field index, which must match the position of the class
                // argument.
                MemorySegment p0 = flecs_h.ecs_field_w_size(context, s0, (byte) 0); MemorySegment p1 = flecs_h.ecs_field_w_size(context, s1, (byte) 1); MemorySegment p2 = flecs_h.ecs_field_w_size(context, s2, (byte) 2); MemorySegment p3 = flecs_h.ecs_field_w_size(context, s3, (byte) 3); MemorySegment p4 = flecs_h.ecs_field_w_size(context, s4, (byte) 4); MemorySegment p5 = flecs_h.ecs_field_w_size(context, s5, (byte) 5); MemorySegment p6 = flecs_h.ecs_field_w_size(context, s6, (byte) 6); MemorySegment p7 = flecs_h.ecs_field_w_size(context, s7, (byte) 7); MemorySegment p8 = flecs_h.ecs_field_w_size(context, s8, (byte) 8); MemorySegment p9 = flecs_h.ecs_field_w_size(context, s9, (byte) 9); MemorySegment p10 = flecs_h.ecs_field_w_size(context, s10, (byte) 10); MemorySegment p11 = flecs_h.ecs_field_w_size(context, s11, (byte) 11); MemorySegment p12 = flecs_h.ecs_field_w_size(context, s12, (byte) 12); MemorySegment p13 = flecs_h.ecs_field_w_size(context, s13, (byte) 13);

                // A batch with a count of zero runs no rows here. Unlike eachView, there is no
                // single call for a tableless match.
                int count = ecs_iter_t.count(context);

                // When a field is not self, every row reads offset 0, so all rows see the same
                // value.
                boolean self0 = flecs_h.ecs_field_is_self(context, (byte) 0); boolean self1 = flecs_h.ecs_field_is_self(context, (byte) 1); boolean self2 = flecs_h.ecs_field_is_self(context, (byte) 2); boolean self3 = flecs_h.ecs_field_is_self(context, (byte) 3); boolean self4 = flecs_h.ecs_field_is_self(context, (byte) 4); boolean self5 = flecs_h.ecs_field_is_self(context, (byte) 5); boolean self6 = flecs_h.ecs_field_is_self(context, (byte) 6); boolean self7 = flecs_h.ecs_field_is_self(context, (byte) 7); boolean self8 = flecs_h.ecs_field_is_self(context, (byte) 8); boolean self9 = flecs_h.ecs_field_is_self(context, (byte) 9); boolean self10 = flecs_h.ecs_field_is_self(context, (byte) 10); boolean self11 = flecs_h.ecs_field_is_self(context, (byte) 11); boolean self12 = flecs_h.ecs_field_is_self(context, (byte) 12); boolean self13 = flecs_h.ecs_field_is_self(context, (byte) 13);

                for (int i = 0; i < count; i++) {

                    // A field address of 0 yields null for that argument. Offset example: self, i
                    // = 3, size 8 gives 24; not self gives 0.
                    A v0 = p0.address() == 0 ? null : c0x.read(p0, (self0 ? i : 0) * s0);
                    B v1 = p1.address() == 0 ? null : c1x.read(p1, (self1 ? i : 0) * s1);
                    C v2 = p2.address() == 0 ? null : c2x.read(p2, (self2 ? i : 0) * s2);
                    D v3 = p3.address() == 0 ? null : c3x.read(p3, (self3 ? i : 0) * s3);
                    E v4 = p4.address() == 0 ? null : c4x.read(p4, (self4 ? i : 0) * s4);
                    F v5 = p5.address() == 0 ? null : c5x.read(p5, (self5 ? i : 0) * s5);
                    G v6 = p6.address() == 0 ? null : c6x.read(p6, (self6 ? i : 0) * s6);
                    H v7 = p7.address() == 0 ? null : c7x.read(p7, (self7 ? i : 0) * s7);
                    I v8 = p8.address() == 0 ? null : c8x.read(p8, (self8 ? i : 0) * s8);
                    J v9 = p9.address() == 0 ? null : c9x.read(p9, (self9 ? i : 0) * s9);
                    K v10 = p10.address() == 0 ? null : c10x.read(p10, (self10 ? i : 0) * s10);
                    L v11 = p11.address() == 0 ? null : c11x.read(p11, (self11 ? i : 0) * s11);
                    M v12 = p12.address() == 0 ? null : c12x.read(p12, (self12 ? i : 0) * s12);
                    N v13 = p13.address() == 0 ? null : c13x.read(p13, (self13 ? i : 0) * s13);

                    // i is the row index within the current batch, not across the whole run.
                    callback.accept(iter, i, v0, v1, v2, v3, v4, v5, v6, v7, v8, v9, v10, v11, v12, v13);
                }
            }
        }, world.arena());

        // run must be set on desc before build() so the system is created with this action.
        ecs_system_desc_t.run(desc, callbackStub);
        return build();
    }

    /**
     * Passes reusable views instead of copied values. Each view is rebound to the next row before
     * every call, so a view only points at the current row while its call runs.
     */
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, VA extends ComponentView, VB extends ComponentView, VC extends ComponentView, VD extends ComponentView, VE extends ComponentView, VF extends ComponentView, VG extends ComponentView, VH extends ComponentView, VI extends ComponentView, VJ extends ComponentView, VK extends ComponentView, VL extends ComponentView, VM extends ComponentView, VN extends ComponentView> FlecsSystem eachView(Class<A> c0, Class<B> c1, Class<C> c2, Class<D> c3, Class<E> c4, Class<F> c5, Class<G> c6, Class<H> c7, Class<I> c8, Class<J> c9, Class<K> c10, Class<L> c11, Class<M> c12, Class<N> c13, ComponentView14Callback<VA, VB, VC, VD, VE, VF, VG, VH, VI, VJ, VK, VL, VM, VN> callback) {

        Component<?> c0x = world.componentRegistry().getComponent(c0);
        Component<?> c1x = world.componentRegistry().getComponent(c1);
        Component<?> c2x = world.componentRegistry().getComponent(c2);
        Component<?> c3x = world.componentRegistry().getComponent(c3);
        Component<?> c4x = world.componentRegistry().getComponent(c4);
        Component<?> c5x = world.componentRegistry().getComponent(c5);
        Component<?> c6x = world.componentRegistry().getComponent(c6);
        Component<?> c7x = world.componentRegistry().getComponent(c7);
        Component<?> c8x = world.componentRegistry().getComponent(c8);
        Component<?> c9x = world.componentRegistry().getComponent(c9);
        Component<?> c10x = world.componentRegistry().getComponent(c10);
        Component<?> c11x = world.componentRegistry().getComponent(c11);
        Component<?> c12x = world.componentRegistry().getComponent(c12);
        Component<?> c13x = world.componentRegistry().getComponent(c13);
        long s0 = c0x.size();
        long s1 = c1x.size();
        long s2 = c2x.size();
        long s3 = c3x.size();
        long s4 = c4x.size();
        long s5 = c5x.size();
        long s6 = c6x.size();
        long s7 = c7x.size();
        long s8 = c8x.size();
        long s9 = c9x.size();
        long s10 = c10x.size();
        long s11 = c11x.size();
        long s12 = c12x.size();
        long s13 = c13x.size();

        MemorySegment callbackStub = ecs_run_action_t.allocate(context -> {
            // Views come from the cache of the iterator's world, which may be a stage rather than
            // the builder's world.
            Iter iter = iterFor(context);
            World stageWorld = iter.world();
            
            // Every enterIteration is paired with the exitIteration in finally, so the cache
            // leaves iteration even if the callback throws.
            stageWorld.viewCache().enterIteration();
            try {
                // Views are acquired once per run and reused across all batches and rows.
                @SuppressWarnings("unchecked") VA v0 = (VA) stageWorld.viewCache().acquireComponentMutView(c0);
                @SuppressWarnings("unchecked") VB v1 = (VB) stageWorld.viewCache().acquireComponentMutView(c1);
                @SuppressWarnings("unchecked") VC v2 = (VC) stageWorld.viewCache().acquireComponentMutView(c2);
                @SuppressWarnings("unchecked") VD v3 = (VD) stageWorld.viewCache().acquireComponentMutView(c3);
                @SuppressWarnings("unchecked") VE v4 = (VE) stageWorld.viewCache().acquireComponentMutView(c4);
                @SuppressWarnings("unchecked") VF v5 = (VF) stageWorld.viewCache().acquireComponentMutView(c5);
                @SuppressWarnings("unchecked") VG v6 = (VG) stageWorld.viewCache().acquireComponentMutView(c6);
                @SuppressWarnings("unchecked") VH v7 = (VH) stageWorld.viewCache().acquireComponentMutView(c7);
                @SuppressWarnings("unchecked") VI v8 = (VI) stageWorld.viewCache().acquireComponentMutView(c8);
                @SuppressWarnings("unchecked") VJ v9 = (VJ) stageWorld.viewCache().acquireComponentMutView(c9);
                @SuppressWarnings("unchecked") VK v10 = (VK) stageWorld.viewCache().acquireComponentMutView(c10);
                @SuppressWarnings("unchecked") VL v11 = (VL) stageWorld.viewCache().acquireComponentMutView(c11);
                @SuppressWarnings("unchecked") VM v12 = (VM) stageWorld.viewCache().acquireComponentMutView(c12);
                @SuppressWarnings("unchecked") VN v13 = (VN) stageWorld.viewCache().acquireComponentMutView(c13);

                while (flecs_h.ecs_iter_next(context)) {
                    long base0 = flecs_h.ecs_field_w_size(context, s0, (byte) 0).address(); long base1 = flecs_h.ecs_field_w_size(context, s1, (byte) 1).address(); long base2 = flecs_h.ecs_field_w_size(context, s2, (byte) 2).address(); long base3 = flecs_h.ecs_field_w_size(context, s3, (byte) 3).address(); long base4 = flecs_h.ecs_field_w_size(context, s4, (byte) 4).address(); long base5 = flecs_h.ecs_field_w_size(context, s5, (byte) 5).address(); long base6 = flecs_h.ecs_field_w_size(context, s6, (byte) 6).address(); long base7 = flecs_h.ecs_field_w_size(context, s7, (byte) 7).address(); long base8 = flecs_h.ecs_field_w_size(context, s8, (byte) 8).address(); long base9 = flecs_h.ecs_field_w_size(context, s9, (byte) 9).address(); long base10 = flecs_h.ecs_field_w_size(context, s10, (byte) 10).address(); long base11 = flecs_h.ecs_field_w_size(context, s11, (byte) 11).address(); long base12 = flecs_h.ecs_field_w_size(context, s12, (byte) 12).address(); long base13 = flecs_h.ecs_field_w_size(context, s13, (byte) 13).address();

                    int count = ecs_iter_t.count(context);
                    // Without a table the callback still runs once
                    if (count == 0 && ecs_iter_t.table(context).address() == 0) {
                        count = 1;
                    }

                    boolean self0 = flecs_h.ecs_field_is_self(context, (byte) 0); boolean self1 = flecs_h.ecs_field_is_self(context, (byte) 1); boolean self2 = flecs_h.ecs_field_is_self(context, (byte) 2); boolean self3 = flecs_h.ecs_field_is_self(context, (byte) 3); boolean self4 = flecs_h.ecs_field_is_self(context, (byte) 4); boolean self5 = flecs_h.ecs_field_is_self(context, (byte) 5); boolean self6 = flecs_h.ecs_field_is_self(context, (byte) 6); boolean self7 = flecs_h.ecs_field_is_self(context, (byte) 7); boolean self8 = flecs_h.ecs_field_is_self(context, (byte) 8); boolean self9 = flecs_h.ecs_field_is_self(context, (byte) 9); boolean self10 = flecs_h.ecs_field_is_self(context, (byte) 10); boolean self11 = flecs_h.ecs_field_is_self(context, (byte) 11); boolean self12 = flecs_h.ecs_field_is_self(context, (byte) 12); boolean self13 = flecs_h.ecs_field_is_self(context, (byte) 13);

                    // A non-self view is bound once per batch to the shared base and keeps a step
                    // of 0. A self view steps by its size, e.g. size 12 gives base, base+12,
                    // base+24 for rows 0 to 2.
                    long step0 = self0 ? s0 : 0; long cur0 = base0; if (!self0) v0.setBaseAddress(base0); long step1 = self1 ? s1 : 0; long cur1 = base1; if (!self1) v1.setBaseAddress(base1); long step2 = self2 ? s2 : 0; long cur2 = base2; if (!self2) v2.setBaseAddress(base2); long step3 = self3 ? s3 : 0; long cur3 = base3; if (!self3) v3.setBaseAddress(base3); long step4 = self4 ? s4 : 0; long cur4 = base4; if (!self4) v4.setBaseAddress(base4); long step5 = self5 ? s5 : 0; long cur5 = base5; if (!self5) v5.setBaseAddress(base5); long step6 = self6 ? s6 : 0; long cur6 = base6; if (!self6) v6.setBaseAddress(base6); long step7 = self7 ? s7 : 0; long cur7 = base7; if (!self7) v7.setBaseAddress(base7); long step8 = self8 ? s8 : 0; long cur8 = base8; if (!self8) v8.setBaseAddress(base8); long step9 = self9 ? s9 : 0; long cur9 = base9; if (!self9) v9.setBaseAddress(base9); long step10 = self10 ? s10 : 0; long cur10 = base10; if (!self10) v10.setBaseAddress(base10); long step11 = self11 ? s11 : 0; long cur11 = base11; if (!self11) v11.setBaseAddress(base11); long step12 = self12 ? s12 : 0; long cur12 = base12; if (!self12) v12.setBaseAddress(base12); long step13 = self13 ? s13 : 0; long cur13 = base13; if (!self13) v13.setBaseAddress(base13);

                    for (int i = 0; i < count; i++) {
                        // Only self views are rebound per row, because shared views already point
                        // at their single value.
                        if (self0) v0.setBaseAddress(cur0); if (self1) v1.setBaseAddress(cur1); if (self2) v2.setBaseAddress(cur2); if (self3) v3.setBaseAddress(cur3); if (self4) v4.setBaseAddress(cur4); if (self5) v5.setBaseAddress(cur5); if (self6) v6.setBaseAddress(cur6); if (self7) v7.setBaseAddress(cur7); if (self8) v8.setBaseAddress(cur8); if (self9) v9.setBaseAddress(cur9); if (self10) v10.setBaseAddress(cur10); if (self11) v11.setBaseAddress(cur11); if (self12) v12.setBaseAddress(cur12); if (self13) v13.setBaseAddress(cur13);

                        callback.accept(v0, v1, v2, v3, v4, v5, v6, v7, v8, v9, v10, v11, v12, v13);
                        // Cursors advance after the call, so row i sees base + i * size.
                        cur0 += step0; cur1 += step1; cur2 += step2; cur3 += step3; cur4 += step4; cur5 += step5; cur6 += step6; cur7 += step7; cur8 += step8; cur9 += step9; cur10 += step10; cur11 += step11; cur12 += step12; cur13 += step13;
                    }
                }
            } finally {
                stageWorld.viewCache().exitIteration();
            }
        }, world.arena());

        // run must be set before build() so the system picks up this action.
        ecs_system_desc_t.run(desc, callbackStub);
        return build();
    }

}
