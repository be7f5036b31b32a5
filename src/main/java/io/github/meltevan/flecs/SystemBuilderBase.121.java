package io.github.meltevan.flecs;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;

/**
 * Base for system builders: it holds the native system descriptor that the each variants fill with
 * a run action before building.
 */
public abstract class SystemBuilderBase extends QueryTermBuilder<SystemBuilder> {
    /**
     * Native system descriptor; each sets its run action, then build creates the system from it.
     */
    protected final MemorySegment desc;

    /**
     * Builds a system that calls the callback once per matched entity with its id and 32 component
     * values. Each value is read from the field at the matching position, shared values are
     * repeated across rows, and absent fields are passed as null.
     */
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X, Y, Z, AA, AB, AC, AD, AE, AF> FlecsSystem each(Class<A> c1, Class<B> c2, Class<C> c3, Class<D> c4, Class<E> c5,
            Class<F> c6, Class<G> c7, Class<H> c8, Class<I> c9, Class<J> c10, Class<K> c11, Class<L> c12, Class<M> c13, Class<N> c14, Class<O> c15, Class<P> c16, Class<Q> c17, Class<R> c18, Class<S> c19,
            Class<T> c20, Class<U> c21, Class<V> c22, Class<W> c23, Class<X> c24, Class<Y> c25, Class<Z> c26, Class<AA> c27, Class<AB> c28, Class<AC> c29, Class<AD> c30, Class<AE> c31, Class<AF> c32,
            Component32WithEntityCallback<A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X, Y, Z, AA, AB, AC, AD, AE, AF> callback) {
        
        // Component handles are resolved once at build time rather than per iteration, so the
        // callback does no registry lookups.
        var sysC1 = world.componentRegistry().getComponent(c1);
        var sysC2 = world.componentRegistry().getComponent(c2);
        var sysC3 = world.componentRegistry().getComponent(c3);
        var sysC4 = world.componentRegistry().getComponent(c4);
        var sysC5 = world.componentRegistry().getComponent(c5);
        var sysC6 = world.componentRegistry().getComponent(c6);
        var sysC7 = world.componentRegistry().getComponent(c7);
        var sysC8 = world.componentRegistry().getComponent(c8);
        var sysC9 = world.componentRegistry().getComponent(c9);
        var sysC10 = world.componentRegistry().getComponent(c10);
        var sysC11 = world.componentRegistry().getComponent(c11);
        var sysC12 = world.componentRegistry().getComponent(c12);
        var sysC13 = world.componentRegistry().getComponent(c13);
        var sysC14 = world.componentRegistry().getComponent(c14);
        var sysC15 = world.componentRegistry().getComponent(c15);
        var sysC16 = world.componentRegistry().getComponent(c16);
        var sysC17 = world.componentRegistry().getComponent(c17);
        var sysC18 = world.componentRegistry().getComponent(c18);
        var sysC19 = world.componentRegistry().getComponent(c19);
        var sysC20 = world.componentRegistry().getComponent(c20);
        var sysC21 = world.componentRegistry().getComponent(c21);
        var sysC22 = world.componentRegistry().getComponent(c22);
        var sysC23 = world.componentRegistry().getComponent(c23);
        var sysC24 = world.componentRegistry().getComponent(c24);
        var sysC25 = world.componentRegistry().getComponent(c25);
        var sysC26 = world.componentRegistry().getComponent(c26);
        var sysC27 = world.componentRegistry().getComponent(c27);
        var sysC28 = world.componentRegistry().getComponent(c28);
        var sysC29 = world.componentRegistry().getComponent(c29);
        var sysC30 = world.componentRegistry().getComponent(c30);
        var sysC31 = world.componentRegistry().getComponent(c31);
        var sysC32 = world.componentRegistry().getComponent(c32);

        // Sizes are read once when the system is built. They serve both as the requested field
        // size and as the per-row stride when computing read offsets.
        long s0 = sysC1.size();
        long s1 = sysC2.size();
        long s2 = sysC3.size();
        long s3 = sysC4.size();
        long s4 = sysC5.size();
        long s5 = sysC6.size();
        long s6 = sysC7.size();
        long s7 = sysC8.size();
        long s8 = sysC9.size();
        long s9 = sysC10.size();
        long s10 = sysC11.size();
        long s11 = sysC12.size();
        long s12 = sysC13.size();
        long s13 = sysC14.size();
        long s14 = sysC15.size();
        long s15 = sysC16.size();
        long s16 = sysC17.size();
        long s17 = sysC18.size();
        long s18 = sysC19.size();
        long s19 = sysC20.size();
        long s20 = sysC21.size();
        long s21 = sysC22.size();
        long s22 = sysC23.size();
        long s23 = sysC24.size();
        long s24 = sysC25.size();
        long s25 = sysC26.size();
        long s26 = sysC27.size();
        long s27 = sysC28.size();
        long s28 = sysC29.size();
        long s29 = sysC30.size();
        long s30 = sysC31.size();
        long s31 = sysC32.size();

        // The upcall stub lives in the world's arena, so it stays callable as long as that arena
        // does. The lambda captures the component handles and sizes taken above, not the classes.
        MemorySegment callbackStub = ecs_run_action_t.allocate(iterSegment -> {
            // The run action drives iteration itself: each ecs_iter_next call advances to the next
            // matched batch, and fields, count and entities are only valid until the next call.
            while(flecs_h.ecs_iter_next(iterSegment)) {
                MemorySegment entities = ecs_iter_t.entities(iterSegment);

                // Field index k is read with the size and reader of the (k+1)th class argument, so
                // query field k must hold that component. Indices are bytes from 0 to 31. Passing
                // the size lets the native side use it as the element stride for this field.
                MemorySegment f0 = flecs_h.ecs_field_w_size(iterSegment, s0, (byte) 0);
                MemorySegment f1 = flecs_h.ecs_field_w_size(iterSegment, s1, (byte) 1);
                MemorySegment f2 = flecs_h.ecs_field_w_size(iterSegment, s2, (byte) 2);
                MemorySegment f3 = flecs_h.ecs_field_w_size(iterSegment, s3, (byte) 3);
                MemorySegment f4 = flecs_h.ecs_field_w_size(iterSegment, s4, (byte) 4);
                MemorySegment f5 = flecs_h.ecs_field_w_size(iterSegment, s5, (byte) 5);
                MemorySegment f6 = flecs_h.ecs_field_w_size(iterSegment, s6, (byte) 6);
                MemorySegment f7 = flecs_h.ecs_field_w_size(iterSegment, s7, (byte) 7);
                MemorySegment f8 = flecs_h.ecs_field_w_size(iterSegment, s8, (byte) 8);
                MemorySegment f9 = flecs_h.ecs_field_w_size(iterSegment, s9, (byte) 9);
                MemorySegment f10 = flecs_h.ecs_field_w_size(iterSegment, s10, (byte) 10);
                MemorySegment f11 = flecs_h.ecs_field_w_size(iterSegment, s11, (byte) 11);
                MemorySegment f12 = flecs_h.ecs_field_w_size(iterSegment, s12, (byte) 12);
                MemorySegment f13 = flecs_h.ecs_field_w_size(iterSegment, s13, (byte) 13);
                MemorySegment f14 = flecs_h.ecs_field_w_size(iterSegment, s14, (byte) 14);
                MemorySegment f15 = flecs_h.ecs_field_w_size(iterSegment, s15, (byte) 15);
                MemorySegment f16 = flecs_h.ecs_field_w_size(iterSegment, s16, (byte) 16);
                MemorySegment f17 = flecs_h.ecs_field_w_size(iterSegment, s17, (byte) 17);
                MemorySegment f18 = flecs_h.ecs_field_w_size(iterSegment, s18, (byte) 18);
                MemorySegment f19 = flecs_h.ecs_field_w_size(iterSegment, s19, (byte) 19);
                MemorySegment f20 = flecs_h.ecs_field_w_size(iterSegment, s20, (byte) 20);
                MemorySegment f21 = flecs_h.ecs_field_w_size(iterSegment, s21, (byte) 21);
                MemorySegment f22 = flecs_h.ecs_field_w_size(iterSegment, s22, (byte) 22);
                MemorySegment f23 = flecs_h.ecs_field_w_size(iterSegment, s23, (byte) 23);
                MemorySegment f24 = flecs_h.ecs_field_w_size(iterSegment, s24, (byte) 24);
                MemorySegment f25 = flecs_h.ecs_field_w_size(iterSegment, s25, (byte) 25);
                MemorySegment f26 = flecs_h.ecs_field_w_size(iterSegment, s26, (byte) 26);
                MemorySegment f27 = flecs_h.ecs_field_w_size(iterSegment, s27, (byte) 27);
                MemorySegment f28 = flecs_h.ecs_field_w_size(iterSegment, s28, (byte) 28);
                MemorySegment f29 = flecs_h.ecs_field_w_size(iterSegment, s29, (byte) 29);
                MemorySegment f30 = flecs_h.ecs_field_w_size(iterSegment, s30, (byte) 30);
                MemorySegment f31 = flecs_h.ecs_field_w_size(iterSegment, s31, (byte) 31);

                // Count is per batch. When it is zero, the row loop does not run and the batch
                // produces no callbacks.
                int count = ecs_iter_t.count(iterSegment);

                // Whether a field is owned or shared can change from one batch to the next, so the
                // flags are read again for every batch rather than once per system.
                boolean self0 = flecs_h.ecs_field_is_self(iterSegment, (byte) 0);
                boolean self1 = flecs_h.ecs_field_is_self(iterSegment, (byte) 1);
                boolean self2 = flecs_h.ecs_field_is_self(iterSegment, (byte) 2);
                boolean self3 = flecs_h.ecs_field_is_self(iterSegment, (byte) 3);
                boolean self4 = flecs_h.ecs_field_is_self(iterSegment, (byte) 4);
                boolean self5 = flecs_h.ecs_field_is_self(iterSegment, (byte) 5);
                boolean self6 = flecs_h.ecs_field_is_self(iterSegment, (byte) 6);
                boolean self7 = flecs_h.ecs_field_is_self(iterSegment, (byte) 7);
                boolean self8 = flecs_h.ecs_field_is_self(iterSegment, (byte) 8);
                boolean self9 = flecs_h.ecs_field_is_self(iterSegment, (byte) 9);
                boolean self10 = flecs_h.ecs_field_is_self(iterSegment, (byte) 10);
                boolean self11 = flecs_h.ecs_field_is_self(iterSegment, (byte) 11);
                boolean self12 = flecs_h.ecs_field_is_self(iterSegment, (byte) 12);
                boolean self13 = flecs_h.ecs_field_is_self(iterSegment, (byte) 13);
                boolean self14 = flecs_h.ecs_field_is_self(iterSegment, (byte) 14);
                boolean self15 = flecs_h.ecs_field_is_self(iterSegment, (byte) 15);
                boolean self16 = flecs_h.ecs_field_is_self(iterSegment, (byte) 16);
                boolean self17 = flecs_h.ecs_field_is_self(iterSegment, (byte) 17);
                boolean self18 = flecs_h.ecs_field_is_self(iterSegment, (byte) 18);
                boolean self19 = flecs_h.ecs_field_is_self(iterSegment, (byte) 19);
                boolean self20 = flecs_h.ecs_field_is_self(iterSegment, (byte) 20);
                boolean self21 = flecs_h.ecs_field_is_self(iterSegment, (byte) 21);
                boolean self22 = flecs_h.ecs_field_is_self(iterSegment, (byte) 22);
                boolean self23 = flecs_h.ecs_field_is_self(iterSegment, (byte) 23);
                boolean self24 = flecs_h.ecs_field_is_self(iterSegment, (byte) 24);
                boolean self25 = flecs_h.ecs_field_is_self(iterSegment, (byte) 25);
                boolean self26 = flecs_h.ecs_field_is_self(iterSegment, (byte) 26);
                boolean self27 = flecs_h.ecs_field_is_self(iterSegment, (byte) 27);
                boolean self28 = flecs_h.ecs_field_is_self(iterSegment, (byte) 28);
                boolean self29 = flecs_h.ecs_field_is_self(iterSegment, (byte) 29);
                boolean self30 = flecs_h.ecs_field_is_self(iterSegment, (byte) 30);
                boolean self31 = flecs_h.ecs_field_is_self(iterSegment, (byte) 31);

                for (int i = 0; i < count; i++) {
                    // Entity ids are 64-bit values laid out contiguously, one per row, in the same
                    // order as the field rows.
                    long id = entities.getAtIndex(ValueLayout.JAVA_LONG, i);
                    // A zero field address means this batch has no data for the term, so the
                    // callback gets null for it. Otherwise the byte offset is row times size when
                    // the field is owned by the entity (self), or 0 when it is not, so every row
                    // then reads the same single value. For example, with an 8-byte component at
                    // row 3, self gives offset 24 and non-self gives offset 0.
                    A v1 = f0.address() == 0L ? null : sysC1.read(f0, (self0 ? i : 0) * s0);
                    B v2 = f1.address() == 0L ? null : sysC2.read(f1, (self1 ? i : 0) * s1);
                    C v3 = f2.address() == 0L ? null : sysC3.read(f2, (self2 ? i : 0) * s2);
                    D v4 = f3.address() == 0L ? null : sysC4.read(f3, (self3 ? i : 0) * s3);
                    E v5 = f4.address() == 0L ? null : sysC5.read(f4, (self4 ? i : 0) * s4);
                    F v6 = f5.address() == 0L ? null : sysC6.read(f5, (self5 ? i : 0) * s5);
                    G v7 = f6.address() == 0L ? null : sysC7.read(f6, (self6 ? i : 0) * s6);
                    H v8 = f7.address() == 0L ? null : sysC8.read(f7, (self7 ? i : 0) * s7);
                    I v9 = f8.address() == 0L ? null : sysC9.read(f8, (self8 ? i : 0) * s8);
                    J v10 = f9.address() == 0L ? null : sysC10.read(f9, (self9 ? i : 0) * s9);
                    K v11 = f10.address() == 0L ? null : sysC11.read(f10, (self10 ? i : 0) * s10);
                    L v12 = f11.address() == 0L ? null : sysC12.read(f11, (self11 ? i : 0) * s11);
                    M v13 = f12.address() == 0L ? null : sysC13.read(f12, (self12 ? i : 0) * s12);
                    N v14 = f13.address() == 0L ? null : sysC14.read(f13, (self13 ? i : 0) * s13);
                    O v15 = f14.address() == 0L ? null : sysC15.read(f14, (self14 ? i : 0) * s14);
                    P v16 = f15.address() == 0L ? null : sysC16.read(f15, (self15 ? i : 0) * s15);
                    Q v17 = f16.address() == 0L ? null : sysC17.read(f16, (self16 ? i : 0) * s16);
                    R v18 = f17.address() == 0L ? null : sysC18.read(f17, (self17 ? i : 0) * s17);
                    S v19 = f18.address() == 0L ? null : sysC19.read(f18, (self18 ? i : 0) * s18);
                    T v20 = f19.address() == 0L ? null : sysC20.read(f19, (self19 ? i : 0) * s19);
                    U v21 = f20.address() == 0L ? null : sysC21.read(f20, (self20 ? i : 0) * s20);
                    V v22 = f21.address() == 0L ? null : sysC22.read(f21, (self21 ? i : 0) * s21);
                    W v23 = f22.address() == 0L ? null : sysC23.read(f22, (self22 ? i : 0) * s22);
                    X v24 = f23.address() == 0L ? null : sysC24.read(f23, (self23 ? i : 0) * s23);
                    Y v25 = f24.address() == 0L ? null : sysC25.read(f24, (self24 ? i : 0) * s24);
                    Z v26 = f25.address() == 0L ? null : sysC26.read(f25, (self25 ? i : 0) * s25);
                    AA v27 = f26.address() == 0L ? null : sysC27.read(f26, (self26 ? i : 0) * s26);
                    AB v28 = f27.address() == 0L ? null : sysC28.read(f27, (self27 ? i : 0) * s27);
                    AC v29 = f28.address() == 0L ? null : sysC29.read(f28, (self28 ? i : 0) * s28);
                    AD v30 = f29.address() == 0L ? null : sysC30.read(f29, (self29 ? i : 0) * s29);
                    AE v31 = f30.address() == 0L ? null : sysC31.read(f30, (self30 ? i : 0) * s30);
                    AF v32 = f31.address() == 0L ? null : sysC32.read(f31, (self31 ? i : 0) * s31);

                    // Called once per matched entity, in row order within each batch. Any argument
                    // may be null where the field had no data in that batch.
                    callback.accept(id, v1, v2, v3, v4, v5, v6, v7, v8, v9, v10,
                            v11, v12, v13, v14, v15, v16, v17, v18, v19, v20,
                            v21, v22, v23, v24, v25, v26, v27, v28, v29, v30,
                            v31, v32);
                }
            }
        }, world.arena());

        // The run action must be stored in the descriptor before build, because build uses this
        // descriptor to create the system.
        ecs_system_desc_t.run(desc, callbackStub);
        return this.build();
    }
}
