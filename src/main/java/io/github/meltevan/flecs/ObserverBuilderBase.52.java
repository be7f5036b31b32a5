package io.github.meltevan.flecs;

import java.lang.foreign.MemorySegment;

/**
 * Abstract base for observer builders. It holds the native observer descriptor that the builder
 * methods fill in before the observer is built.
 */
public abstract class ObserverBuilderBase extends QueryTermBuilder<ObserverBuilder> {
    /**
     * Native ecs_observer_desc_t this builder writes into. eachView stores the callback stub here
     * before it calls build().
     */
    protected final MemorySegment desc;

    /**
     * Builds an observer whose callback receives twenty mutable component views per entity,
     * together with the current iterator and row index.
     */
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T,
            VA extends ComponentView, VB extends ComponentView, VC extends ComponentView, VD extends ComponentView, VE extends ComponentView,
            VF extends ComponentView, VG extends ComponentView, VH extends ComponentView, VI extends ComponentView, VJ extends ComponentView,
            VK extends ComponentView, VL extends ComponentView, VM extends ComponentView, VN extends ComponentView, VO extends ComponentView,
            VP extends ComponentView, VQ extends ComponentView, VR extends ComponentView, VS extends ComponentView, VT extends ComponentView>
    Observer eachView(final Class<A> class0, final Class<B> class1, final Class<C> class2, final Class<D> class3, final Class<E> class4,
                      final Class<F> class5, final Class<G> class6, final Class<H> class7, final Class<I> class8, final Class<J> class9,
                      final Class<K> class10, final Class<L> class11, final Class<M> class12, final Class<N> class13, final Class<O> class14,
                      final Class<P> class15, final Class<Q> class16, final Class<R> class17, final Class<S> class18, final Class<T> class19,
                      final ComponentView20WithIterCallback<VA, VB, VC, VD, VE, VF, VG, VH, VI, VJ, VK, VL, VM, VN, VO, VP, VQ, VR, VS, VT> callback) {
        // Components are resolved once, when the observer is built, not on each event. The
        // position of each class sets its field index, so class0..class19 must follow the order of
        // the query terms.
        Component<?> component0 = world.componentRegistry().getComponent(class0);
        Component<?> component1 = world.componentRegistry().getComponent(class1);
        Component<?> component2 = world.componentRegistry().getComponent(class2);
        Component<?> component3 = world.componentRegistry().getComponent(class3);
        Component<?> component4 = world.componentRegistry().getComponent(class4);
        Component<?> component5 = world.componentRegistry().getComponent(class5);
        Component<?> component6 = world.componentRegistry().getComponent(class6);
        Component<?> component7 = world.componentRegistry().getComponent(class7);
        Component<?> component8 = world.componentRegistry().getComponent(class8);
        Component<?> component9 = world.componentRegistry().getComponent(class9);
        Component<?> component10 = world.componentRegistry().getComponent(class10);
        Component<?> component11 = world.componentRegistry().getComponent(class11);
        Component<?> component12 = world.componentRegistry().getComponent(class12);
        Component<?> component13 = world.componentRegistry().getComponent(class13);
        Component<?> component14 = world.componentRegistry().getComponent(class14);
        Component<?> component15 = world.componentRegistry().getComponent(class15);
        Component<?> component16 = world.componentRegistry().getComponent(class16);
        Component<?> component17 = world.componentRegistry().getComponent(class17);
        Component<?> component18 = world.componentRegistry().getComponent(class18);
        Component<?> component19 = world.componentRegistry().getComponent(class19);
        // Element sizes are read once and captured by the callback. They serve both as the size
        // checked by ecs_field_w_size and as the per-row stride.
        final long structSize0 = component0.size();
        final long structSize1 = component1.size();
        final long structSize2 = component2.size();
        final long structSize3 = component3.size();
        final long structSize4 = component4.size();
        final long structSize5 = component5.size();
        final long structSize6 = component6.size();
        final long structSize7 = component7.size();
        final long structSize8 = component8.size();
        final long structSize9 = component9.size();
        final long structSize10 = component10.size();
        final long structSize11 = component11.size();
        final long structSize12 = component12.size();
        final long structSize13 = component13.size();
        final long structSize14 = component14.size();
        final long structSize15 = component15.size();
        final long structSize16 = component16.size();
        final long structSize17 = component17.size();
        final long structSize18 = component18.size();
        final long structSize19 = component19.size();

        // The stub is allocated in the world arena, so it stays valid for as long as that arena
        // does. Everything it captures (classes, sizes, the callback) is fixed at build time.
        MemorySegment callbackStub = ecs_iter_action_t.allocate((iterPointer) -> {
            // Every enterIteration is paired with the exitIteration in the finally block. An
            // exception thrown from the user callback therefore still leaves the view cache
            // balanced.
            world.viewCache().enterIteration();
            try {
                // One view object per component serves every row of this invocation, and only its
                // base address moves. A view kept past its accept call will point at a later row.
                // The unchecked cast is not checked against VA here. A wrong view type surfaces
                // only when the callback uses the view as its declared type.
                final VA view0 = (VA) world.viewCache().acquireComponentMutView(class0);
                final VB view1 = (VB) world.viewCache().acquireComponentMutView(class1);
                final VC view2 = (VC) world.viewCache().acquireComponentMutView(class2);
                final VD view3 = (VD) world.viewCache().acquireComponentMutView(class3);
                final VE view4 = (VE) world.viewCache().acquireComponentMutView(class4);
                final VF view5 = (VF) world.viewCache().acquireComponentMutView(class5);
                final VG view6 = (VG) world.viewCache().acquireComponentMutView(class6);
                final VH view7 = (VH) world.viewCache().acquireComponentMutView(class7);
                final VI view8 = (VI) world.viewCache().acquireComponentMutView(class8);
                final VJ view9 = (VJ) world.viewCache().acquireComponentMutView(class9);
                final VK view10 = (VK) world.viewCache().acquireComponentMutView(class10);
                final VL view11 = (VL) world.viewCache().acquireComponentMutView(class11);
                final VM view12 = (VM) world.viewCache().acquireComponentMutView(class12);
                final VN view13 = (VN) world.viewCache().acquireComponentMutView(class13);
                final VO view14 = (VO) world.viewCache().acquireComponentMutView(class14);
                final VP view15 = (VP) world.viewCache().acquireComponentMutView(class15);
                final VQ view16 = (VQ) world.viewCache().acquireComponentMutView(class16);
                final VR view17 = (VR) world.viewCache().acquireComponentMutView(class17);
                final VS view18 = (VS) world.viewCache().acquireComponentMutView(class18);
                final VT view19 = (VT) world.viewCache().acquireComponentMutView(class19);

                // One Iter wraps this native iterator for all rows. The row is given to the
                // callback separately as i.
                final Iter iter = iterFor(iterPointer);
                // The field index passed as a byte matches the term position (0..19), the same
                // position the component lookups above use.
                final long fieldPtr0 = flecs_h.ecs_field_w_size(iterPointer, structSize0, (byte) 0).address();
                final long fieldPtr1 = flecs_h.ecs_field_w_size(iterPointer, structSize1, (byte) 1).address();
                final long fieldPtr2 = flecs_h.ecs_field_w_size(iterPointer, structSize2, (byte) 2).address();
                final long fieldPtr3 = flecs_h.ecs_field_w_size(iterPointer, structSize3, (byte) 3).address();
                final long fieldPtr4 = flecs_h.ecs_field_w_size(iterPointer, structSize4, (byte) 4).address();
                final long fieldPtr5 = flecs_h.ecs_field_w_size(iterPointer, structSize5, (byte) 5).address();
                final long fieldPtr6 = flecs_h.ecs_field_w_size(iterPointer, structSize6, (byte) 6).address();
                final long fieldPtr7 = flecs_h.ecs_field_w_size(iterPointer, structSize7, (byte) 7).address();
                final long fieldPtr8 = flecs_h.ecs_field_w_size(iterPointer, structSize8, (byte) 8).address();
                final long fieldPtr9 = flecs_h.ecs_field_w_size(iterPointer, structSize9, (byte) 9).address();
                final long fieldPtr10 = flecs_h.ecs_field_w_size(iterPointer, structSize10, (byte) 10).address();
                final long fieldPtr11 = flecs_h.ecs_field_w_size(iterPointer, structSize11, (byte) 11).address();
                final long fieldPtr12 = flecs_h.ecs_field_w_size(iterPointer, structSize12, (byte) 12).address();
                final long fieldPtr13 = flecs_h.ecs_field_w_size(iterPointer, structSize13, (byte) 13).address();
                final long fieldPtr14 = flecs_h.ecs_field_w_size(iterPointer, structSize14, (byte) 14).address();
                final long fieldPtr15 = flecs_h.ecs_field_w_size(iterPointer, structSize15, (byte) 15).address();
                final long fieldPtr16 = flecs_h.ecs_field_w_size(iterPointer, structSize16, (byte) 16).address();
                final long fieldPtr17 = flecs_h.ecs_field_w_size(iterPointer, structSize17, (byte) 17).address();
                final long fieldPtr18 = flecs_h.ecs_field_w_size(iterPointer, structSize18, (byte) 18).address();
                final long fieldPtr19 = flecs_h.ecs_field_w_size(iterPointer, structSize19, (byte) 19).address();
                // Number of rows in this batch. When it is zero the loop does not run and the
                // callback is never called, although views were still acquired and fields read.
                final int iterationCount = ecs_iter_t.count(iterPointer);

                // A self field is stored per row on the matched entities. A non-self field comes
                // from another source and provides a single value shared by every row in the
                // batch.
                final boolean isSelf0 = flecs_h.ecs_field_is_self(iterPointer, (byte) 0);
                final boolean isSelf1 = flecs_h.ecs_field_is_self(iterPointer, (byte) 1);
                final boolean isSelf2 = flecs_h.ecs_field_is_self(iterPointer, (byte) 2);
                final boolean isSelf3 = flecs_h.ecs_field_is_self(iterPointer, (byte) 3);
                final boolean isSelf4 = flecs_h.ecs_field_is_self(iterPointer, (byte) 4);
                final boolean isSelf5 = flecs_h.ecs_field_is_self(iterPointer, (byte) 5);
                final boolean isSelf6 = flecs_h.ecs_field_is_self(iterPointer, (byte) 6);
                final boolean isSelf7 = flecs_h.ecs_field_is_self(iterPointer, (byte) 7);
                final boolean isSelf8 = flecs_h.ecs_field_is_self(iterPointer, (byte) 8);
                final boolean isSelf9 = flecs_h.ecs_field_is_self(iterPointer, (byte) 9);
                final boolean isSelf10 = flecs_h.ecs_field_is_self(iterPointer, (byte) 10);
                final boolean isSelf11 = flecs_h.ecs_field_is_self(iterPointer, (byte) 11);
                final boolean isSelf12 = flecs_h.ecs_field_is_self(iterPointer, (byte) 12);
                final boolean isSelf13 = flecs_h.ecs_field_is_self(iterPointer, (byte) 13);
                final boolean isSelf14 = flecs_h.ecs_field_is_self(iterPointer, (byte) 14);
                final boolean isSelf15 = flecs_h.ecs_field_is_self(iterPointer, (byte) 15);
                final boolean isSelf16 = flecs_h.ecs_field_is_self(iterPointer, (byte) 16);
                final boolean isSelf17 = flecs_h.ecs_field_is_self(iterPointer, (byte) 17);
                final boolean isSelf18 = flecs_h.ecs_field_is_self(iterPointer, (byte) 18);
                final boolean isSelf19 = flecs_h.ecs_field_is_self(iterPointer, (byte) 19);

                // Self fields step by one element per row. For example, with structSize0 = 12 and
                // fieldPtr0 = 0x1000, the rows sit at 0x1000, 0x100C, 0x1018. A non-self field
                // gets stride 0 and keeps pointing at its single value.
                final long stride0 = isSelf0 ? structSize0 : 0L;
                long currentPtr0 = fieldPtr0;
                // A non-self view is pointed at its shared value once, here. The loop below only
                // repositions self views.
                if (!isSelf0) {
                    view0.setBaseAddress(fieldPtr0);
                }

                final long stride1 = isSelf1 ? structSize1 : 0L;
                long currentPtr1 = fieldPtr1;
                if (!isSelf1) {
                    view1.setBaseAddress(fieldPtr1);
                }

                final long stride2 = isSelf2 ? structSize2 : 0L;
                long currentPtr2 = fieldPtr2;
                if (!isSelf2) {
                    view2.setBaseAddress(fieldPtr2);
                }

                final long stride3 = isSelf3 ? structSize3 : 0L;
                long currentPtr3 = fieldPtr3;
                if (!isSelf3) {
                    view3.setBaseAddress(fieldPtr3);
                }

                final long stride4 = isSelf4 ? structSize4 : 0L;
                long currentPtr4 = fieldPtr4;
                if (!isSelf4) {
                    view4.setBaseAddress(fieldPtr4);
                }

                final long stride5 = isSelf5 ? structSize5 : 0L;
                long currentPtr5 = fieldPtr5;
                if (!isSelf5) {
                    view5.setBaseAddress(fieldPtr5);
                }

                final long stride6 = isSelf6 ? structSize6 : 0L;
                long currentPtr6 = fieldPtr6;
                if (!isSelf6) {
                    view6.setBaseAddress(fieldPtr6);
                }

                final long stride7 = isSelf7 ? structSize7 : 0L;
                long currentPtr7 = fieldPtr7;
                if (!isSelf7) {
                    view7.setBaseAddress(fieldPtr7);
                }

                final long stride8 = isSelf8 ? structSize8 : 0L;
                long currentPtr8 = fieldPtr8;
                if (!isSelf8) {
                    view8.setBaseAddress(fieldPtr8);
                }

                final long stride9 = isSelf9 ? structSize9 : 0L;
                long currentPtr9 = fieldPtr9;
                if (!isSelf9) {
                    view9.setBaseAddress(fieldPtr9);
                }

                final long stride10 = isSelf10 ? structSize10 : 0L;
                long currentPtr10 = fieldPtr10;
                if (!isSelf10) {
                    view10.setBaseAddress(fieldPtr10);
                }

                final long stride11 = isSelf11 ? structSize11 : 0L;
                long currentPtr11 = fieldPtr11;
                if (!isSelf11) {
                    view11.setBaseAddress(fieldPtr11);
                }

                final long stride12 = isSelf12 ? structSize12 : 0L;
                long currentPtr12 = fieldPtr12;
                if (!isSelf12) {
                    view12.setBaseAddress(fieldPtr12);
                }

                final long stride13 = isSelf13 ? structSize13 : 0L;
                long currentPtr13 = fieldPtr13;
                if (!isSelf13) {
                    view13.setBaseAddress(fieldPtr13);
                }

                final long stride14 = isSelf14 ? structSize14 : 0L;
                long currentPtr14 = fieldPtr14;
                if (!isSelf14) {
                    view14.setBaseAddress(fieldPtr14);
                }

                final long stride15 = isSelf15 ? structSize15 : 0L;
                long currentPtr15 = fieldPtr15;
                if (!isSelf15) {
                    view15.setBaseAddress(fieldPtr15);
                }

                final long stride16 = isSelf16 ? structSize16 : 0L;
                long currentPtr16 = fieldPtr16;
                if (!isSelf16) {
                    view16.setBaseAddress(fieldPtr16);
                }

                final long stride17 = isSelf17 ? structSize17 : 0L;
                long currentPtr17 = fieldPtr17;
                if (!isSelf17) {
                    view17.setBaseAddress(fieldPtr17);
                }

                final long stride18 = isSelf18 ? structSize18 : 0L;
                long currentPtr18 = fieldPtr18;
                if (!isSelf18) {
                    view18.setBaseAddress(fieldPtr18);
                }

                final long stride19 = isSelf19 ? structSize19 : 0L;
                long currentPtr19 = fieldPtr19;
                if (!isSelf19) {
                    view19.setBaseAddress(fieldPtr19);
                }

                // i runs from 0 to count-1 and is the row index within this batch only, not across
                // the whole observer run.
                for (int i = 0; i < iterationCount; i++) {
                    // Each self view is repositioned before the callback so it addresses row i.
                    // The callback may write through the view into component storage.
                    if (isSelf0) {
                        view0.setBaseAddress(currentPtr0);
                    }
                    if (isSelf1) {
                        view1.setBaseAddress(currentPtr1);
                    }
                    if (isSelf2) {
                        view2.setBaseAddress(currentPtr2);
                    }
                    if (isSelf3) {
                        view3.setBaseAddress(currentPtr3);
                    }
                    if (isSelf4) {
                        view4.setBaseAddress(currentPtr4);
                    }
                    if (isSelf5) {
                        view5.setBaseAddress(currentPtr5);
                    }
                    if (isSelf6) {
                        view6.setBaseAddress(currentPtr6);
                    }
                    if (isSelf7) {
                        view7.setBaseAddress(currentPtr7);
                    }
                    if (isSelf8) {
                        view8.setBaseAddress(currentPtr8);
                    }
                    if (isSelf9) {
                        view9.setBaseAddress(currentPtr9);
                    }
                    if (isSelf10) {
                        view10.setBaseAddress(currentPtr10);
                    }
                    if (isSelf11) {
                        view11.setBaseAddress(currentPtr11);
                    }
                    if (isSelf12) {
                        view12.setBaseAddress(currentPtr12);
                    }
                    if (isSelf13) {
                        view13.setBaseAddress(currentPtr13);
                    }
                    if (isSelf14) {
                        view14.setBaseAddress(currentPtr14);
                    }
                    if (isSelf15) {
                        view15.setBaseAddress(currentPtr15);
                    }
                    if (isSelf16) {
                        view16.setBaseAddress(currentPtr16);
                    }
                    if (isSelf17) {
                        view17.setBaseAddress(currentPtr17);
                    }
                    if (isSelf18) {
                        view18.setBaseAddress(currentPtr18);
                    }
                    if (isSelf19) {
                        view19.setBaseAddress(currentPtr19);
                    }

                    // The order of the arguments must match the order of the classes and fields
                    // above. view0 corresponds to class0 and field 0, and so on.
                    callback.accept(
                        iter, i,
                        view0,
                        view1,
                        view2,
                        view3,
                        view4,
                        view5,
                        view6,
                        view7,
                        view8,
                        view9,
                        view10,
                        view11,
                        view12,
                        view13,
                        view14,
                        view15,
                        view16,
                        view17,
                        view18,
                        view19
                    );

                    // The pointers advance only after the callback, so each row's callback sees
                    // its own element. For non-self fields the stride is 0 and the pointer does
                    // not move.
                    currentPtr0 += stride0;
                    currentPtr1 += stride1;
                    currentPtr2 += stride2;
                    currentPtr3 += stride3;
                    currentPtr4 += stride4;
                    currentPtr5 += stride5;
                    currentPtr6 += stride6;
                    currentPtr7 += stride7;
                    currentPtr8 += stride8;
                    currentPtr9 += stride9;
                    currentPtr10 += stride10;
                    currentPtr11 += stride11;
                    currentPtr12 += stride12;
                    currentPtr13 += stride13;
                    currentPtr14 += stride14;
                    currentPtr15 += stride15;
                    currentPtr16 += stride16;
                    currentPtr17 += stride17;
                    currentPtr18 += stride18;
                    currentPtr19 += stride19;
                }
            } finally {
                // Runs on both normal exit and exception, which pairs it with the enterIteration
                // at the start of the stub.
                world.viewCache().exitIteration();
            }
        }, world.arena());

        // The stub must be in desc before build() is called, so the observer that is built gets
        // this callback.
        ecs_observer_desc_t.callback(desc, callbackStub);
        return build();
    }

}
