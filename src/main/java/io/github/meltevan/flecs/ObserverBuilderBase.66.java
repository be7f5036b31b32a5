package io.github.meltevan.flecs;

import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;

/**
 * Base for observer builders. Each each() overload installs a native iteration callback into desc
 * and then builds the observer, so the callback must be set before build() runs.
 */
public abstract class ObserverBuilderBase extends QueryTermBuilder<ObserverBuilder> {

    /**
     * Native observer descriptor. each() writes the callback pointer into it, and build() reads
     * it.
     */
    protected final MemorySegment desc;

    // Registers a 23-component observer callback that reads each component for every
    // matched entity (null when the field is absent), then builds the observer.
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W> Observer each(
            Class<A> type1,
            Class<B> type2,
            Class<C> type3,
            Class<D> type4,
            Class<E> type5,
            Class<F> type6,
            Class<G> type7,
            Class<H> type8,
            Class<I> type9,
            Class<J> type10,
            Class<K> type11,
            Class<L> type12,
            Class<M> type13,
            Class<N> type14,
            Class<O> type15,
            Class<P> type16,
            Class<Q> type17,
            Class<R> type18,
            Class<S> type19,
            Class<T> type20,
            Class<U> type21,
            Class<V> type22,
            Class<W> type23,
            Component23WithEntityCallback<A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W> callback
    ) {
        // Components are resolved once, when the observer is built, not on every event. The order
        // of the types fixes which query field each value is read from.
        Component<A> component1 = this.world.componentRegistry().getComponent(type1);
        Component<B> component2 = this.world.componentRegistry().getComponent(type2);
        Component<C> component3 = this.world.componentRegistry().getComponent(type3);
        Component<D> component4 = this.world.componentRegistry().getComponent(type4);
        Component<E> component5 = this.world.componentRegistry().getComponent(type5);
        Component<F> component6 = this.world.componentRegistry().getComponent(type6);
        Component<G> component7 = this.world.componentRegistry().getComponent(type7);
        Component<H> component8 = this.world.componentRegistry().getComponent(type8);
        Component<I> component9 = this.world.componentRegistry().getComponent(type9);
        Component<J> component10 = this.world.componentRegistry().getComponent(type10);
        Component<K> component11 = this.world.componentRegistry().getComponent(type11);
        Component<L> component12 = this.world.componentRegistry().getComponent(type12);
        Component<M> component13 = this.world.componentRegistry().getComponent(type13);
        Component<N> component14 = this.world.componentRegistry().getComponent(type14);
        Component<O> component15 = this.world.componentRegistry().getComponent(type15);
        Component<P> component16 = this.world.componentRegistry().getComponent(type16);
        Component<Q> component17 = this.world.componentRegistry().getComponent(type17);
        Component<R> component18 = this.world.componentRegistry().getComponent(type18);
        Component<S> component19 = this.world.componentRegistry().getComponent(type19);
        Component<T> component20 = this.world.componentRegistry().getComponent(type20);
        Component<U> component21 = this.world.componentRegistry().getComponent(type21);
        Component<V> component22 = this.world.componentRegistry().getComponent(type22);
        Component<W> component23 = this.world.componentRegistry().getComponent(type23);

        // Sizes are read here, outside the lambda, so the native callback captures plain longs.
        // This avoids calling back into the component on every batch.
        long size1 = component1.size();
        long size2 = component2.size();
        long size3 = component3.size();
        long size4 = component4.size();
        long size5 = component5.size();
        long size6 = component6.size();
        long size7 = component7.size();
        long size8 = component8.size();
        long size9 = component9.size();
        long size10 = component10.size();
        long size11 = component11.size();
        long size12 = component12.size();
        long size13 = component13.size();
        long size14 = component14.size();
        long size15 = component15.size();
        long size16 = component16.size();
        long size17 = component17.size();
        long size18 = component18.size();
        long size19 = component19.size();
        long size20 = component20.size();
        long size21 = component21.size();
        long size22 = component22.size();
        long size23 = component23.size();

        // The upcall stub is allocated in the world arena, so it stays valid only while that arena
        // is open. If the arena is closed while the observer can still fire, the native side is
        // left calling freed code.
        MemorySegment callbackSegment = ecs_iter_action_t.allocate(
                iterSeg -> {
                    MemorySegment entities = ecs_iter_t.entities(iterSeg);

                    // Field index n-1 must match the n-th term of the query, in the same order as
                    // type1..type23. The byte index limits a query to 256 fields. The size passed
                    // must equal the registered component size.
                    MemorySegment field1 = flecs_h.ecs_field_w_size(iterSeg, size1, (byte) 0);
                    MemorySegment field2 = flecs_h.ecs_field_w_size(iterSeg, size2, (byte) 1);
                    MemorySegment field3 = flecs_h.ecs_field_w_size(iterSeg, size3, (byte) 2);
                    MemorySegment field4 = flecs_h.ecs_field_w_size(iterSeg, size4, (byte) 3);
                    MemorySegment field5 = flecs_h.ecs_field_w_size(iterSeg, size5, (byte) 4);
                    MemorySegment field6 = flecs_h.ecs_field_w_size(iterSeg, size6, (byte) 5);
                    MemorySegment field7 = flecs_h.ecs_field_w_size(iterSeg, size7, (byte) 6);
                    MemorySegment field8 = flecs_h.ecs_field_w_size(iterSeg, size8, (byte) 7);
                    MemorySegment field9 = flecs_h.ecs_field_w_size(iterSeg, size9, (byte) 8);
                    MemorySegment field10 = flecs_h.ecs_field_w_size(iterSeg, size10, (byte) 9);
                    MemorySegment field11 = flecs_h.ecs_field_w_size(iterSeg, size11, (byte) 10);
                    MemorySegment field12 = flecs_h.ecs_field_w_size(iterSeg, size12, (byte) 11);
                    MemorySegment field13 = flecs_h.ecs_field_w_size(iterSeg, size13, (byte) 12);
                    MemorySegment field14 = flecs_h.ecs_field_w_size(iterSeg, size14, (byte) 13);
                    MemorySegment field15 = flecs_h.ecs_field_w_size(iterSeg, size15, (byte) 14);
                    MemorySegment field16 = flecs_h.ecs_field_w_size(iterSeg, size16, (byte) 15);
                    MemorySegment field17 = flecs_h.ecs_field_w_size(iterSeg, size17, (byte) 16);
                    MemorySegment field18 = flecs_h.ecs_field_w_size(iterSeg, size18, (byte) 17);
                    MemorySegment field19 = flecs_h.ecs_field_w_size(iterSeg, size19, (byte) 18);
                    MemorySegment field20 = flecs_h.ecs_field_w_size(iterSeg, size20, (byte) 19);
                    MemorySegment field21 = flecs_h.ecs_field_w_size(iterSeg, size21, (byte) 20);
                    MemorySegment field22 = flecs_h.ecs_field_w_size(iterSeg, size22, (byte) 21);
                    MemorySegment field23 = flecs_h.ecs_field_w_size(iterSeg, size23, (byte) 22);

                    // A batch may hold zero entities, in which case the callback is never called.
                    int count = ecs_iter_t.count(iterSeg);

                    // Self-ness is looked up once per batch, not once per entity, because it
                    // applies to the whole field for this iterator.
                    boolean self1 = flecs_h.ecs_field_is_self(iterSeg, (byte) 0);
                    boolean self2 = flecs_h.ecs_field_is_self(iterSeg, (byte) 1);
                    boolean self3 = flecs_h.ecs_field_is_self(iterSeg, (byte) 2);
                    boolean self4 = flecs_h.ecs_field_is_self(iterSeg, (byte) 3);
                    boolean self5 = flecs_h.ecs_field_is_self(iterSeg, (byte) 4);
                    boolean self6 = flecs_h.ecs_field_is_self(iterSeg, (byte) 5);
                    boolean self7 = flecs_h.ecs_field_is_self(iterSeg, (byte) 6);
                    boolean self8 = flecs_h.ecs_field_is_self(iterSeg, (byte) 7);
                    boolean self9 = flecs_h.ecs_field_is_self(iterSeg, (byte) 8);
                    boolean self10 = flecs_h.ecs_field_is_self(iterSeg, (byte) 9);
                    boolean self11 = flecs_h.ecs_field_is_self(iterSeg, (byte) 10);
                    boolean self12 = flecs_h.ecs_field_is_self(iterSeg, (byte) 11);
                    boolean self13 = flecs_h.ecs_field_is_self(iterSeg, (byte) 12);
                    boolean self14 = flecs_h.ecs_field_is_self(iterSeg, (byte) 13);
                    boolean self15 = flecs_h.ecs_field_is_self(iterSeg, (byte) 14);
                    boolean self16 = flecs_h.ecs_field_is_self(iterSeg, (byte) 15);
                    boolean self17 = flecs_h.ecs_field_is_self(iterSeg, (byte) 16);
                    boolean self18 = flecs_h.ecs_field_is_self(iterSeg, (byte) 17);
                    boolean self19 = flecs_h.ecs_field_is_self(iterSeg, (byte) 18);
                    boolean self20 = flecs_h.ecs_field_is_self(iterSeg, (byte) 19);
                    boolean self21 = flecs_h.ecs_field_is_self(iterSeg, (byte) 20);
                    boolean self22 = flecs_h.ecs_field_is_self(iterSeg, (byte) 21);
                    boolean self23 = flecs_h.ecs_field_is_self(iterSeg, (byte) 22);

                    // The callback runs once for each entity in the batch, in storage order.
                    for (int i = 0; i < count; i++) {
                        // Entity ids are 64-bit and stored contiguously, so entity i sits at byte
                        // offset i * 8.
                        long entity = entities.getAtIndex(ValueLayout.JAVA_LONG, i);

                        // A zero address means the field has no data for this batch, and the
                        // callback receives null. A non-self field holds one value shared by every
                        // entity, so it is always read at offset 0. For example, with size 8 and i
                        // = 3, a self field is read at byte 24 and a shared field at byte 0. The
                        // int index is widened to long before multiplying, so large offsets do not
                        // wrap.
                        A component1_value = (field1.address() == 0) ? null : component1.read(field1, (self1 ? i : 0) * size1);
                        B component2_value = (field2.address() == 0) ? null : component2.read(field2, (self2 ? i : 0) * size2);
                        C component3_value = (field3.address() == 0) ? null : component3.read(field3, (self3 ? i : 0) * size3);
                        D component4_value = (field4.address() == 0) ? null : component4.read(field4, (self4 ? i : 0) * size4);
                        E component5_value = (field5.address() == 0) ? null : component5.read(field5, (self5 ? i : 0) * size5);
                        F component6_value = (field6.address() == 0) ? null : component6.read(field6, (self6 ? i : 0) * size6);
                        G component7_value = (field7.address() == 0) ? null : component7.read(field7, (self7 ? i : 0) * size7);
                        H component8_value = (field8.address() == 0) ? null : component8.read(field8, (self8 ? i : 0) * size8);
                        I component9_value = (field9.address() == 0) ? null : component9.read(field9, (self9 ? i : 0) * size9);
                        J component10_value = (field10.address() == 0) ? null : component10.read(field10, (self10 ? i : 0) * size10);
                        K component11_value = (field11.address() == 0) ? null : component11.read(field11, (self11 ? i : 0) * size11);
                        L component12_value = (field12.address() == 0) ? null : component12.read(field12, (self12 ? i : 0) * size12);
                        M component13_value = (field13.address() == 0) ? null : component13.read(field13, (self13 ? i : 0) * size13);
                        N component14_value = (field14.address() == 0) ? null : component14.read(field14, (self14 ? i : 0) * size14);
                        O component15_value = (field15.address() == 0) ? null : component15.read(field15, (self15 ? i : 0) * size15);
                        P component16_value = (field16.address() == 0) ? null : component16.read(field16, (self16 ? i : 0) * size16);
                        Q component17_value = (field17.address() == 0) ? null : component17.read(field17, (self17 ? i : 0) * size17);
                        R component18_value = (field18.address() == 0) ? null : component18.read(field18, (self18 ? i : 0) * size18);
                        S component19_value = (field19.address() == 0) ? null : component19.read(field19, (self19 ? i : 0) * size19);
                        T component20_value = (field20.address() == 0) ? null : component20.read(field20, (self20 ? i : 0) * size20);
                        U component21_value = (field21.address() == 0) ? null : component21.read(field21, (self21 ? i : 0) * size21);
                        V component22_value = (field22.address() == 0) ? null : component22.read(field22, (self22 ? i : 0) * size22);
                        W component23_value = (field23.address() == 0) ? null : component23.read(field23, (self23 ? i : 0) * size23);

                        // Arguments follow the same order as the type parameters. Swapping two
                        // types of the same Java class would silently swap their values.
                        callback.accept(entity, component1_value, component2_value, component3_value, component4_value, component5_value, component6_value, component7_value, component8_value,
                                component9_value, component10_value, component11_value, component12_value, component13_value, component14_value, component15_value, component16_value,
                                component17_value, component18_value, component19_value, component20_value, component21_value, component22_value, component23_value);
                    }
                }, this.world.arena()
        );

        // The previous callback on desc, if any, is replaced. Only the last each() call made
        // before build() takes effect.
        ecs_observer_desc_t.callback(this.desc, callbackSegment);

        // Building registers the observer with the world using the current state of desc.
        return build();
    }
}
