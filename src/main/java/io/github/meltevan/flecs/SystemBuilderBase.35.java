package io.github.meltevan.flecs;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;

/**
 * Base for system builders: fills the native system descriptor in desc and turns typed callbacks
 * into a run action that walks the query results.
 */
public abstract class SystemBuilderBase extends QueryTermBuilder<SystemBuilder> {
    /**
     * Native ecs_system_desc_t that build() reads; every setter on this builder must run before
     * build().
     */
    protected final MemorySegment desc;

    /**
     * Registers a system whose callback gets one value per term for each matched entity. The
     * seventeen classes must be in the same order as the query terms, because field index n is
     * read with the n-th class.
     */
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q> FlecsSystem each(Class<A> aClass, Class<B> bClass, Class<C> cClass, Class<D> dClass, Class<E> eClass, Class<F> fClass, Class<G> gClass, Class<H> hClass, Class<I> iClass, Class<J> jClass, Class<K> kClass, Class<L> lClass, Class<M> mClass, Class<N> nClass, Class<O> oClass, Class<P> pClass, Class<Q> qClass, Component17Callback<A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q> callback) {
        // Components are resolved once here, not inside the upcall, so the per-table loop does no
        // registry lookups.
        Component<A> component1 = this.world.componentRegistry().getComponent(aClass);
        Component<B> component2 = this.world.componentRegistry().getComponent(bClass);
        Component<C> component3 = this.world.componentRegistry().getComponent(cClass);
        Component<D> component4 = this.world.componentRegistry().getComponent(dClass);
        Component<E> component5 = this.world.componentRegistry().getComponent(eClass);
        Component<F> component6 = this.world.componentRegistry().getComponent(fClass);
        Component<G> component7 = this.world.componentRegistry().getComponent(gClass);
        Component<H> component8 = this.world.componentRegistry().getComponent(hClass);
        Component<I> component9 = this.world.componentRegistry().getComponent(iClass);
        Component<J> component10 = this.world.componentRegistry().getComponent(jClass);
        Component<K> component11 = this.world.componentRegistry().getComponent(kClass);
        Component<L> component12 = this.world.componentRegistry().getComponent(lClass);
        Component<M> component13 = this.world.componentRegistry().getComponent(mClass);
        Component<N> component14 = this.world.componentRegistry().getComponent(nClass);
        Component<O> component15 = this.world.componentRegistry().getComponent(oClass);
        Component<P> component16 = this.world.componentRegistry().getComponent(pClass);
        Component<Q> component17 = this.world.componentRegistry().getComponent(qClass);

        // The size serves as the expected field size for ecs_field_w_size and as the stride
        // between rows. For a 12-byte component, row 3 starts at byte 36.
        long c1Size = component1.size();
        long c2Size = component2.size();
        long c3Size = component3.size();
        long c4Size = component4.size();
        long c5Size = component5.size();
        long c6Size = component6.size();
        long c7Size = component7.size();
        long c8Size = component8.size();
        long c9Size = component9.size();
        long c10Size = component10.size();
        long c11Size = component11.size();
        long c12Size = component12.size();
        long c13Size = component13.size();
        long c14Size = component14.size();
        long c15Size = component15.size();
        long c16Size = component16.size();
        long c17Size = component17.size();

        // The upcall stub lives in the world arena, so it stays callable only while that arena is
        // open.
        MemorySegment runnerStub = ecs_run_action_t.allocate(iterAddr -> {
            // A run action has to drive the iterator itself. Each ecs_iter_next call moves to the
            // next matched table, and false ends the run.
            while (flecs_h.ecs_iter_next(iterAddr)) {
                // Field indexes 0 to 16 follow term order, and the byte cast limits them to that
                // range.
                MemorySegment c1Ptr = flecs_h.ecs_field_w_size(iterAddr, c1Size, (byte) 0);
                MemorySegment c2Ptr = flecs_h.ecs_field_w_size(iterAddr, c2Size, (byte) 1);
                MemorySegment c3Ptr = flecs_h.ecs_field_w_size(iterAddr, c3Size, (byte) 2);
                MemorySegment c4Ptr = flecs_h.ecs_field_w_size(iterAddr, c4Size, (byte) 3);
                MemorySegment c5Ptr = flecs_h.ecs_field_w_size(iterAddr, c5Size, (byte) 4);
                MemorySegment c6Ptr = flecs_h.ecs_field_w_size(iterAddr, c6Size, (byte) 5);
                MemorySegment c7Ptr = flecs_h.ecs_field_w_size(iterAddr, c7Size, (byte) 6);
                MemorySegment c8Ptr = flecs_h.ecs_field_w_size(iterAddr, c8Size, (byte) 7);
                MemorySegment c9Ptr = flecs_h.ecs_field_w_size(iterAddr, c9Size, (byte) 8);
                MemorySegment c10Ptr = flecs_h.ecs_field_w_size(iterAddr, c10Size, (byte) 9);
                MemorySegment c11Ptr = flecs_h.ecs_field_w_size(iterAddr, c11Size, (byte) 10);
                MemorySegment c12Ptr = flecs_h.ecs_field_w_size(iterAddr, c12Size, (byte) 11);
                MemorySegment c13Ptr = flecs_h.ecs_field_w_size(iterAddr, c13Size, (byte) 12);
                MemorySegment c14Ptr = flecs_h.ecs_field_w_size(iterAddr, c14Size, (byte) 13);
                MemorySegment c15Ptr = flecs_h.ecs_field_w_size(iterAddr, c15Size, (byte) 14);
                MemorySegment c16Ptr = flecs_h.ecs_field_w_size(iterAddr, c16Size, (byte) 15);
                MemorySegment c17Ptr = flecs_h.ecs_field_w_size(iterAddr, c17Size, (byte) 16);
                int count = ecs_iter_t.count(iterAddr);
                // An iteration with no table and no entities still gets one callback call, so
                // systems that match no entities run once per tick instead of never.
                if (count == 0 && ecs_iter_t.table(iterAddr).address() == 0L) {
                    count = 1;
                }
                // A field that is not self is shared by the whole table, so there is one value at
                // offset 0 instead of one per row.
                boolean c1IsSelf = flecs_h.ecs_field_is_self(iterAddr, (byte) 0);
                boolean c2IsSelf = flecs_h.ecs_field_is_self(iterAddr, (byte) 1);
                boolean c3IsSelf = flecs_h.ecs_field_is_self(iterAddr, (byte) 2);
                boolean c4IsSelf = flecs_h.ecs_field_is_self(iterAddr, (byte) 3);
                boolean c5IsSelf = flecs_h.ecs_field_is_self(iterAddr, (byte) 4);
                boolean c6IsSelf = flecs_h.ecs_field_is_self(iterAddr, (byte) 5);
                boolean c7IsSelf = flecs_h.ecs_field_is_self(iterAddr, (byte) 6);
                boolean c8IsSelf = flecs_h.ecs_field_is_self(iterAddr, (byte) 7);
                boolean c9IsSelf = flecs_h.ecs_field_is_self(iterAddr, (byte) 8);
                boolean c10IsSelf = flecs_h.ecs_field_is_self(iterAddr, (byte) 9);
                boolean c11IsSelf = flecs_h.ecs_field_is_self(iterAddr, (byte) 10);
                boolean c12IsSelf = flecs_h.ecs_field_is_self(iterAddr, (byte) 11);
                boolean c13IsSelf = flecs_h.ecs_field_is_self(iterAddr, (byte) 12);
                boolean c14IsSelf = flecs_h.ecs_field_is_self(iterAddr, (byte) 13);
                boolean c15IsSelf = flecs_h.ecs_field_is_self(iterAddr, (byte) 14);
                boolean c16IsSelf = flecs_h.ecs_field_is_self(iterAddr, (byte) 15);
                boolean c17IsSelf = flecs_h.ecs_field_is_self(iterAddr, (byte) 16);
                // i runs over rows of the current table. Offsets are computed in long because the
                // size is long, so the multiplication does not overflow int.
                for (int i = 0; i < count; i++) {
                    // A zero address means the field has no data in this table, and the callback
                    // gets null for that argument. Every argument can be null this way.
                    A v1 = c1Ptr.address() == 0L ? null :
                            component1.read(c1Ptr, (c1IsSelf ? i : 0) * c1Size);
                    B v2 = c2Ptr.address() == 0L ? null :
                            component2.read(c2Ptr, (c2IsSelf ? i : 0) * c2Size);
                    C v3 = c3Ptr.address() == 0L ? null :
                            component3.read(c3Ptr, (c3IsSelf ? i : 0) * c3Size);
                    D v4 = c4Ptr.address() == 0L ? null :
                            component4.read(c4Ptr, (c4IsSelf ? i : 0) * c4Size);
                    E v5 = c5Ptr.address() == 0L ? null :
                            component5.read(c5Ptr, (c5IsSelf ? i : 0) * c5Size);
                    F v6 = c6Ptr.address() == 0L ? null :
                            component6.read(c6Ptr, (c6IsSelf ? i : 0) * c6Size);
                    G v7 = c7Ptr.address() == 0L ? null :
                            component7.read(c7Ptr, (c7IsSelf ? i : 0) * c7Size);
                    H v8 = c8Ptr.address() == 0L ? null :
                            component8.read(c8Ptr, (c8IsSelf ? i : 0) * c8Size);
                    I v9 = c9Ptr.address() == 0L ? null :
                            component9.read(c9Ptr, (c9IsSelf ? i : 0) * c9Size);
                    J v10 = c10Ptr.address() == 0L ? null :
                            component10.read(c10Ptr, (c10IsSelf ? i : 0) * c10Size);
                    K v11 = c11Ptr.address() == 0L ? null :
                            component11.read(c11Ptr, (c11IsSelf ? i : 0) * c11Size);
                    L v12 = c12Ptr.address() == 0L ? null :
                            component12.read(c12Ptr, (c12IsSelf ? i : 0) * c12Size);
                    M v13 = c13Ptr.address() == 0L ? null :
                            component13.read(c13Ptr, (c13IsSelf ? i : 0) * c13Size);
                    N v14 = c14Ptr.address() == 0L ? null :
                            component14.read(c14Ptr, (c14IsSelf ? i : 0) * c14Size);
                    O v15 = c15Ptr.address() == 0L ? null :
                            component15.read(c15Ptr, (c15IsSelf ? i : 0) * c15Size);
                    P v16 = c16Ptr.address() == 0L ? null :
                            component16.read(c16Ptr, (c16IsSelf ? i : 0) * c16Size);
                    Q v17 = c17Ptr.address() == 0L ? null :
                            component17.read(c17Ptr, (c17IsSelf ? i : 0) * c17Size);
                    // Arguments follow class order. The callback runs once per row, and the
                    // component values are read from native memory.
                    callback.accept(v1, v2, v3, v4, v5, v6, v7, v8, v9, v10, v11, v12, v13, v14, v15, v16, v17);
                }
            }
        }, this.world.arena());
        // The run action has to be set on the descriptor before build() creates the system, or the
        // stub is never used.
        ecs_system_desc_t.run(this.desc, runnerStub);
        // Runs build() on the descriptor that now holds the run action.
        return this.build();
    }

    /**
     * Same as the other 17-term each, except the callback also gets the entity id of each row.
     * Class order has to match term order.
     */
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q> FlecsSystem each(Class<A> aClass, Class<B> bClass, Class<C> cClass, Class<D> dClass, Class<E> eClass, Class<F> fClass, Class<G> gClass, Class<H> hClass, Class<I> iClass, Class<J> jClass, Class<K> kClass, Class<L> lClass, Class<M> mClass, Class<N> nClass, Class<O> oClass, Class<P> pClass, Class<Q> qClass, Component17WithEntityCallback<A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q> callback) {
        // Resolved once outside the upcall, as in the other variant.
        Component<A> component1 = this.world.componentRegistry().getComponent(aClass);
        Component<B> component2 = this.world.componentRegistry().getComponent(bClass);
        Component<C> component3 = this.world.componentRegistry().getComponent(cClass);
        Component<D> component4 = this.world.componentRegistry().getComponent(dClass);
        Component<E> component5 = this.world.componentRegistry().getComponent(eClass);
        Component<F> component6 = this.world.componentRegistry().getComponent(fClass);
        Component<G> component7 = this.world.componentRegistry().getComponent(gClass);
        Component<H> component8 = this.world.componentRegistry().getComponent(hClass);
        Component<I> component9 = this.world.componentRegistry().getComponent(iClass);
        Component<J> component10 = this.world.componentRegistry().getComponent(jClass);
        Component<K> component11 = this.world.componentRegistry().getComponent(kClass);
        Component<L> component12 = this.world.componentRegistry().getComponent(lClass);
        Component<M> component13 = this.world.componentRegistry().getComponent(mClass);
        Component<N> component14 = this.world.componentRegistry().getComponent(nClass);
        Component<O> component15 = this.world.componentRegistry().getComponent(oClass);
        Component<P> component16 = this.world.componentRegistry().getComponent(pClass);
        Component<Q> component17 = this.world.componentRegistry().getComponent(qClass);

        // Size is both the expected field size and the row stride.
        long c1Size = component1.size();
        long c2Size = component2.size();
        long c3Size = component3.size();
        long c4Size = component4.size();
        long c5Size = component5.size();
        long c6Size = component6.size();
        long c7Size = component7.size();
        long c8Size = component8.size();
        long c9Size = component9.size();
        long c10Size = component10.size();
        long c11Size = component11.size();
        long c12Size = component12.size();
        long c13Size = component13.size();
        long c14Size = component14.size();
        long c15Size = component15.size();
        long c16Size = component16.size();
        long c17Size = component17.size();

        // Stub allocated in the world arena, valid only while that arena is open.
        MemorySegment runnerStub = ecs_run_action_t.allocate(iterAddr -> {
            // Advances table by table until the iterator reports no more results.
            while (flecs_h.ecs_iter_next(iterAddr)) {
                // Entity ids for the current table, one per row. They are indexed with the same i
                // as the component fields.
                MemorySegment entities = ecs_iter_t.entities(iterAddr);
                MemorySegment c1Ptr = flecs_h.ecs_field_w_size(iterAddr, c1Size, (byte) 0);
                MemorySegment c2Ptr = flecs_h.ecs_field_w_size(iterAddr, c2Size, (byte) 1);
                MemorySegment c3Ptr = flecs_h.ecs_field_w_size(iterAddr, c3Size, (byte) 2);
                MemorySegment c4Ptr = flecs_h.ecs_field_w_size(iterAddr, c4Size, (byte) 3);
                MemorySegment c5Ptr = flecs_h.ecs_field_w_size(iterAddr, c5Size, (byte) 4);
                MemorySegment c6Ptr = flecs_h.ecs_field_w_size(iterAddr, c6Size, (byte) 5);
                MemorySegment c7Ptr = flecs_h.ecs_field_w_size(iterAddr, c7Size, (byte) 6);
                MemorySegment c8Ptr = flecs_h.ecs_field_w_size(iterAddr, c8Size, (byte) 7);
                MemorySegment c9Ptr = flecs_h.ecs_field_w_size(iterAddr, c9Size, (byte) 8);
                MemorySegment c10Ptr = flecs_h.ecs_field_w_size(iterAddr, c10Size, (byte) 9);
                MemorySegment c11Ptr = flecs_h.ecs_field_w_size(iterAddr, c11Size, (byte) 10);
                MemorySegment c12Ptr = flecs_h.ecs_field_w_size(iterAddr, c12Size, (byte) 11);
                MemorySegment c13Ptr = flecs_h.ecs_field_w_size(iterAddr, c13Size, (byte) 12);
                MemorySegment c14Ptr = flecs_h.ecs_field_w_size(iterAddr, c14Size, (byte) 13);
                MemorySegment c15Ptr = flecs_h.ecs_field_w_size(iterAddr, c15Size, (byte) 14);
                MemorySegment c16Ptr = flecs_h.ecs_field_w_size(iterAddr, c16Size, (byte) 15);
                MemorySegment c17Ptr = flecs_h.ecs_field_w_size(iterAddr, c17Size, (byte) 16);
                // count is used as is, with no bump to 1. An iteration without entities never
                // reaches the callback, and entities is never indexed past count.
                int count = ecs_iter_t.count(iterAddr);
                // A field that is not self holds a single shared value read at offset 0 for every
                // row.
                boolean c1IsSelf = flecs_h.ecs_field_is_self(iterAddr, (byte) 0);
                boolean c2IsSelf = flecs_h.ecs_field_is_self(iterAddr, (byte) 1);
                boolean c3IsSelf = flecs_h.ecs_field_is_self(iterAddr, (byte) 2);
                boolean c4IsSelf = flecs_h.ecs_field_is_self(iterAddr, (byte) 3);
                boolean c5IsSelf = flecs_h.ecs_field_is_self(iterAddr, (byte) 4);
                boolean c6IsSelf = flecs_h.ecs_field_is_self(iterAddr, (byte) 5);
                boolean c7IsSelf = flecs_h.ecs_field_is_self(iterAddr, (byte) 6);
                boolean c8IsSelf = flecs_h.ecs_field_is_self(iterAddr, (byte) 7);
                boolean c9IsSelf = flecs_h.ecs_field_is_self(iterAddr, (byte) 8);
                boolean c10IsSelf = flecs_h.ecs_field_is_self(iterAddr, (byte) 9);
                boolean c11IsSelf = flecs_h.ecs_field_is_self(iterAddr, (byte) 10);
                boolean c12IsSelf = flecs_h.ecs_field_is_self(iterAddr, (byte) 11);
                boolean c13IsSelf = flecs_h.ecs_field_is_self(iterAddr, (byte) 12);
                boolean c14IsSelf = flecs_h.ecs_field_is_self(iterAddr, (byte) 13);
                boolean c15IsSelf = flecs_h.ecs_field_is_self(iterAddr, (byte) 14);
                boolean c16IsSelf = flecs_h.ecs_field_is_self(iterAddr, (byte) 15);
                boolean c17IsSelf = flecs_h.ecs_field_is_self(iterAddr, (byte) 16);
                // Rows 0 to count - 1 of the current table. Row offsets are long products of i and
                // size.
                for (int i = 0; i < count; i++) {
                    // Each id is a 64-bit value, read at byte i * 8 of the entity array.
                    long eId = entities.getAtIndex(ValueLayout.JAVA_LONG, i);
                    // A zero field address gives null for that argument. Otherwise row i is at i *
                    // size for self fields, or 0 for shared ones. With size 4 and i = 2, that is
                    // 8.
                    A v1 = c1Ptr.address() == 0L ? null :
                            component1.read(c1Ptr, (c1IsSelf ? i : 0) * c1Size);
                    B v2 = c2Ptr.address() == 0L ? null :
                            component2.read(c2Ptr, (c2IsSelf ? i : 0) * c2Size);
                    C v3 = c3Ptr.address() == 0L ? null :
                            component3.read(c3Ptr, (c3IsSelf ? i : 0) * c3Size);
                    D v4 = c4Ptr.address() == 0L ? null :
                            component4.read(c4Ptr, (c4IsSelf ? i : 0) * c4Size);
                    E v5 = c5Ptr.address() == 0L ? null :
                            component5.read(c5Ptr, (c5IsSelf ? i : 0) * c5Size);
                    F v6 = c6Ptr.address() == 0L ? null :
                            component6.read(c6Ptr, (c6IsSelf ? i : 0) * c6Size);
                    G v7 = c7Ptr.address() == 0L ? null :
                            component7.read(c7Ptr, (c7IsSelf ? i : 0) * c7Size);
                    H v8 = c8Ptr.address() == 0L ? null :
                            component8.read(c8Ptr, (c8IsSelf ? i : 0) * c8Size);
                    I v9 = c9Ptr.address() == 0L ? null :
                            component9.read(c9Ptr, (c9IsSelf ? i : 0) * c9Size);
                    J v10 = c10Ptr.address() == 0L ? null :
                            component10.read(c10Ptr, (c10IsSelf ? i : 0) * c10Size);
                    K v11 = c11Ptr.address() == 0L ? null :
                            component11.read(c11Ptr, (c11IsSelf ? i : 0) * c11Size);
                    L v12 = c12Ptr.address() == 0L ? null :
                            component12.read(c12Ptr, (c12IsSelf ? i : 0) * c12Size);
                    M v13 = c13Ptr.address() == 0L ? null :
                            component13.read(c13Ptr, (c13IsSelf ? i : 0) * c13Size);
                    N v14 = c14Ptr.address() == 0L ? null :
                            component14.read(c14Ptr, (c14IsSelf ? i : 0) * c14Size);
                    O v15 = c15Ptr.address() == 0L ? null :
                            component15.read(c15Ptr, (c15IsSelf ? i : 0) * c15Size);
                    P v16 = c16Ptr.address() == 0L ? null :
                            component16.read(c16Ptr, (c16IsSelf ? i : 0) * c16Size);
                    Q v17 = c17Ptr.address() == 0L ? null :
                            component17.read(c17Ptr, (c17IsSelf ? i : 0) * c17Size);
                    // The entity id comes first, followed by the values in class order.
                    callback.accept(eId, v1, v2, v3, v4, v5, v6, v7, v8, v9, v10, v11, v12, v13, v14, v15, v16, v17);
                }
            }
        }, this.world.arena());
        // The run action has to be set before build() so the created system uses this stub.
        ecs_system_desc_t.run(this.desc, runnerStub);
        return this.build();
    }
}
