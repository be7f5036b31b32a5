package io.github.meltevan.flecs;
import java.lang.foreign.MemorySegment;

/**
 * Base for observer builders that owns the native observer descriptor. The each overloads write a
 * callback into it and then build. The descriptor is final, so every call configures this same
 * descriptor.
 */
public abstract class ObserverBuilderBase extends QueryTermBuilder<ObserverBuilder> {
    protected final MemorySegment desc;

    /**
     * Create an observer using the provided component types and callback.
     *
     * @param componentClass1  the first component type
     * @param componentClass2  the second component type
     * @param componentClass3  the third component type
     * @param componentClass4  the fourth component type
     * @param componentClass5  the fifth component type
     * @param componentClass6  the sixth component type
     * @param componentClass7  the seventh component type
     * @param componentClass8  the eighth component type
     * @param componentClass9  the ninth component type
     * @param componentClass10 the tenth component type
     * @param componentClass11 the eleventh component type
     * @param componentClass12 the twelfth component type
     * @param componentClass13 the thirteenth component type
     * @param componentClass14 the fourteenth component type
     * @param componentClass15 the fifteenth component type
     * @param componentClass16 the sixteenth component type
     * @param componentClass17 the seventeenth component type
     * @param componentClass18 the eighteenth component type
     * @param componentClass19 the nineteenth component type
     * @param componentClass20 the twentieth component type
     * @param componentClass21 the twenty-first component type
     * @param componentClass22 the twenty-second component type
     * @param componentClass23 the twenty-third component type
     * @param componentClass24 the twenty-fourth component type
     * @param componentClass25 the twenty-fifth component type
     * @param componentClass26 the twenty-sixth component type
     * @param componentClass27 the twenty-seventh component type
     * @param callback         the callback to handle matching observations
     * @param <A>              the type of the first component
     * @param <B>              the type of the second component
     * @param <C>              the type of the third component
     * @param <D>              the type of the fourth component
     * @param <E>              the type of the fifth component
     * @param <F>              the type of the sixth component
     * @param <G>              the type of the seventh component
     * @param <H>              the type of the eighth component
     * @param <I>              the type of the ninth component
     * @param <J>              the type of the tenth component
     * @param <K>              the type of the eleventh component
     * @param <L>              the type of the twelfth component
     * @param <M>              the type of the thirteenth component
     * @param <N>              the type of the fourteenth component
     * @param <O>              the type of the fifteenth component
     * @param <P>              the type of the sixteenth component
     * @param <Q>              the type of the seventeenth component
     * @param <R>              the type of the eighteenth component
     * @param <S>              the type of the nineteenth component
     * @param <T>              the type of the twentieth component
     * @param <U>              the type of the twenty-first component
     * @param <V>              the type of the twenty-second component
     * @param <W>              the type of the twenty-third component
     * @param <X>              the type of the twenty-fourth component
     * @param <Y>              the type of the twenty-fifth component
     * @param <Z>              the type of the twenty-sixth component
     * @param <AA>             the type of the twenty-seventh component
     * @return the configured observer
     */
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X, Y, Z, AA> Observer each(
            Class<A> componentClass1,
            Class<B> componentClass2,
            Class<C> componentClass3,
            Class<D> componentClass4,
            Class<E> componentClass5,
            Class<F> componentClass6,
            Class<G> componentClass7,
            Class<H> componentClass8,
            Class<I> componentClass9,
            Class<J> componentClass10,
            Class<K> componentClass11,
            Class<L> componentClass12,
            Class<M> componentClass13,
            Class<N> componentClass14,
            Class<O> componentClass15,
            Class<P> componentClass16,
            Class<Q> componentClass17,
            Class<R> componentClass18,
            Class<S> componentClass19,
            Class<T> componentClass20,
            Class<U> componentClass21,
            Class<V> componentClass22,
            Class<W> componentClass23,
            Class<X> componentClass24,
            Class<Y> componentClass25,
            Class<Z> componentClass26,
            Class<AA> componentClass27,
            Component27WithIterCallback<A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X, Y, Z, AA> callback
    ) {
        // Components are resolved once, when the observer is built. Each callback invocation then
        // reuses these references and does no registry lookup.
        Component<A> component1 = world.componentRegistry().getComponent(componentClass1);
        Component<B> component2 = world.componentRegistry().getComponent(componentClass2);
        Component<C> component3 = world.componentRegistry().getComponent(componentClass3);
        Component<D> component4 = world.componentRegistry().getComponent(componentClass4);
        Component<E> component5 = world.componentRegistry().getComponent(componentClass5);
        Component<F> component6 = world.componentRegistry().getComponent(componentClass6);
        Component<G> component7 = world.componentRegistry().getComponent(componentClass7);
        Component<H> component8 = world.componentRegistry().getComponent(componentClass8);
        Component<I> component9 = world.componentRegistry().getComponent(componentClass9);
        Component<J> component10 = world.componentRegistry().getComponent(componentClass10);
        Component<K> component11 = world.componentRegistry().getComponent(componentClass11);
        Component<L> component12 = world.componentRegistry().getComponent(componentClass12);
        Component<M> component13 = world.componentRegistry().getComponent(componentClass13);
        Component<N> component14 = world.componentRegistry().getComponent(componentClass14);
        Component<O> component15 = world.componentRegistry().getComponent(componentClass15);
        Component<P> component16 = world.componentRegistry().getComponent(componentClass16);
        Component<Q> component17 = world.componentRegistry().getComponent(componentClass17);
        Component<R> component18 = world.componentRegistry().getComponent(componentClass18);
        Component<S> component19 = world.componentRegistry().getComponent(componentClass19);
        Component<T> component20 = world.componentRegistry().getComponent(componentClass20);
        Component<U> component21 = world.componentRegistry().getComponent(componentClass21);
        Component<V> component22 = world.componentRegistry().getComponent(componentClass22);
        Component<W> component23 = world.componentRegistry().getComponent(componentClass23);
        Component<X> component24 = world.componentRegistry().getComponent(componentClass24);
        Component<Y> component25 = world.componentRegistry().getComponent(componentClass25);
        Component<Z> component26 = world.componentRegistry().getComponent(componentClass26);
        Component<AA> component27 = world.componentRegistry().getComponent(componentClass27);

        // The sizes are copied into locals so the callback captures plain longs. Each size serves
        // twice: once to fetch the field pointer and once as the per-row stride.
        long componentSize1 = component1.size();
        long componentSize2 = component2.size();
        long componentSize3 = component3.size();
        long componentSize4 = component4.size();
        long componentSize5 = component5.size();
        long componentSize6 = component6.size();
        long componentSize7 = component7.size();
        long componentSize8 = component8.size();
        long componentSize9 = component9.size();
        long componentSize10 = component10.size();
        long componentSize11 = component11.size();
        long componentSize12 = component12.size();
        long componentSize13 = component13.size();
        long componentSize14 = component14.size();
        long componentSize15 = component15.size();
        long componentSize16 = component16.size();
        long componentSize17 = component17.size();
        long componentSize18 = component18.size();
        long componentSize19 = component19.size();
        long componentSize20 = component20.size();
        long componentSize21 = component21.size();
        long componentSize22 = component22.size();
        long componentSize23 = component23.size();
        long componentSize24 = component24.size();
        long componentSize25 = component25.size();
        long componentSize26 = component26.size();
        long componentSize27 = component27.size();

        // The upcall stub is allocated in the world arena and stays valid only while that arena is
        // open. The observer keeps a pointer to it through the descriptor, so the arena must
        // outlive the observer.
        MemorySegment stub = ecs_iter_action_t.allocate(
                (iterSegment) -> {
                    // One Iter wrapper is made per invocation and shared by every row, so it
                    // reflects the batch and not a single entity. The row index is passed
                    // alongside it.
                    Iter iter = iterFor(iterSegment);

                    // Field indexes 0 to 26 follow the order of the class arguments, so
                    // componentClassN pairs with field N-1. Each size passed here must be the size
                    // of that same component, or the field pointer and the row stride will not
                    // agree.
                    MemorySegment field1 = flecs_h.ecs_field_w_size(iterSegment, componentSize1, (byte) 0);
                    MemorySegment field2 = flecs_h.ecs_field_w_size(iterSegment, componentSize2, (byte) 1);
                    MemorySegment field3 = flecs_h.ecs_field_w_size(iterSegment, componentSize3, (byte) 2);
                    MemorySegment field4 = flecs_h.ecs_field_w_size(iterSegment, componentSize4, (byte) 3);
                    MemorySegment field5 = flecs_h.ecs_field_w_size(iterSegment, componentSize5, (byte) 4);
                    MemorySegment field6 = flecs_h.ecs_field_w_size(iterSegment, componentSize6, (byte) 5);
                    MemorySegment field7 = flecs_h.ecs_field_w_size(iterSegment, componentSize7, (byte) 6);
                    MemorySegment field8 = flecs_h.ecs_field_w_size(iterSegment, componentSize8, (byte) 7);
                    MemorySegment field9 = flecs_h.ecs_field_w_size(iterSegment, componentSize9, (byte) 8);
                    MemorySegment field10 = flecs_h.ecs_field_w_size(iterSegment, componentSize10, (byte) 9);
                    MemorySegment field11 = flecs_h.ecs_field_w_size(iterSegment, componentSize11, (byte) 10);
                    MemorySegment field12 = flecs_h.ecs_field_w_size(iterSegment, componentSize12, (byte) 11);
                    MemorySegment field13 = flecs_h.ecs_field_w_size(iterSegment, componentSize13, (byte) 12);
                    MemorySegment field14 = flecs_h.ecs_field_w_size(iterSegment, componentSize14, (byte) 13);
                    MemorySegment field15 = flecs_h.ecs_field_w_size(iterSegment, componentSize15, (byte) 14);
                    MemorySegment field16 = flecs_h.ecs_field_w_size(iterSegment, componentSize16, (byte) 15);
                    MemorySegment field17 = flecs_h.ecs_field_w_size(iterSegment, componentSize17, (byte) 16);
                    MemorySegment field18 = flecs_h.ecs_field_w_size(iterSegment, componentSize18, (byte) 17);
                    MemorySegment field19 = flecs_h.ecs_field_w_size(iterSegment, componentSize19, (byte) 18);
                    MemorySegment field20 = flecs_h.ecs_field_w_size(iterSegment, componentSize20, (byte) 19);
                    MemorySegment field21 = flecs_h.ecs_field_w_size(iterSegment, componentSize21, (byte) 20);
                    MemorySegment field22 = flecs_h.ecs_field_w_size(iterSegment, componentSize22, (byte) 21);
                    MemorySegment field23 = flecs_h.ecs_field_w_size(iterSegment, componentSize23, (byte) 22);
                    MemorySegment field24 = flecs_h.ecs_field_w_size(iterSegment, componentSize24, (byte) 23);
                    MemorySegment field25 = flecs_h.ecs_field_w_size(iterSegment, componentSize25, (byte) 24);
                    MemorySegment field26 = flecs_h.ecs_field_w_size(iterSegment, componentSize26, (byte) 25);
                    MemorySegment field27 = flecs_h.ecs_field_w_size(iterSegment, componentSize27, (byte) 26);

                    // A count of zero means the loop never runs, and the callback is not invoked
                    // for this batch.
                    int count = ecs_iter_t.count(iterSegment);
                    // A field that is not self is matched on another entity, so one value serves
                    // every row of the batch. The read offset for such a field is held at 0
                    // instead of stepping by row.
                    boolean firstIsSelf = flecs_h.ecs_field_is_self(iterSegment, (byte) 0);
                    boolean secondIsSelf = flecs_h.ecs_field_is_self(iterSegment, (byte) 1);
                    boolean thirdIsSelf = flecs_h.ecs_field_is_self(iterSegment, (byte) 2);
                    boolean fourthIsSelf = flecs_h.ecs_field_is_self(iterSegment, (byte) 3);
                    boolean fifthIsSelf = flecs_h.ecs_field_is_self(iterSegment, (byte) 4);
                    boolean sixthIsSelf = flecs_h.ecs_field_is_self(iterSegment, (byte) 5);
                    boolean seventhIsSelf = flecs_h.ecs_field_is_self(iterSegment, (byte) 6);
                    boolean eighthIsSelf = flecs_h.ecs_field_is_self(iterSegment, (byte) 7);
                    boolean ninthIsSelf = flecs_h.ecs_field_is_self(iterSegment, (byte) 8);
                    boolean tenthIsSelf = flecs_h.ecs_field_is_self(iterSegment, (byte) 9);
                    boolean eleventhIsSelf = flecs_h.ecs_field_is_self(iterSegment, (byte) 10);
                    boolean twelfthIsSelf = flecs_h.ecs_field_is_self(iterSegment, (byte) 11);
                    boolean thirteenthIsSelf = flecs_h.ecs_field_is_self(iterSegment, (byte) 12);
                    boolean fourteenthIsSelf = flecs_h.ecs_field_is_self(iterSegment, (byte) 13);
                    boolean fifteenthIsSelf = flecs_h.ecs_field_is_self(iterSegment, (byte) 14);
                    boolean sixteenthIsSelf = flecs_h.ecs_field_is_self(iterSegment, (byte) 15);
                    boolean seventeenthIsSelf = flecs_h.ecs_field_is_self(iterSegment, (byte) 16);
                    boolean eighteenthIsSelf = flecs_h.ecs_field_is_self(iterSegment, (byte) 17);
                    boolean nineteenthIsSelf = flecs_h.ecs_field_is_self(iterSegment, (byte) 18);
                    boolean twentiethIsSelf = flecs_h.ecs_field_is_self(iterSegment, (byte) 19);
                    boolean twentyFirstIsSelf = flecs_h.ecs_field_is_self(iterSegment, (byte) 20);
                    boolean twentySecondIsSelf = flecs_h.ecs_field_is_self(iterSegment, (byte) 21);
                    boolean twentyThirdIsSelf = flecs_h.ecs_field_is_self(iterSegment, (byte) 22);
                    boolean twentyFourthIsSelf = flecs_h.ecs_field_is_self(iterSegment, (byte) 23);
                    boolean twentyFifthIsSelf = flecs_h.ecs_field_is_self(iterSegment, (byte) 24);
                    boolean twentySixthIsSelf = flecs_h.ecs_field_is_self(iterSegment, (byte) 25);
                    boolean twentySeventhIsSelf = flecs_h.ecs_field_is_self(iterSegment, (byte) 26);

                    // The offset is the row index times the component size, or 0 for a field that
                    // is not self. For example, row 3 of a 12-byte self field reads at offset 36.
                    // The int index is widened to long before the multiply, so large offsets do
                    // not overflow int.
                    for (int i = 0; i < count; ++i) {
                        // A zero address means the field has no data in this batch, so the
                        // callback gets null for that value instead of reading from address zero.
                        // Callbacks must therefore accept null for any of the 27 values.
                        A value1 = field1.address() == 0 ? null :
                                component1.read(field1, (firstIsSelf ? i : 0) * componentSize1);
                        B value2 = field2.address() == 0 ? null :
                                component2.read(field2, (secondIsSelf ? i : 0) * componentSize2);
                        C value3 = field3.address() == 0 ? null :
                                component3.read(field3, (thirdIsSelf ? i : 0) * componentSize3);
                        D value4 = field4.address() == 0 ? null :
                                component4.read(field4, (fourthIsSelf ? i : 0) * componentSize4);
                        E value5 = field5.address() == 0 ? null :
                                component5.read(field5, (fifthIsSelf ? i : 0) * componentSize5);
                        F value6 = field6.address() == 0 ? null :
                                component6.read(field6, (sixthIsSelf ? i : 0) * componentSize6);
                        G value7 = field7.address() == 0 ? null :
                                component7.read(field7, (seventhIsSelf ? i : 0) * componentSize7);
                        H value8 = field8.address() == 0 ? null :
                                component8.read(field8, (eighthIsSelf ? i : 0) * componentSize8);
                        I value9 = field9.address() == 0 ? null :
                                component9.read(field9, (ninthIsSelf ? i : 0) * componentSize9);
                        J value10 = field10.address() == 0 ? null :
                                component10.read(field10, (tenthIsSelf ? i : 0) * componentSize10);
                        K value11 = field11.address() == 0 ? null :
                                component11.read(field11, (eleventhIsSelf ? i : 0) * componentSize11);
                        L value12 = field12.address() == 0 ? null :
                                component12.read(field12, (twelfthIsSelf ? i : 0) * componentSize12);
                        M value13 = field13.address() == 0 ? null :
                                component13.read(field13, (thirteenthIsSelf ? i : 0) * componentSize13);
                        N value14 = field14.address() == 0 ? null :
                                component14.read(field14, (fourteenthIsSelf ? i : 0) * componentSize14);
                        O value15 = field15.address() == 0 ? null :
                                component15.read(field15, (fifteenthIsSelf ? i : 0) * componentSize15);
                        P value16 = field16.address() == 0 ? null :
                                component16.read(field16, (sixteenthIsSelf ? i : 0) * componentSize16);
                        Q value17 = field17.address() == 0 ? null :
                                component17.read(field17, (seventeenthIsSelf ? i : 0) * componentSize17);
                        R value18 = field18.address() == 0 ? null :
                                component18.read(field18, (eighteenthIsSelf ? i : 0) * componentSize18);
                        S value19 = field19.address() == 0 ? null :
                                component19.read(field19, (nineteenthIsSelf ? i : 0) * componentSize19);
                        T value20 = field20.address() == 0 ? null :
                                component20.read(field20, (twentiethIsSelf ? i : 0) * componentSize20);
                        U value21 = field21.address() == 0 ? null :
                                component21.read(field21, (twentyFirstIsSelf ? i : 0) * componentSize21);
                        V value22 = field22.address() == 0 ? null :
                                component22.read(field22, (twentySecondIsSelf ? i : 0) * componentSize22);
                        W value23 = field23.address() == 0 ? null :
                                component23.read(field23, (twentyThirdIsSelf ? i : 0) * componentSize23);
                        X value24 = field24.address() == 0 ? null :
                                component24.read(field24, (twentyFourthIsSelf ? i : 0) * componentSize24);
                        Y value25 = field25.address() == 0 ? null :
                                component25.read(field25, (twentyFifthIsSelf ? i : 0) * componentSize25);
                        Z value26 = field26.address() == 0 ? null :
                                component26.read(field26, (twentySixthIsSelf ? i : 0) * componentSize26);
                        AA value27 = field27.address() == 0 ? null :
                                component27.read(field27, (twentySeventhIsSelf ? i : 0) * componentSize27);

                        // The callback runs once per row, in row order, with the batch iterator
                        // and the row index. Every value it receives is read for that row at the
                        // time of the call.
                        callback.accept(
                                iter, i,
                                value1, value2, value3, value4, value5, value6, value7, value8, value9, value10,
                                value11, value12, value13, value14, value15, value16, value17, value18, value19, value20,
                                value21, value22, value23, value24, value25, value26, value27
                        );
                    }
                },
                world.arena()
        );

        // The callback must be stored in the descriptor before build, because build creates the
        // observer from this descriptor.
        ecs_observer_desc_t.callback(this.desc, stub);
        // Builds from the descriptor as configured above, including any terms added through the
        // inherited term methods.
        return this.build();
    }

}
