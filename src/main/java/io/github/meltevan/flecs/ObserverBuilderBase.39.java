package io.github.meltevan.flecs;
import java.lang.foreign.MemorySegment;

public abstract class ObserverBuilderBase extends QueryTermBuilder<ObserverBuilder> {
    protected final MemorySegment desc;


    // Builds an observer for eighteen components: each matched entity's component values are read
    // from the iterator fields (null when a field has no data) and passed to the callback.
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R> Observer each(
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
            Class<L> componentClassL,
            Class<M> componentClassM,
            Class<N> componentClassN,
            Class<O> componentClassO,
            Class<P> componentClassP,
            Class<Q> componentClassQ,
            Class<R> componentClassR,
            Component18WithIterCallback<A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R> callback) {
        // Each class is resolved to its registered component once, when the observer is built. The
        // callback then uses these components to decode the raw field memory.
        Component<A> comp0 = this.world.componentRegistry().getComponent(componentClassA);
        Component<B> comp1 = this.world.componentRegistry().getComponent(componentClassB);
        Component<C> comp2 = this.world.componentRegistry().getComponent(componentClassC);
        Component<D> comp3 = this.world.componentRegistry().getComponent(componentClassD);
        Component<E> comp4 = this.world.componentRegistry().getComponent(componentClassE);
        Component<F> comp5 = this.world.componentRegistry().getComponent(componentClassF);
        Component<G> comp6 = this.world.componentRegistry().getComponent(componentClassG);
        Component<H> comp7 = this.world.componentRegistry().getComponent(componentClassH);
        Component<I> comp8 = this.world.componentRegistry().getComponent(componentClassI);
        Component<J> comp9 = this.world.componentRegistry().getComponent(componentClassJ);
        Component<K> comp10 = this.world.componentRegistry().getComponent(componentClassK);
        Component<L> comp11 = this.world.componentRegistry().getComponent(componentClassL);
        Component<M> comp12 = this.world.componentRegistry().getComponent(componentClassM);
        Component<N> comp13 = this.world.componentRegistry().getComponent(componentClassN);
        Component<O> comp14 = this.world.componentRegistry().getComponent(componentClassO);
        Component<P> comp15 = this.world.componentRegistry().getComponent(componentClassP);
        Component<Q> comp16 = this.world.componentRegistry().getComponent(componentClassQ);
        Component<R> comp17 = this.world.componentRegistry().getComponent(componentClassR);

        // The sizes are captured once when the observer is built, so each invocation does not
        // query the components again.
        long size0 = comp0.size();
        long size1 = comp1.size();
        long size2 = comp2.size();
        long size3 = comp3.size();
        long size4 = comp4.size();
        long size5 = comp5.size();
        long size6 = comp6.size();
        long size7 = comp7.size();
        long size8 = comp8.size();
        long size9 = comp9.size();
        long size10 = comp10.size();
        long size11 = comp11.size();
        long size12 = comp12.size();
        long size13 = comp13.size();
        long size14 = comp14.size();
        long size15 = comp15.size();
        long size16 = comp16.size();
        long size17 = comp17.size();

        // The upcall stub is allocated in the world arena, so it stays valid as long as the world
        // does. Its lifetime is not tied to this builder.
        MemorySegment action = ecs_iter_action_t.allocate(it -> {
            // One wrapper is created per batch and shared by every row passed to the callback.
            Iter wrapper = this.iterFor(it);

            // Field indexes 0 to 17 follow the order of the terms on this builder, so the class
            // arguments must be given in the same order as those terms. Passing the size lets each
            // field be read as an array whose elements are that many bytes wide.
            MemorySegment arr0 = flecs_h.ecs_field_w_size(it, size0, (byte) 0);
            MemorySegment arr1 = flecs_h.ecs_field_w_size(it, size1, (byte) 1);
            MemorySegment arr2 = flecs_h.ecs_field_w_size(it, size2, (byte) 2);
            MemorySegment arr3 = flecs_h.ecs_field_w_size(it, size3, (byte) 3);
            MemorySegment arr4 = flecs_h.ecs_field_w_size(it, size4, (byte) 4);
            MemorySegment arr5 = flecs_h.ecs_field_w_size(it, size5, (byte) 5);
            MemorySegment arr6 = flecs_h.ecs_field_w_size(it, size6, (byte) 6);
            MemorySegment arr7 = flecs_h.ecs_field_w_size(it, size7, (byte) 7);
            MemorySegment arr8 = flecs_h.ecs_field_w_size(it, size8, (byte) 8);
            MemorySegment arr9 = flecs_h.ecs_field_w_size(it, size9, (byte) 9);
            MemorySegment arr10 = flecs_h.ecs_field_w_size(it, size10, (byte) 10);
            MemorySegment arr11 = flecs_h.ecs_field_w_size(it, size11, (byte) 11);
            MemorySegment arr12 = flecs_h.ecs_field_w_size(it, size12, (byte) 12);
            MemorySegment arr13 = flecs_h.ecs_field_w_size(it, size13, (byte) 13);
            MemorySegment arr14 = flecs_h.ecs_field_w_size(it, size14, (byte) 14);
            MemorySegment arr15 = flecs_h.ecs_field_w_size(it, size15, (byte) 15);
            MemorySegment arr16 = flecs_h.ecs_field_w_size(it, size16, (byte) 16);
            MemorySegment arr17 = flecs_h.ecs_field_w_size(it, size17, (byte) 17);
            // This is the number of rows in this batch. When it is zero, the callback is never
            // invoked.
            int iteratorCount = ecs_iter_t.count(it);

            // The self flag is fixed for the whole batch, so it is read once here rather than once
            // per row.
            boolean isSelf0 = flecs_h.ecs_field_is_self(it, (byte) 0);
            boolean isSelf1 = flecs_h.ecs_field_is_self(it, (byte) 1);
            boolean isSelf2 = flecs_h.ecs_field_is_self(it, (byte) 2);
            boolean isSelf3 = flecs_h.ecs_field_is_self(it, (byte) 3);
            boolean isSelf4 = flecs_h.ecs_field_is_self(it, (byte) 4);
            boolean isSelf5 = flecs_h.ecs_field_is_self(it, (byte) 5);
            boolean isSelf6 = flecs_h.ecs_field_is_self(it, (byte) 6);
            boolean isSelf7 = flecs_h.ecs_field_is_self(it, (byte) 7);
            boolean isSelf8 = flecs_h.ecs_field_is_self(it, (byte) 8);
            boolean isSelf9 = flecs_h.ecs_field_is_self(it, (byte) 9);
            boolean isSelf10 = flecs_h.ecs_field_is_self(it, (byte) 10);
            boolean isSelf11 = flecs_h.ecs_field_is_self(it, (byte) 11);
            boolean isSelf12 = flecs_h.ecs_field_is_self(it, (byte) 12);
            boolean isSelf13 = flecs_h.ecs_field_is_self(it, (byte) 13);
            boolean isSelf14 = flecs_h.ecs_field_is_self(it, (byte) 14);
            boolean isSelf15 = flecs_h.ecs_field_is_self(it, (byte) 15);
            boolean isSelf16 = flecs_h.ecs_field_is_self(it, (byte) 16);
            boolean isSelf17 = flecs_h.ecs_field_is_self(it, (byte) 17);

            for (int i = 0; i < iteratorCount; i++) {
                // A field that is not matched on the entity itself holds one shared value, so
                // every row reads offset 0. Self fields are arrays indexed by row: with size 12,
                // row 3 reads at byte 36. Because size is a long, i * size is computed in long
                // arithmetic and cannot overflow int. A zero address means the field has no data,
                // and the callback then gets null for that argument.
                A value0 = arr0.address() == 0 ? null : comp0.read(arr0, isSelf0 ? i * size0 : 0);
                B value1 = arr1.address() == 0 ? null : comp1.read(arr1, isSelf1 ? i * size1 : 0);
                C value2 = arr2.address() == 0 ? null : comp2.read(arr2, isSelf2 ? i * size2 : 0);
                D value3 = arr3.address() == 0 ? null : comp3.read(arr3, isSelf3 ? i * size3 : 0);
                E value4 = arr4.address() == 0 ? null : comp4.read(arr4, isSelf4 ? i * size4 : 0);
                F value5 = arr5.address() == 0 ? null : comp5.read(arr5, isSelf5 ? i * size5 : 0);
                G value6 = arr6.address() == 0 ? null : comp6.read(arr6, isSelf6 ? i * size6 : 0);
                H value7 = arr7.address() == 0 ? null : comp7.read(arr7, isSelf7 ? i * size7 : 0);
                I value8 = arr8.address() == 0 ? null : comp8.read(arr8, isSelf8 ? i * size8 : 0);
                J value9 = arr9.address() == 0 ? null : comp9.read(arr9, isSelf9 ? i * size9 : 0);
                K value10 = arr10.address() == 0 ? null : comp10.read(arr10, isSelf10 ? i * size10 : 0);
                L value11 = arr11.address() == 0 ? null : comp11.read(arr11, isSelf11 ? i * size11 : 0);
                M value12 = arr12.address() == 0 ? null : comp12.read(arr12, isSelf12 ? i * size12 : 0);
                N value13 = arr13.address() == 0 ? null : comp13.read(arr13, isSelf13 ? i * size13 : 0);
                O value14 = arr14.address() == 0 ? null : comp14.read(arr14, isSelf14 ? i * size14 : 0);
                P value15 = arr15.address() == 0 ? null : comp15.read(arr15, isSelf15 ? i * size15 : 0);
                Q value16 = arr16.address() == 0 ? null : comp16.read(arr16, isSelf16 ? i * size16 : 0);
                R value17 = arr17.address() == 0 ? null : comp17.read(arr17, isSelf17 ? i * size17 : 0);

                callback.accept(wrapper, i, value0, value1, value2, value3, value4, value5, value6, value7, value8,
                        value9, value10, value11, value12, value13, value14, value15, value16, value17);
            }
        }, this.world.arena());

        // The callback must be stored in the descriptor before build() runs, because build() reads
        // the descriptor.
        ecs_observer_desc_t.callback(this.desc, action);
        return this.build();
    }

}
