package io.github.meltevan.flecs;
import java.lang.foreign.MemorySegment;

public abstract class ObserverBuilderBase extends QueryTermBuilder<ObserverBuilder> {

    protected final MemorySegment desc;

    // 22-component overload: reads each matched component from the iterator and passes it to the
    // callback, which is then installed as the observer's action.
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V> Observer each(
            Class<A> componentClassA, Class<B> componentClassB, Class<C> componentClassC, Class<D> componentClassD, Class<E> componentClassE, Class<F> componentClassF, Class<G> componentClassG, Class<H> componentClassH, Class<I> componentClassI, Class<J> componentClassJ, Class<K> componentClassK, Class<L> componentClassL, Class<M> componentClassM, Class<N> componentClassN, Class<O> componentClassO, Class<P> componentClassP, Class<Q> componentClassQ, Class<R> componentClassR, Class<S> componentClassS, Class<T> componentClassT, Class<U> componentClassU, Class<V> componentClassV,
            Component22WithIterCallback<A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V> callback) {
        Component<A> component0 = world.componentRegistry().getComponent(componentClassA);
        Component<B> component1 = world.componentRegistry().getComponent(componentClassB);
        Component<C> component2 = world.componentRegistry().getComponent(componentClassC);
        Component<D> component3 = world.componentRegistry().getComponent(componentClassD);
        Component<E> component4 = world.componentRegistry().getComponent(componentClassE);
        Component<F> component5 = world.componentRegistry().getComponent(componentClassF);
        Component<G> component6 = world.componentRegistry().getComponent(componentClassG);
        Component<H> component7 = world.componentRegistry().getComponent(componentClassH);
        Component<I> component8 = world.componentRegistry().getComponent(componentClassI);
        Component<J> component9 = world.componentRegistry().getComponent(componentClassJ);
        Component<K> component10 = world.componentRegistry().getComponent(componentClassK);
        Component<L> component11 = world.componentRegistry().getComponent(componentClassL);
        Component<M> component12 = world.componentRegistry().getComponent(componentClassM);
        Component<N> component13 = world.componentRegistry().getComponent(componentClassN);
        Component<O> component14 = world.componentRegistry().getComponent(componentClassO);
        Component<P> component15 = world.componentRegistry().getComponent(componentClassP);
        Component<Q> component16 = world.componentRegistry().getComponent(componentClassQ);
        Component<R> component17 = world.componentRegistry().getComponent(componentClassR);
        Component<S> component18 = world.componentRegistry().getComponent(componentClassS);
        Component<T> component19 = world.componentRegistry().getComponent(componentClassT);
        Component<U> component20 = world.componentRegistry().getComponent(componentClassU);
        Component<V> component21 = world.componentRegistry().getComponent(componentClassV);

        // Sizes are looked up once while the observer is built. They are captured as effectively
        // final locals, so each callback invocation does no registry lookups.
        long c0 = component0.size();
        long c1 = component1.size();
        long c2 = component2.size();
        long c3 = component3.size();
        long c4 = component4.size();
        long c5 = component5.size();
        long c6 = component6.size();
        long c7 = component7.size();
        long c8 = component8.size();
        long c9 = component9.size();
        long c10 = component10.size();
        long c11 = component11.size();
        long c12 = component12.size();
        long c13 = component13.size();
        long c14 = component14.size();
        long c15 = component15.size();
        long c16 = component16.size();
        long c17 = component17.size();
        long c18 = component18.size();
        long c19 = component19.size();
        long c20 = component20.size();
        long c21 = component21.size();

        // The upcall stub is allocated in the world's arena, so it stays valid for as long as that
        // arena. It captures the twenty-two Component objects and their sizes.
        MemorySegment callbackStub = ecs_iter_action_t.allocate(iterMem -> {
            // A single Iter wrapper is shared by every row of this invocation. The callback tells
            // rows apart by the index i it receives alongside it.
            Iter iter = iterFor(iterMem);
            // Field index k is read with the size of the k-th class argument. The observer's terms
            // must therefore follow the same order as componentClassA through componentClassV, or
            // each pointer is paired with the wrong size and reader.
            MemorySegment p0 = flecs_h.ecs_field_w_size(iterMem, c0, (byte) 0);
            MemorySegment p1 = flecs_h.ecs_field_w_size(iterMem, c1, (byte) 1);
            MemorySegment p2 = flecs_h.ecs_field_w_size(iterMem, c2, (byte) 2);
            MemorySegment p3 = flecs_h.ecs_field_w_size(iterMem, c3, (byte) 3);
            MemorySegment p4 = flecs_h.ecs_field_w_size(iterMem, c4, (byte) 4);
            MemorySegment p5 = flecs_h.ecs_field_w_size(iterMem, c5, (byte) 5);
            MemorySegment p6 = flecs_h.ecs_field_w_size(iterMem, c6, (byte) 6);
            MemorySegment p7 = flecs_h.ecs_field_w_size(iterMem, c7, (byte) 7);
            MemorySegment p8 = flecs_h.ecs_field_w_size(iterMem, c8, (byte) 8);
            MemorySegment p9 = flecs_h.ecs_field_w_size(iterMem, c9, (byte) 9);
            MemorySegment p10 = flecs_h.ecs_field_w_size(iterMem, c10, (byte) 10);
            MemorySegment p11 = flecs_h.ecs_field_w_size(iterMem, c11, (byte) 11);
            MemorySegment p12 = flecs_h.ecs_field_w_size(iterMem, c12, (byte) 12);
            MemorySegment p13 = flecs_h.ecs_field_w_size(iterMem, c13, (byte) 13);
            MemorySegment p14 = flecs_h.ecs_field_w_size(iterMem, c14, (byte) 14);
            MemorySegment p15 = flecs_h.ecs_field_w_size(iterMem, c15, (byte) 15);
            MemorySegment p16 = flecs_h.ecs_field_w_size(iterMem, c16, (byte) 16);
            MemorySegment p17 = flecs_h.ecs_field_w_size(iterMem, c17, (byte) 17);
            MemorySegment p18 = flecs_h.ecs_field_w_size(iterMem, c18, (byte) 18);
            MemorySegment p19 = flecs_h.ecs_field_w_size(iterMem, c19, (byte) 19);
            MemorySegment p20 = flecs_h.ecs_field_w_size(iterMem, c20, (byte) 20);
            MemorySegment p21 = flecs_h.ecs_field_w_size(iterMem, c21, (byte) 21);
            // The row count is read fresh on each invocation because every batch can hold a
            // different number of entities. When the count is zero, the callback is never reached.
            int count = ecs_iter_t.count(iterMem);
            // The self flag is fixed for the whole batch, so it is read once per field here rather
            // than once per row inside the loop.
            boolean s0 = flecs_h.ecs_field_is_self(iterMem, (byte) 0);
            boolean s1 = flecs_h.ecs_field_is_self(iterMem, (byte) 1);
            boolean s2 = flecs_h.ecs_field_is_self(iterMem, (byte) 2);
            boolean s3 = flecs_h.ecs_field_is_self(iterMem, (byte) 3);
            boolean s4 = flecs_h.ecs_field_is_self(iterMem, (byte) 4);
            boolean s5 = flecs_h.ecs_field_is_self(iterMem, (byte) 5);
            boolean s6 = flecs_h.ecs_field_is_self(iterMem, (byte) 6);
            boolean s7 = flecs_h.ecs_field_is_self(iterMem, (byte) 7);
            boolean s8 = flecs_h.ecs_field_is_self(iterMem, (byte) 8);
            boolean s9 = flecs_h.ecs_field_is_self(iterMem, (byte) 9);
            boolean s10 = flecs_h.ecs_field_is_self(iterMem, (byte) 10);
            boolean s11 = flecs_h.ecs_field_is_self(iterMem, (byte) 11);
            boolean s12 = flecs_h.ecs_field_is_self(iterMem, (byte) 12);
            boolean s13 = flecs_h.ecs_field_is_self(iterMem, (byte) 13);
            boolean s14 = flecs_h.ecs_field_is_self(iterMem, (byte) 14);
            boolean s15 = flecs_h.ecs_field_is_self(iterMem, (byte) 15);
            boolean s16 = flecs_h.ecs_field_is_self(iterMem, (byte) 16);
            boolean s17 = flecs_h.ecs_field_is_self(iterMem, (byte) 17);
            boolean s18 = flecs_h.ecs_field_is_self(iterMem, (byte) 18);
            boolean s19 = flecs_h.ecs_field_is_self(iterMem, (byte) 19);
            boolean s20 = flecs_h.ecs_field_is_self(iterMem, (byte) 20);
            boolean s21 = flecs_h.ecs_field_is_self(iterMem, (byte) 21);
            for (int i = 0; i < count; i++) {
                // A zero field address yields null instead of a read. When the field is owned by
                // the matched entities (self), row i sits at i * size; otherwise one shared value
                // serves every row, so the offset stays 0. Example: with an 8-byte component at
                // row 3, a self field reads at offset 24 and a non-self field at 0.
                A comp0 = (p0.address() == 0) ? null : component0.read(p0, (s0 ? i : 0) * c0);
                B comp1 = (p1.address() == 0) ? null : component1.read(p1, (s1 ? i : 0) * c1);
                C comp2 = (p2.address() == 0) ? null : component2.read(p2, (s2 ? i : 0) * c2);
                D comp3 = (p3.address() == 0) ? null : component3.read(p3, (s3 ? i : 0) * c3);
                E comp4 = (p4.address() == 0) ? null : component4.read(p4, (s4 ? i : 0) * c4);
                F comp5 = (p5.address() == 0) ? null : component5.read(p5, (s5 ? i : 0) * c5);
                G comp6 = (p6.address() == 0) ? null : component6.read(p6, (s6 ? i : 0) * c6);
                H comp7 = (p7.address() == 0) ? null : component7.read(p7, (s7 ? i : 0) * c7);
                I comp8 = (p8.address() == 0) ? null : component8.read(p8, (s8 ? i : 0) * c8);
                J comp9 = (p9.address() == 0) ? null : component9.read(p9, (s9 ? i : 0) * c9);
                K comp10 = (p10.address() == 0) ? null : component10.read(p10, (s10 ? i : 0) * c10);
                L comp11 = (p11.address() == 0) ? null : component11.read(p11, (s11 ? i : 0) * c11);
                M comp12 = (p12.address() == 0) ? null : component12.read(p12, (s12 ? i : 0) * c12);
                N comp13 = (p13.address() == 0) ? null : component13.read(p13, (s13 ? i : 0) * c13);
                O comp14 = (p14.address() == 0) ? null : component14.read(p14, (s14 ? i : 0) * c14);
                P comp15 = (p15.address() == 0) ? null : component15.read(p15, (s15 ? i : 0) * c15);
                Q comp16 = (p16.address() == 0) ? null : component16.read(p16, (s16 ? i : 0) * c16);
                R comp17 = (p17.address() == 0) ? null : component17.read(p17, (s17 ? i : 0) * c17);
                S comp18 = (p18.address() == 0) ? null : component18.read(p18, (s18 ? i : 0) * c18);
                T comp19 = (p19.address() == 0) ? null : component19.read(p19, (s19 ? i : 0) * c19);
                U comp20 = (p20.address() == 0) ? null : component20.read(p20, (s20 ? i : 0) * c20);
                V comp21 = (p21.address() == 0) ? null : component21.read(p21, (s21 ? i : 0) * c21);
                // The callback runs once per row, with that row's values in class-argument order.
                // Any argument may be null when its field had no data.
                callback.accept(iter, i, comp0, comp1, comp2, comp3, comp4, comp5, comp6, comp7, comp8, comp9, comp10, comp11, comp12, comp13, comp14, comp15, comp16, comp17, comp18, comp19, comp20, comp21);
            }
        }, world.arena());

        // The stub has to be stored in the descriptor before build(), since build() creates the
        // observer from the descriptor's current contents.
        ecs_observer_desc_t.callback(desc, callbackStub);
        return build();
    }
}
