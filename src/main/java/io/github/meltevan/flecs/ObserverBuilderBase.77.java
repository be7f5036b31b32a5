package io.github.meltevan.flecs;
import java.lang.foreign.MemorySegment;

/**
 * This builder holds a native observer descriptor. Each builder method fills in the descriptor
 * before the observer is built.
 */
public abstract class ObserverBuilderBase extends QueryTermBuilder<ObserverBuilder> {

    /**
     * This descriptor is passed to the native side. Any field set on it after build() has no
     * effect on the observer that was already built.
     */
    protected final MemorySegment desc;

    /**
     * Registers an observer that calls the callback once per matched row, passing 25 component
     * values. The value in position n comes from field n - 1 and is read with the size of
     * component n.
     */
    public <T1, T2, T3, T4, T5, T6, T7, T8, T9, T10,
            T11, T12, T13, T14, T15, T16, T17, T18, T19, T20,
            T21, T22, T23, T24, T25> Observer each(
            Class<T1> c1, Class<T2> c2, Class<T3> c3, Class<T4> c4, Class<T5> c5,
            Class<T6> c6, Class<T7> c7, Class<T8> c8, Class<T9> c9, Class<T10> c10,
            Class<T11> c11, Class<T12> c12, Class<T13> c13, Class<T14> c14, Class<T15> c15,
            Class<T16> c16, Class<T17> c17, Class<T18> c18, Class<T19> c19, Class<T20> c20,
            Class<T21> c21, Class<T22> c22, Class<T23> c23, Class<T24> c24, Class<T25> c25,
            Component25Callback<T1, T2, T3, T4, T5, T6, T7, T8, T9, T10,
                    T11, T12, T13, T14, T15, T16, T17, T18, T19, T20,
                    T21, T22, T23, T24, T25> callback) {

        // Each class is looked up in the world's component registry. The Component it returns
        // gives both the size and the read logic used later.
        Component<T1> component1 = this.world.componentRegistry().getComponent(c1);
        Component<T2> component2 = this.world.componentRegistry().getComponent(c2);
        Component<T3> component3 = this.world.componentRegistry().getComponent(c3);
        Component<T4> component4 = this.world.componentRegistry().getComponent(c4);
        Component<T5> component5 = this.world.componentRegistry().getComponent(c5);
        Component<T6> component6 = this.world.componentRegistry().getComponent(c6);
        Component<T7> component7 = this.world.componentRegistry().getComponent(c7);
        Component<T8> component8 = this.world.componentRegistry().getComponent(c8);
        Component<T9> component9 = this.world.componentRegistry().getComponent(c9);
        Component<T10> component10 = this.world.componentRegistry().getComponent(c10);
        Component<T11> component11 = this.world.componentRegistry().getComponent(c11);
        Component<T12> component12 = this.world.componentRegistry().getComponent(c12);
        Component<T13> component13 = this.world.componentRegistry().getComponent(c13);
        Component<T14> component14 = this.world.componentRegistry().getComponent(c14);
        Component<T15> component15 = this.world.componentRegistry().getComponent(c15);
        Component<T16> component16 = this.world.componentRegistry().getComponent(c16);
        Component<T17> component17 = this.world.componentRegistry().getComponent(c17);
        Component<T18> component18 = this.world.componentRegistry().getComponent(c18);
        Component<T19> component19 = this.world.componentRegistry().getComponent(c19);
        Component<T20> component20 = this.world.componentRegistry().getComponent(c20);
        Component<T21> component21 = this.world.componentRegistry().getComponent(c21);
        Component<T22> component22 = this.world.componentRegistry().getComponent(c22);
        Component<T23> component23 = this.world.componentRegistry().getComponent(c23);
        Component<T24> component24 = this.world.componentRegistry().getComponent(c24);
        Component<T25> component25 = this.world.componentRegistry().getComponent(c25);

        // Sizes are read once when the observer is built. The lambda captures them as finals, so
        // each row only needs a multiply to find its offset.
        final long size1 = component1.size();
        final long size2 = component2.size();
        final long size3 = component3.size();
        final long size4 = component4.size();
        final long size5 = component5.size();
        final long size6 = component6.size();
        final long size7 = component7.size();
        final long size8 = component8.size();
        final long size9 = component9.size();
        final long size10 = component10.size();
        final long size11 = component11.size();
        final long size12 = component12.size();
        final long size13 = component13.size();
        final long size14 = component14.size();
        final long size15 = component15.size();
        final long size16 = component16.size();
        final long size17 = component17.size();
        final long size18 = component18.size();
        final long size19 = component19.size();
        final long size20 = component20.size();
        final long size21 = component21.size();
        final long size22 = component22.size();
        final long size23 = component23.size();
        final long size24 = component24.size();
        final long size25 = component25.size();

        // The native callback stub is allocated in the world arena, so it lives as long as that
        // arena. Each call to each() allocates a new stub.
        MemorySegment observerCallback = ecs_iter_action_t.allocate(iter -> {
            // Field indexes 0 to 24 follow the order of the terms, so c1 through c25 must match
            // the terms in that same order. Each field is fetched once per callback, not once per
            // row.
            MemorySegment field1 = flecs_h.ecs_field_w_size(iter, size1, (byte) 0);
            MemorySegment field2 = flecs_h.ecs_field_w_size(iter, size2, (byte) 1);
            MemorySegment field3 = flecs_h.ecs_field_w_size(iter, size3, (byte) 2);
            MemorySegment field4 = flecs_h.ecs_field_w_size(iter, size4, (byte) 3);
            MemorySegment field5 = flecs_h.ecs_field_w_size(iter, size5, (byte) 4);
            MemorySegment field6 = flecs_h.ecs_field_w_size(iter, size6, (byte) 5);
            MemorySegment field7 = flecs_h.ecs_field_w_size(iter, size7, (byte) 6);
            MemorySegment field8 = flecs_h.ecs_field_w_size(iter, size8, (byte) 7);
            MemorySegment field9 = flecs_h.ecs_field_w_size(iter, size9, (byte) 8);
            MemorySegment field10 = flecs_h.ecs_field_w_size(iter, size10, (byte) 9);
            MemorySegment field11 = flecs_h.ecs_field_w_size(iter, size11, (byte) 10);
            MemorySegment field12 = flecs_h.ecs_field_w_size(iter, size12, (byte) 11);
            MemorySegment field13 = flecs_h.ecs_field_w_size(iter, size13, (byte) 12);
            MemorySegment field14 = flecs_h.ecs_field_w_size(iter, size14, (byte) 13);
            MemorySegment field15 = flecs_h.ecs_field_w_size(iter, size15, (byte) 14);
            MemorySegment field16 = flecs_h.ecs_field_w_size(iter, size16, (byte) 15);
            MemorySegment field17 = flecs_h.ecs_field_w_size(iter, size17, (byte) 16);
            MemorySegment field18 = flecs_h.ecs_field_w_size(iter, size18, (byte) 17);
            MemorySegment field19 = flecs_h.ecs_field_w_size(iter, size19, (byte) 18);
            MemorySegment field20 = flecs_h.ecs_field_w_size(iter, size20, (byte) 19);
            MemorySegment field21 = flecs_h.ecs_field_w_size(iter, size21, (byte) 20);
            MemorySegment field22 = flecs_h.ecs_field_w_size(iter, size22, (byte) 21);
            MemorySegment field23 = flecs_h.ecs_field_w_size(iter, size23, (byte) 22);
            MemorySegment field24 = flecs_h.ecs_field_w_size(iter, size24, (byte) 23);
            MemorySegment field25 = flecs_h.ecs_field_w_size(iter, size25, (byte) 24);

            // The count is the number of rows the callback will be called for in this invocation.
            int count = ecs_iter_t.count(iter);

            // An iterator without a table still carries one result to deliver.
            if (count == 0 && ecs_iter_t.table(iter).address() == 0L) {
                count = 1;
            }

            // The self flag is checked once per callback and reused for every row, because it
            // describes the whole field and not a single entity.
            boolean isSelf1 = flecs_h.ecs_field_is_self(iter, (byte) 0);
            boolean isSelf2 = flecs_h.ecs_field_is_self(iter, (byte) 1);
            boolean isSelf3 = flecs_h.ecs_field_is_self(iter, (byte) 2);
            boolean isSelf4 = flecs_h.ecs_field_is_self(iter, (byte) 3);
            boolean isSelf5 = flecs_h.ecs_field_is_self(iter, (byte) 4);
            boolean isSelf6 = flecs_h.ecs_field_is_self(iter, (byte) 5);
            boolean isSelf7 = flecs_h.ecs_field_is_self(iter, (byte) 6);
            boolean isSelf8 = flecs_h.ecs_field_is_self(iter, (byte) 7);
            boolean isSelf9 = flecs_h.ecs_field_is_self(iter, (byte) 8);
            boolean isSelf10 = flecs_h.ecs_field_is_self(iter, (byte) 9);
            boolean isSelf11 = flecs_h.ecs_field_is_self(iter, (byte) 10);
            boolean isSelf12 = flecs_h.ecs_field_is_self(iter, (byte) 11);
            boolean isSelf13 = flecs_h.ecs_field_is_self(iter, (byte) 12);
            boolean isSelf14 = flecs_h.ecs_field_is_self(iter, (byte) 13);
            boolean isSelf15 = flecs_h.ecs_field_is_self(iter, (byte) 14);
            boolean isSelf16 = flecs_h.ecs_field_is_self(iter, (byte) 15);
            boolean isSelf17 = flecs_h.ecs_field_is_self(iter, (byte) 16);
            boolean isSelf18 = flecs_h.ecs_field_is_self(iter, (byte) 17);
            boolean isSelf19 = flecs_h.ecs_field_is_self(iter, (byte) 18);
            boolean isSelf20 = flecs_h.ecs_field_is_self(iter, (byte) 19);
            boolean isSelf21 = flecs_h.ecs_field_is_self(iter, (byte) 20);
            boolean isSelf22 = flecs_h.ecs_field_is_self(iter, (byte) 21);
            boolean isSelf23 = flecs_h.ecs_field_is_self(iter, (byte) 22);
            boolean isSelf24 = flecs_h.ecs_field_is_self(iter, (byte) 23);
            boolean isSelf25 = flecs_h.ecs_field_is_self(iter, (byte) 24);

            for (int i = 0; i < count; i++) {
                // A field that is not self has one value shared by every row, so it is always read
                // at offset 0. Otherwise row i starts at i * size; for example, with a 12-byte
                // component, row 3 starts at byte 36. A null address means the field has no data
                // for this result, and the callback gets null in that slot.
                T1 data1 = (field1.address() == 0L) ? null : component1.read(field1, (isSelf1 ? i : 0) * size1);
                T2 data2 = (field2.address() == 0L) ? null : component2.read(field2, (isSelf2 ? i : 0) * size2);
                T3 data3 = (field3.address() == 0L) ? null : component3.read(field3, (isSelf3 ? i : 0) * size3);
                T4 data4 = (field4.address() == 0L) ? null : component4.read(field4, (isSelf4 ? i : 0) * size4);
                T5 data5 = (field5.address() == 0L) ? null : component5.read(field5, (isSelf5 ? i : 0) * size5);
                T6 data6 = (field6.address() == 0L) ? null : component6.read(field6, (isSelf6 ? i : 0) * size6);
                T7 data7 = (field7.address() == 0L) ? null : component7.read(field7, (isSelf7 ? i : 0) * size7);
                T8 data8 = (field8.address() == 0L) ? null : component8.read(field8, (isSelf8 ? i : 0) * size8);
                T9 data9 = (field9.address() == 0L) ? null : component9.read(field9, (isSelf9 ? i : 0) * size9);
                T10 data10 = (field10.address() == 0L) ? null : component10.read(field10, (isSelf10 ? i : 0) * size10);
                T11 data11 = (field11.address() == 0L) ? null : component11.read(field11, (isSelf11 ? i : 0) * size11);
                T12 data12 = (field12.address() == 0L) ? null : component12.read(field12, (isSelf12 ? i : 0) * size12);
                T13 data13 = (field13.address() == 0L) ? null : component13.read(field13, (isSelf13 ? i : 0) * size13);
                T14 data14 = (field14.address() == 0L) ? null : component14.read(field14, (isSelf14 ? i : 0) * size14);
                T15 data15 = (field15.address() == 0L) ? null : component15.read(field15, (isSelf15 ? i : 0) * size15);
                T16 data16 = (field16.address() == 0L) ? null : component16.read(field16, (isSelf16 ? i : 0) * size16);
                T17 data17 = (field17.address() == 0L) ? null : component17.read(field17, (isSelf17 ? i : 0) * size17);
                T18 data18 = (field18.address() == 0L) ? null : component18.read(field18, (isSelf18 ? i : 0) * size18);
                T19 data19 = (field19.address() == 0L) ? null : component19.read(field19, (isSelf19 ? i : 0) * size19);
                T20 data20 = (field20.address() == 0L) ? null : component20.read(field20, (isSelf20 ? i : 0) * size20);
                T21 data21 = (field21.address() == 0L) ? null : component21.read(field21, (isSelf21 ? i : 0) * size21);
                T22 data22 = (field22.address() == 0L) ? null : component22.read(field22, (isSelf22 ? i : 0) * size22);
                T23 data23 = (field23.address() == 0L) ? null : component23.read(field23, (isSelf23 ? i : 0) * size23);
                T24 data24 = (field24.address() == 0L) ? null : component24.read(field24, (isSelf24 ? i : 0) * size24);
                T25 data25 = (field25.address() == 0L) ? null : component25.read(field25, (isSelf25 ? i : 0) * size25);

                // The callback runs once per row. All 25 values it receives come from the same row
                // index i, except non-self fields, which repeat row 0.
                callback.accept(data1, data2, data3, data4, data5, data6, data7, data8, data9, data10,
                        data11, data12, data13, data14, data15, data16, data17, data18, data19, data20,
                        data21, data22, data23, data24, data25);
            }
        }, this.world.arena());

        // The callback must be stored in the descriptor before build(), because build() creates
        // the observer from this descriptor.
        ecs_observer_desc_t.callback(this.desc, observerCallback);

        // The observer that is returned is built from this builder's descriptor, including the
        // callback set above.
        return this.build();
    }
}
