package io.github.meltevan.flecs;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;

/**
 * Base class for query implementations providing common utilities.
 */
public abstract class QueryBase {
    protected final World world;
    protected final MemorySegment querySeg;

    /**
     * Iterates over all entities matching this query using component views for 22 components,
     * passing the current {@link Iter} and row index to the callback.
     */
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V,
            VA extends ComponentView, VB extends ComponentView, VC extends ComponentView,
            VD extends ComponentView, VE extends ComponentView, VF extends ComponentView,
            VG extends ComponentView, VH extends ComponentView, VI extends ComponentView,
            VJ extends ComponentView, VK extends ComponentView, VL extends ComponentView,
            VM extends ComponentView, VN extends ComponentView, VO extends ComponentView,
            VP extends ComponentView, VQ extends ComponentView, VR extends ComponentView,
            VS extends ComponentView, VT extends ComponentView, VU extends ComponentView,
            VV extends ComponentView> void eachView(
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
            Class<S> componentClassS,
            Class<T> componentClassT,
            Class<U> componentClassU,
            Class<V> componentClassV,
            ComponentView22WithIterCallback<VA, VB, VC, VD, VE, VF, VG, VH, VI, VJ, VK, VL, VM, VN, VO, VP, VQ, VR, VS, VT, VU, VV> callback) {
        // Runs before any native call, so a rejected query never creates an iterator or an arena.
        checkDestroyed();
        // The confined arena owns the native iterator struct. It is freed when this block exits,
        // so neither itSeg nor the Iter built on it may be used after the method returns. Only the
        // calling thread may touch them.
        try (Arena tmpArena = Arena.ofConfined()) {
            final MemorySegment itSeg = flecs_h.ecs_query_iter(tmpArena, world.worldSeg(), querySeg);
            // A zero address means no iterator was created. Failing here keeps ecs_iter_next from
            // reading through a null pointer.
            if (itSeg.address() == 0L) {
                throw new IllegalStateException("ecs_query_iter returned a null iterator");
            }

            // Components are resolved once per call, not once per table. The position of each
            // class must match the query's field order, because componentN is later read as field
            // index N.
            final Component<?> component0 = world.componentRegistry().getComponent(componentClassA);
            final Component<?> component1 = world.componentRegistry().getComponent(componentClassB);
            final Component<?> component2 = world.componentRegistry().getComponent(componentClassC);
            final Component<?> component3 = world.componentRegistry().getComponent(componentClassD);
            final Component<?> component4 = world.componentRegistry().getComponent(componentClassE);
            final Component<?> component5 = world.componentRegistry().getComponent(componentClassF);
            final Component<?> component6 = world.componentRegistry().getComponent(componentClassG);
            final Component<?> component7 = world.componentRegistry().getComponent(componentClassH);
            final Component<?> component8 = world.componentRegistry().getComponent(componentClassI);
            final Component<?> component9 = world.componentRegistry().getComponent(componentClassJ);
            final Component<?> component10 = world.componentRegistry().getComponent(componentClassK);
            final Component<?> component11 = world.componentRegistry().getComponent(componentClassL);
            final Component<?> component12 = world.componentRegistry().getComponent(componentClassM);
            final Component<?> component13 = world.componentRegistry().getComponent(componentClassN);
            final Component<?> component14 = world.componentRegistry().getComponent(componentClassO);
            final Component<?> component15 = world.componentRegistry().getComponent(componentClassP);
            final Component<?> component16 = world.componentRegistry().getComponent(componentClassQ);
            final Component<?> component17 = world.componentRegistry().getComponent(componentClassR);
            final Component<?> component18 = world.componentRegistry().getComponent(componentClassS);
            final Component<?> component19 = world.componentRegistry().getComponent(componentClassT);
            final Component<?> component20 = world.componentRegistry().getComponent(componentClassU);
            final Component<?> component21 = world.componentRegistry().getComponent(componentClassV);

            // A component's size in bytes does two jobs. It is the size checked by
            // ecs_field_w_size, and it is the distance between consecutive rows. For example, a
            // 12-byte component puts row 3 at base + 36.
            final long stride0 = component0.size();
            final long stride1 = component1.size();
            final long stride2 = component2.size();
            final long stride3 = component3.size();
            final long stride4 = component4.size();
            final long stride5 = component5.size();
            final long stride6 = component6.size();
            final long stride7 = component7.size();
            final long stride8 = component8.size();
            final long stride9 = component9.size();
            final long stride10 = component10.size();
            final long stride11 = component11.size();
            final long stride12 = component12.size();
            final long stride13 = component13.size();
            final long stride14 = component14.size();
            final long stride15 = component15.size();
            final long stride16 = component16.size();
            final long stride17 = component17.size();
            final long stride18 = component18.size();
            final long stride19 = component19.size();
            final long stride20 = component20.size();
            final long stride21 = component21.size();
            // This must be paired with exitIteration in the finally block, so the cache is left
            // balanced even if a lookup or the callback throws. The views below are acquired only
            // after entering.
            world.viewCache().enterIteration();
            try {

                // One view object per component is reused for every row and rebased before each
                // call. A callback that keeps a view past its own call will see it move to later
                // rows. The cast is erased, so a VA that does not match the cache's view type
                // fails at the callback's use site, not here.
                @SuppressWarnings("unchecked")
                VA componentView0 = (VA) world.viewCache().acquireComponentMutView(componentClassA);
                @SuppressWarnings("unchecked")
                VB componentView1 = (VB) world.viewCache().acquireComponentMutView(componentClassB);
                @SuppressWarnings("unchecked")
                VC componentView2 = (VC) world.viewCache().acquireComponentMutView(componentClassC);
                @SuppressWarnings("unchecked")
                VD componentView3 = (VD) world.viewCache().acquireComponentMutView(componentClassD);
                @SuppressWarnings("unchecked")
                VE componentView4 = (VE) world.viewCache().acquireComponentMutView(componentClassE);
                @SuppressWarnings("unchecked")
                VF componentView5 = (VF) world.viewCache().acquireComponentMutView(componentClassF);
                @SuppressWarnings("unchecked")
                VG componentView6 = (VG) world.viewCache().acquireComponentMutView(componentClassG);
                @SuppressWarnings("unchecked")
                VH componentView7 = (VH) world.viewCache().acquireComponentMutView(componentClassH);
                @SuppressWarnings("unchecked")
                VI componentView8 = (VI) world.viewCache().acquireComponentMutView(componentClassI);
                @SuppressWarnings("unchecked")
                VJ componentView9 = (VJ) world.viewCache().acquireComponentMutView(componentClassJ);
                @SuppressWarnings("unchecked")
                VK componentView10 = (VK) world.viewCache().acquireComponentMutView(componentClassK);
                @SuppressWarnings("unchecked")
                VL componentView11 = (VL) world.viewCache().acquireComponentMutView(componentClassL);
                @SuppressWarnings("unchecked")
                VM componentView12 = (VM) world.viewCache().acquireComponentMutView(componentClassM);
                @SuppressWarnings("unchecked")
                VN componentView13 = (VN) world.viewCache().acquireComponentMutView(componentClassN);
                @SuppressWarnings("unchecked")
                VO componentView14 = (VO) world.viewCache().acquireComponentMutView(componentClassO);
                @SuppressWarnings("unchecked")
                VP componentView15 = (VP) world.viewCache().acquireComponentMutView(componentClassP);
                @SuppressWarnings("unchecked")
                VQ componentView16 = (VQ) world.viewCache().acquireComponentMutView(componentClassQ);
                @SuppressWarnings("unchecked")
                VR componentView17 = (VR) world.viewCache().acquireComponentMutView(componentClassR);
                @SuppressWarnings("unchecked")
                VS componentView18 = (VS) world.viewCache().acquireComponentMutView(componentClassS);
                @SuppressWarnings("unchecked")
                VT componentView19 = (VT) world.viewCache().acquireComponentMutView(componentClassT);
                @SuppressWarnings("unchecked")
                VU componentView20 = (VU) world.viewCache().acquireComponentMutView(componentClassU);
                @SuppressWarnings("unchecked")
                VV componentView21 = (VV) world.viewCache().acquireComponentMutView(componentClassV);

                // A single Iter wraps the same native iterator for the whole query. setIterSeg
                // refreshes it for each batch that ecs_iter_next produces.
                final Iter iter = new Iter(itSeg, world);
                // Each true result yields one batch of rows that share one column layout. The loop
                // drains the iterator until it reports no more batches.
                while (flecs_h.ecs_iter_next(itSeg)) {
                    iter.setIterSeg(itSeg);

                    // Base addresses are valid only for the current batch, so they are re-read
                    // after every ecs_iter_next. The byte argument is the field index and must
                    // follow the order of the classes above.
                    final long base0 = flecs_h.ecs_field_w_size(itSeg, stride0, (byte) 0).address();
                    final long base1 = flecs_h.ecs_field_w_size(itSeg, stride1, (byte) 1).address();
                    final long base2 = flecs_h.ecs_field_w_size(itSeg, stride2, (byte) 2).address();
                    final long base3 = flecs_h.ecs_field_w_size(itSeg, stride3, (byte) 3).address();
                    final long base4 = flecs_h.ecs_field_w_size(itSeg, stride4, (byte) 4).address();
                    final long base5 = flecs_h.ecs_field_w_size(itSeg, stride5, (byte) 5).address();
                    final long base6 = flecs_h.ecs_field_w_size(itSeg, stride6, (byte) 6).address();
                    final long base7 = flecs_h.ecs_field_w_size(itSeg, stride7, (byte) 7).address();
                    final long base8 = flecs_h.ecs_field_w_size(itSeg, stride8, (byte) 8).address();
                    final long base9 = flecs_h.ecs_field_w_size(itSeg, stride9, (byte) 9).address();
                    final long base10 = flecs_h.ecs_field_w_size(itSeg, stride10, (byte) 10).address();
                    final long base11 = flecs_h.ecs_field_w_size(itSeg, stride11, (byte) 11).address();
                    final long base12 = flecs_h.ecs_field_w_size(itSeg, stride12, (byte) 12).address();
                    final long base13 = flecs_h.ecs_field_w_size(itSeg, stride13, (byte) 13).address();
                    final long base14 = flecs_h.ecs_field_w_size(itSeg, stride14, (byte) 14).address();
                    final long base15 = flecs_h.ecs_field_w_size(itSeg, stride15, (byte) 15).address();
                    final long base16 = flecs_h.ecs_field_w_size(itSeg, stride16, (byte) 16).address();
                    final long base17 = flecs_h.ecs_field_w_size(itSeg, stride17, (byte) 17).address();
                    final long base18 = flecs_h.ecs_field_w_size(itSeg, stride18, (byte) 18).address();
                    final long base19 = flecs_h.ecs_field_w_size(itSeg, stride19, (byte) 19).address();
                    final long base20 = flecs_h.ecs_field_w_size(itSeg, stride20, (byte) 20).address();
                    final long base21 = flecs_h.ecs_field_w_size(itSeg, stride21, (byte) 21).address();
                    // This is the number of rows in this batch. When it is zero, the row loop is
                    // skipped and no callback runs for the batch.
                    final int count = ecs_iter_t.count(itSeg);

                    // A field that is not self comes from a source other than the matched rows, so
                    // one value applies to every row in the batch. A self field holds one value
                    // per row.
                    boolean isSelf0 = flecs_h.ecs_field_is_self(itSeg, (byte) 0);
                    boolean isSelf1 = flecs_h.ecs_field_is_self(itSeg, (byte) 1);
                    boolean isSelf2 = flecs_h.ecs_field_is_self(itSeg, (byte) 2);
                    boolean isSelf3 = flecs_h.ecs_field_is_self(itSeg, (byte) 3);
                    boolean isSelf4 = flecs_h.ecs_field_is_self(itSeg, (byte) 4);
                    boolean isSelf5 = flecs_h.ecs_field_is_self(itSeg, (byte) 5);
                    boolean isSelf6 = flecs_h.ecs_field_is_self(itSeg, (byte) 6);
                    boolean isSelf7 = flecs_h.ecs_field_is_self(itSeg, (byte) 7);
                    boolean isSelf8 = flecs_h.ecs_field_is_self(itSeg, (byte) 8);
                    boolean isSelf9 = flecs_h.ecs_field_is_self(itSeg, (byte) 9);
                    boolean isSelf10 = flecs_h.ecs_field_is_self(itSeg, (byte) 10);
                    boolean isSelf11 = flecs_h.ecs_field_is_self(itSeg, (byte) 11);
                    boolean isSelf12 = flecs_h.ecs_field_is_self(itSeg, (byte) 12);
                    boolean isSelf13 = flecs_h.ecs_field_is_self(itSeg, (byte) 13);
                    boolean isSelf14 = flecs_h.ecs_field_is_self(itSeg, (byte) 14);
                    boolean isSelf15 = flecs_h.ecs_field_is_self(itSeg, (byte) 15);
                    boolean isSelf16 = flecs_h.ecs_field_is_self(itSeg, (byte) 16);
                    boolean isSelf17 = flecs_h.ecs_field_is_self(itSeg, (byte) 17);
                    boolean isSelf18 = flecs_h.ecs_field_is_self(itSeg, (byte) 18);
                    boolean isSelf19 = flecs_h.ecs_field_is_self(itSeg, (byte) 19);
                    boolean isSelf20 = flecs_h.ecs_field_is_self(itSeg, (byte) 20);
                    boolean isSelf21 = flecs_h.ecs_field_is_self(itSeg, (byte) 21);

                    // A non-self field gets step 0 and is bound to its single value once per
                    // batch. A self field advances by its stride. For example, with stride 8 a
                    // self field is read at base, base+8, base+16, while a non-self field is read
                    // at base for every row.
                    long cur0 = base0;
                    long step0 = isSelf0 ? stride0 : 0;
                    if (!isSelf0) componentView0.setBaseAddress(base0);
                    long cur1 = base1;
                    long step1 = isSelf1 ? stride1 : 0;
                    if (!isSelf1) componentView1.setBaseAddress(base1);
                    long cur2 = base2;
                    long step2 = isSelf2 ? stride2 : 0;
                    if (!isSelf2) componentView2.setBaseAddress(base2);
                    long cur3 = base3;
                    long step3 = isSelf3 ? stride3 : 0;
                    if (!isSelf3) componentView3.setBaseAddress(base3);
                    long cur4 = base4;
                    long step4 = isSelf4 ? stride4 : 0;
                    if (!isSelf4) componentView4.setBaseAddress(base4);
                    long cur5 = base5;
                    long step5 = isSelf5 ? stride5 : 0;
                    if (!isSelf5) componentView5.setBaseAddress(base5);
                    long cur6 = base6;
                    long step6 = isSelf6 ? stride6 : 0;
                    if (!isSelf6) componentView6.setBaseAddress(base6);
                    long cur7 = base7;
                    long step7 = isSelf7 ? stride7 : 0;
                    if (!isSelf7) componentView7.setBaseAddress(base7);
                    long cur8 = base8;
                    long step8 = isSelf8 ? stride8 : 0;
                    if (!isSelf8) componentView8.setBaseAddress(base8);
                    long cur9 = base9;
                    long step9 = isSelf9 ? stride9 : 0;
                    if (!isSelf9) componentView9.setBaseAddress(base9);
                    long cur10 = base10;
                    long step10 = isSelf10 ? stride10 : 0;
                    if (!isSelf10) componentView10.setBaseAddress(base10);
                    long cur11 = base11;
                    long step11 = isSelf11 ? stride11 : 0;
                    if (!isSelf11) componentView11.setBaseAddress(base11);
                    long cur12 = base12;
                    long step12 = isSelf12 ? stride12 : 0;
                    if (!isSelf12) componentView12.setBaseAddress(base12);
                    long cur13 = base13;
                    long step13 = isSelf13 ? stride13 : 0;
                    if (!isSelf13) componentView13.setBaseAddress(base13);
                    long cur14 = base14;
                    long step14 = isSelf14 ? stride14 : 0;
                    if (!isSelf14) componentView14.setBaseAddress(base14);
                    long cur15 = base15;
                    long step15 = isSelf15 ? stride15 : 0;
                    if (!isSelf15) componentView15.setBaseAddress(base15);
                    long cur16 = base16;
                    long step16 = isSelf16 ? stride16 : 0;
                    if (!isSelf16) componentView16.setBaseAddress(base16);
                    long cur17 = base17;
                    long step17 = isSelf17 ? stride17 : 0;
                    if (!isSelf17) componentView17.setBaseAddress(base17);
                    long cur18 = base18;
                    long step18 = isSelf18 ? stride18 : 0;
                    if (!isSelf18) componentView18.setBaseAddress(base18);
                    long cur19 = base19;
                    long step19 = isSelf19 ? stride19 : 0;
                    if (!isSelf19) componentView19.setBaseAddress(base19);
                    long cur20 = base20;
                    long step20 = isSelf20 ? stride20 : 0;
                    if (!isSelf20) componentView20.setBaseAddress(base20);
                    long cur21 = base21;
                    long step21 = isSelf21 ? stride21 : 0;
                    if (!isSelf21) componentView21.setBaseAddress(base21);

                    // Only self fields are rebased per row. Non-self views already point at their
                    // shared value from the setup above.
                    for (int i = 0; i < count; i++) {
                        if (isSelf0) componentView0.setBaseAddress(cur0);
                        if (isSelf1) componentView1.setBaseAddress(cur1);
                        if (isSelf2) componentView2.setBaseAddress(cur2);
                        if (isSelf3) componentView3.setBaseAddress(cur3);
                        if (isSelf4) componentView4.setBaseAddress(cur4);
                        if (isSelf5) componentView5.setBaseAddress(cur5);
                        if (isSelf6) componentView6.setBaseAddress(cur6);
                        if (isSelf7) componentView7.setBaseAddress(cur7);
                        if (isSelf8) componentView8.setBaseAddress(cur8);
                        if (isSelf9) componentView9.setBaseAddress(cur9);
                        if (isSelf10) componentView10.setBaseAddress(cur10);
                        if (isSelf11) componentView11.setBaseAddress(cur11);
                        if (isSelf12) componentView12.setBaseAddress(cur12);
                        if (isSelf13) componentView13.setBaseAddress(cur13);
                        if (isSelf14) componentView14.setBaseAddress(cur14);
                        if (isSelf15) componentView15.setBaseAddress(cur15);
                        if (isSelf16) componentView16.setBaseAddress(cur16);
                        if (isSelf17) componentView17.setBaseAddress(cur17);
                        if (isSelf18) componentView18.setBaseAddress(cur18);
                        if (isSelf19) componentView19.setBaseAddress(cur19);
                        if (isSelf20) componentView20.setBaseAddress(cur20);
                        if (isSelf21) componentView21.setBaseAddress(cur21);
                        // i is the row index within the current batch, from 0 to count-1. It
                        // restarts at 0 for every batch, so it is not a running index across the
                        // whole query.
                        callback.accept(iter, i, componentView0, componentView1, componentView2, componentView3, componentView4, componentView5, componentView6, componentView7, componentView8, componentView9, componentView10, componentView11, componentView12, componentView13, componentView14, componentView15, componentView16, componentView17, componentView18, componentView19, componentView20, componentView21);
                        // Addresses advance only after the callback returns, so the callback sees
                        // row i. For non-self fields the addition is zero and the address never
                        // changes.
                        cur0 += step0;
                        cur1 += step1;
                        cur2 += step2;
                        cur3 += step3;
                        cur4 += step4;
                        cur5 += step5;
                        cur6 += step6;
                        cur7 += step7;
                        cur8 += step8;
                        cur9 += step9;
                        cur10 += step10;
                        cur11 += step11;
                        cur12 += step12;
                        cur13 += step13;
                        cur14 += step14;
                        cur15 += step15;
                        cur16 += step16;
                        cur17 += step17;
                        cur18 += step18;
                        cur19 += step19;
                        cur20 += step20;
                        cur21 += step21;
                    }
                }
            } finally {
                // Runs on every exit path, including an exception from the callback, so every
                // enterIteration is matched. It runs before the arena holding the iterator is
                // closed.
                world.viewCache().exitIteration();
            }
        }
    }
}
