package io.github.meltevan.flecs;

import java.lang.foreign.MemorySegment;

public abstract class ObserverBuilderBase extends QueryTermBuilder<ObserverBuilder> {

    protected final MemorySegment desc;

    // Builds the observer over 22 components. Each component is handed to the callback as a view
    // that is reused and moved from row to row.
    @SuppressWarnings("unchecked")
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V,
            V_A extends ComponentView, V_B extends ComponentView, V_C extends ComponentView, V_D extends ComponentView,
            V_E extends ComponentView, V_F extends ComponentView, V_G extends ComponentView, V_H extends ComponentView,
            V_I extends ComponentView, V_J extends ComponentView, V_K extends ComponentView, V_L extends ComponentView,
            V_M extends ComponentView, V_N extends ComponentView, V_O extends ComponentView, V_P extends ComponentView,
            V_Q extends ComponentView, V_R extends ComponentView, V_S extends ComponentView, V_T extends ComponentView,
            V_U extends ComponentView, V_V extends ComponentView> Observer eachView(
            Class<A> t1, Class<B> t2, Class<C> t3,
            Class<D> t4, Class<E> t5, Class<F> t6,
            Class<G> t7, Class<H> t8, Class<I> t9,
            Class<J> t10, Class<K> t11, Class<L> t12,
            Class<M> t13, Class<N> t14, Class<O> t15,
            Class<P> t16, Class<Q> t17, Class<R> t18,
            Class<S> t19, Class<T> t20, Class<U> t21,
            Class<V> t22,
            ComponentView22WithIterCallback<V_A, V_B, V_C, V_D, V_E, V_F, V_G, V_H, V_I, V_J, V_K, V_L,
                    V_M, V_N, V_O, V_P, V_Q, V_R, V_S, V_T, V_U, V_V> viewCallback) {

        // Registry lookups happen once here, so the native callback only captures the classes, the
        // sizes and the callback itself.
        Component<?> c1 = world.componentRegistry().getComponent(t1);
        Component<?> c2 = world.componentRegistry().getComponent(t2);
        Component<?> c3 = world.componentRegistry().getComponent(t3);
        Component<?> c4 = world.componentRegistry().getComponent(t4);
        Component<?> c5 = world.componentRegistry().getComponent(t5);
        Component<?> c6 = world.componentRegistry().getComponent(t6);
        Component<?> c7 = world.componentRegistry().getComponent(t7);
        Component<?> c8 = world.componentRegistry().getComponent(t8);
        Component<?> c9 = world.componentRegistry().getComponent(t9);
        Component<?> c10 = world.componentRegistry().getComponent(t10);
        Component<?> c11 = world.componentRegistry().getComponent(t11);
        Component<?> c12 = world.componentRegistry().getComponent(t12);
        Component<?> c13 = world.componentRegistry().getComponent(t13);
        Component<?> c14 = world.componentRegistry().getComponent(t14);
        Component<?> c15 = world.componentRegistry().getComponent(t15);
        Component<?> c16 = world.componentRegistry().getComponent(t16);
        Component<?> c17 = world.componentRegistry().getComponent(t17);
        Component<?> c18 = world.componentRegistry().getComponent(t18);
        Component<?> c19 = world.componentRegistry().getComponent(t19);
        Component<?> c20 = world.componentRegistry().getComponent(t20);
        Component<?> c21 = world.componentRegistry().getComponent(t21);
        Component<?> c22 = world.componentRegistry().getComponent(t22);

        // Sizes are read once when the observer is built, not on every call. Each one is both the
        // size argument to ecs_field_w_size and the byte stride between rows: with size 12, row 3
        // starts at base + 36.
        long s1 = c1.size();
        long s2 = c2.size();
        long s3 = c3.size();
        long s4 = c4.size();
        long s5 = c5.size();
        long s6 = c6.size();
        long s7 = c7.size();
        long s8 = c8.size();
        long s9 = c9.size();
        long s10 = c10.size();
        long s11 = c11.size();
        long s12 = c12.size();
        long s13 = c13.size();
        long s14 = c14.size();
        long s15 = c15.size();
        long s16 = c16.size();
        long s17 = c17.size();
        long s18 = c18.size();
        long s19 = c19.size();
        long s20 = c20.size();
        long s21 = c21.size();
        long s22 = c22.size();

        // The upcall stub is allocated in the world's arena, so it stays valid only while that
        // arena is open.
        MemorySegment viewCb = ecs_iter_action_t.allocate((it) -> {
            // Views may only be acquired inside the enter/exit bracket. The finally block below
            // pairs every enter with an exit, even when the callback throws.
            world.viewCache().enterIteration();
            try {
                @SuppressWarnings("unchecked")
                V_A v1 = (V_A) world.viewCache().acquireComponentMutView(t1);
                @SuppressWarnings("unchecked")
                V_B v2 = (V_B) world.viewCache().acquireComponentMutView(t2);
                @SuppressWarnings("unchecked")
                V_C v3 = (V_C) world.viewCache().acquireComponentMutView(t3);
                @SuppressWarnings("unchecked")
                V_D v4 = (V_D) world.viewCache().acquireComponentMutView(t4);
                @SuppressWarnings("unchecked")
                V_E v5 = (V_E) world.viewCache().acquireComponentMutView(t5);
                @SuppressWarnings("unchecked")
                V_F v6 = (V_F) world.viewCache().acquireComponentMutView(t6);
                @SuppressWarnings("unchecked")
                V_G v7 = (V_G) world.viewCache().acquireComponentMutView(t7);
                @SuppressWarnings("unchecked")
                V_H v8 = (V_H) world.viewCache().acquireComponentMutView(t8);
                @SuppressWarnings("unchecked")
                V_I v9 = (V_I) world.viewCache().acquireComponentMutView(t9);
                @SuppressWarnings("unchecked")
                V_J v10 = (V_J) world.viewCache().acquireComponentMutView(t10);
                @SuppressWarnings("unchecked")
                V_K v11 = (V_K) world.viewCache().acquireComponentMutView(t11);
                @SuppressWarnings("unchecked")
                V_L v12 = (V_L) world.viewCache().acquireComponentMutView(t12);
                @SuppressWarnings("unchecked")
                V_M v13 = (V_M) world.viewCache().acquireComponentMutView(t13);
                @SuppressWarnings("unchecked")
                V_N v14 = (V_N) world.viewCache().acquireComponentMutView(t14);
                @SuppressWarnings("unchecked")
                V_O v15 = (V_O) world.viewCache().acquireComponentMutView(t15);
                @SuppressWarnings("unchecked")
                V_P v16 = (V_P) world.viewCache().acquireComponentMutView(t16);
                @SuppressWarnings("unchecked")
                V_Q v17 = (V_Q) world.viewCache().acquireComponentMutView(t17);
                @SuppressWarnings("unchecked")
                V_R v18 = (V_R) world.viewCache().acquireComponentMutView(t18);
                @SuppressWarnings("unchecked")
                V_S v19 = (V_S) world.viewCache().acquireComponentMutView(t19);
                @SuppressWarnings("unchecked")
                V_T v20 = (V_T) world.viewCache().acquireComponentMutView(t20);
                @SuppressWarnings("unchecked")
                V_U v21 = (V_U) world.viewCache().acquireComponentMutView(t21);
                @SuppressWarnings("unchecked")
                V_V v22 = (V_V) world.viewCache().acquireComponentMutView(t22);

                // One Iter wrapper is shared by every row of this call.
                Iter iter = iterFor(it);

                // Field k-1 is read with the size of the k-th class, so t1..t22 must be given in
                // the same order as the observer's terms, or a view reads another component's
                // memory with the wrong stride.
                long b1 = flecs_h.ecs_field_w_size(it, s1, (byte) 0).address();
                long b2 = flecs_h.ecs_field_w_size(it, s2, (byte) 1).address();
                long b3 = flecs_h.ecs_field_w_size(it, s3, (byte) 2).address();
                long b4 = flecs_h.ecs_field_w_size(it, s4, (byte) 3).address();
                long b5 = flecs_h.ecs_field_w_size(it, s5, (byte) 4).address();
                long b6 = flecs_h.ecs_field_w_size(it, s6, (byte) 5).address();
                long b7 = flecs_h.ecs_field_w_size(it, s7, (byte) 6).address();
                long b8 = flecs_h.ecs_field_w_size(it, s8, (byte) 7).address();
                long b9 = flecs_h.ecs_field_w_size(it, s9, (byte) 8).address();
                long b10 = flecs_h.ecs_field_w_size(it, s10, (byte) 9).address();
                long b11 = flecs_h.ecs_field_w_size(it, s11, (byte) 10).address();
                long b12 = flecs_h.ecs_field_w_size(it, s12, (byte) 11).address();
                long b13 = flecs_h.ecs_field_w_size(it, s13, (byte) 12).address();
                long b14 = flecs_h.ecs_field_w_size(it, s14, (byte) 13).address();
                long b15 = flecs_h.ecs_field_w_size(it, s15, (byte) 14).address();
                long b16 = flecs_h.ecs_field_w_size(it, s16, (byte) 15).address();
                long b17 = flecs_h.ecs_field_w_size(it, s17, (byte) 16).address();
                long b18 = flecs_h.ecs_field_w_size(it, s18, (byte) 17).address();
                long b19 = flecs_h.ecs_field_w_size(it, s19, (byte) 18).address();
                long b20 = flecs_h.ecs_field_w_size(it, s20, (byte) 19).address();
                long b21 = flecs_h.ecs_field_w_size(it, s21, (byte) 20).address();
                long b22 = flecs_h.ecs_field_w_size(it, s22, (byte) 21).address();

                // With a count of zero the loop body never runs. The views are still acquired and
                // released, and shared fields still get their base address.
                int count = ecs_iter_t.count(it);

                // False means the field's data does not belong to the iterated entities, so there
                // is one value for the whole batch instead of one per row.
                boolean self1 = flecs_h.ecs_field_is_self(it, (byte) 0);
                boolean self2 = flecs_h.ecs_field_is_self(it, (byte) 1);
                boolean self3 = flecs_h.ecs_field_is_self(it, (byte) 2);
                boolean self4 = flecs_h.ecs_field_is_self(it, (byte) 3);
                boolean self5 = flecs_h.ecs_field_is_self(it, (byte) 4);
                boolean self6 = flecs_h.ecs_field_is_self(it, (byte) 5);
                boolean self7 = flecs_h.ecs_field_is_self(it, (byte) 6);
                boolean self8 = flecs_h.ecs_field_is_self(it, (byte) 7);
                boolean self9 = flecs_h.ecs_field_is_self(it, (byte) 8);
                boolean self10 = flecs_h.ecs_field_is_self(it, (byte) 9);
                boolean self11 = flecs_h.ecs_field_is_self(it, (byte) 10);
                boolean self12 = flecs_h.ecs_field_is_self(it, (byte) 11);
                boolean self13 = flecs_h.ecs_field_is_self(it, (byte) 12);
                boolean self14 = flecs_h.ecs_field_is_self(it, (byte) 13);
                boolean self15 = flecs_h.ecs_field_is_self(it, (byte) 14);
                boolean self16 = flecs_h.ecs_field_is_self(it, (byte) 15);
                boolean self17 = flecs_h.ecs_field_is_self(it, (byte) 16);
                boolean self18 = flecs_h.ecs_field_is_self(it, (byte) 17);
                boolean self19 = flecs_h.ecs_field_is_self(it, (byte) 18);
                boolean self20 = flecs_h.ecs_field_is_self(it, (byte) 19);
                boolean self21 = flecs_h.ecs_field_is_self(it, (byte) 20);
                boolean self22 = flecs_h.ecs_field_is_self(it, (byte) 21);

                // Fields not owned by the entity (shared) keep one fixed address for all rows.
                long step1 = self1 ? s1 : 0;
                long cursor1 = b1;
                // A shared view is pointed once here and never moved inside the loop, because its
                // step is zero.
                if (!self1) v1.setBaseAddress(b1);

                long step2 = self2 ? s2 : 0;
                long cursor2 = b2;
                if (!self2) v2.setBaseAddress(b2);

                long step3 = self3 ? s3 : 0;
                long cursor3 = b3;
                if (!self3) v3.setBaseAddress(b3);

                long step4 = self4 ? s4 : 0;
                long cursor4 = b4;
                if (!self4) v4.setBaseAddress(b4);

                long step5 = self5 ? s5 : 0;
                long cursor5 = b5;
                if (!self5) v5.setBaseAddress(b5);

                long step6 = self6 ? s6 : 0;
                long cursor6 = b6;
                if (!self6) v6.setBaseAddress(b6);

                long step7 = self7 ? s7 : 0;
                long cursor7 = b7;
                if (!self7) v7.setBaseAddress(b7);

                long step8 = self8 ? s8 : 0;
                long cursor8 = b8;
                if (!self8) v8.setBaseAddress(b8);

                long step9 = self9 ? s9 : 0;
                long cursor9 = b9;
                if (!self9) v9.setBaseAddress(b9);

                long step10 = self10 ? s10 : 0;
                long cursor10 = b10;
                if (!self10) v10.setBaseAddress(b10);

                long step11 = self11 ? s11 : 0;
                long cursor11 = b11;
                if (!self11) v11.setBaseAddress(b11);

                long step12 = self12 ? s12 : 0;
                long cursor12 = b12;
                if (!self12) v12.setBaseAddress(b12);

                long step13 = self13 ? s13 : 0;
                long cursor13 = b13;
                if (!self13) v13.setBaseAddress(b13);

                long step14 = self14 ? s14 : 0;
                long cursor14 = b14;
                if (!self14) v14.setBaseAddress(b14);

                long step15 = self15 ? s15 : 0;
                long cursor15 = b15;
                if (!self15) v15.setBaseAddress(b15);

                long step16 = self16 ? s16 : 0;
                long cursor16 = b16;
                if (!self16) v16.setBaseAddress(b16);

                long step17 = self17 ? s17 : 0;
                long cursor17 = b17;
                if (!self17) v17.setBaseAddress(b17);

                long step18 = self18 ? s18 : 0;
                long cursor18 = b18;
                if (!self18) v18.setBaseAddress(b18);

                long step19 = self19 ? s19 : 0;
                long cursor19 = b19;
                if (!self19) v19.setBaseAddress(b19);

                long step20 = self20 ? s20 : 0;
                long cursor20 = b20;
                if (!self20) v20.setBaseAddress(b20);

                long step21 = self21 ? s21 : 0;
                long cursor21 = b21;
                if (!self21) v21.setBaseAddress(b21);

                long step22 = self22 ? s22 : 0;
                long cursor22 = b22;
                if (!self22) v22.setBaseAddress(b22);

                // Only owned fields are re-pointed on each row. Shared views keep the address set
                // before the loop.
                for (int i = 0; i < count; i++) {
                    if (self1) v1.setBaseAddress(cursor1);
                    if (self2) v2.setBaseAddress(cursor2);
                    if (self3) v3.setBaseAddress(cursor3);
                    if (self4) v4.setBaseAddress(cursor4);
                    if (self5) v5.setBaseAddress(cursor5);
                    if (self6) v6.setBaseAddress(cursor6);
                    if (self7) v7.setBaseAddress(cursor7);
                    if (self8) v8.setBaseAddress(cursor8);
                    if (self9) v9.setBaseAddress(cursor9);
                    if (self10) v10.setBaseAddress(cursor10);
                    if (self11) v11.setBaseAddress(cursor11);
                    if (self12) v12.setBaseAddress(cursor12);
                    if (self13) v13.setBaseAddress(cursor13);
                    if (self14) v14.setBaseAddress(cursor14);
                    if (self15) v15.setBaseAddress(cursor15);
                    if (self16) v16.setBaseAddress(cursor16);
                    if (self17) v17.setBaseAddress(cursor17);
                    if (self18) v18.setBaseAddress(cursor18);
                    if (self19) v19.setBaseAddress(cursor19);
                    if (self20) v20.setBaseAddress(cursor20);
                    if (self21) v21.setBaseAddress(cursor21);
                    if (self22) v22.setBaseAddress(cursor22);

                    // At this point every view is positioned at row i. The index is passed so the
                    // callback can use it together with iter.
                    viewCallback.accept(iter, i, v1, v2, v3, v4, v5, v6, v7, v8,
                            v9, v10, v11, v12, v13, v14, v15, v16, v17, v18,
                            v19, v20, v21, v22);

                    // Cursors advance only after the callback returns. With a 16-byte component,
                    // row 0 is at b1, row 1 at b1 + 16, row 2 at b1 + 32, while a shared cursor
                    // stays at its base.
                    cursor1 += step1;
                    cursor2 += step2;
                    cursor3 += step3;
                    cursor4 += step4;
                    cursor5 += step5;
                    cursor6 += step6;
                    cursor7 += step7;
                    cursor8 += step8;
                    cursor9 += step9;
                    cursor10 += step10;
                    cursor11 += step11;
                    cursor12 += step12;
                    cursor13 += step13;
                    cursor14 += step14;
                    cursor15 += step15;
                    cursor16 += step16;
                    cursor17 += step17;
                    cursor18 += step18;
                    cursor19 += step19;
                    cursor20 += step20;
                    cursor21 += step21;
                    cursor22 += step22;
                }
            } finally {
                // Runs on both normal and exceptional exit, so the view cache's iteration state
                // stays balanced across callbacks.
                world.viewCache().exitIteration();
            }
        }, world.arena());

        // The callback has to be stored in the descriptor before build(), which creates the
        // observer from the descriptor.
        ecs_observer_desc_t.callback(desc, viewCb);

        return build();
    }
}
