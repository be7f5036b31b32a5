package io.github.meltevan.flecs;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;

/**
 * Base for query wrappers that hold the owning world and the native query handle; every iteration
 * method works on these two fields.
 */
public abstract class QueryBase {
    protected final World world;
    protected final MemorySegment querySeg;

    // --- Arity 23 ---
    @SuppressWarnings("unchecked")
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W,
            VA extends ComponentView, VB extends ComponentView, VC extends ComponentView, VD extends ComponentView, VE extends ComponentView, VF extends ComponentView, VG extends ComponentView, VH extends ComponentView, VI extends ComponentView, VJ extends ComponentView, VK extends ComponentView, VL extends ComponentView, VM extends ComponentView, VN extends ComponentView, VO extends ComponentView, VP extends ComponentView, VQ extends ComponentView, VR extends ComponentView, VS extends ComponentView, VT extends ComponentView, VU extends ComponentView, VV extends ComponentView, VW extends ComponentView> void eachView(
            Class<A> componentClassA, Class<B> componentClassB, Class<C> componentClassC, Class<D> componentClassD, Class<E> componentClassE, Class<F> componentClassF, Class<G> componentClassG, Class<H> componentClassH, Class<I> componentClassI, Class<J> componentClassJ, Class<K> componentClassK, Class<L> componentClassL, Class<M> componentClassM, Class<N> componentClassN, Class<O> componentClassO, Class<P> componentClassP, Class<Q> componentClassQ, Class<R> componentClassR, Class<S> componentClassS, Class<T> componentClassT, Class<U> componentClassU, Class<V> componentClassV, Class<W> componentClassW,
            ComponentView23WithEntityCallback<VA, VB, VC, VD, VE, VF, VG, VH, VI, VJ, VK, VL, VM, VN, VO, VP, VQ, VR, VS, VT, VU, VV, VW> callback) {
        // Must run before any native call so that a destroyed query fails in Java instead of
        // passing a stale handle to the native iterator.
        checkDestroyed();
        // The confined arena owns the iterator struct. It is freed when this block exits, so the
        // iterator cannot outlive the method and must stay on the calling thread.
        try (Arena tmpArena = Arena.ofConfined()) {
            // The returned segment's memory belongs to tmpArena, so its address is only valid
            // inside this try block.
            MemorySegment iterSeg = flecs_h.ecs_query_iter(tmpArena, world.worldSeg(), querySeg);
            // A zero address means the iterator could not be created, so reading fields from it
            // would dereference nothing.
            if (iterSeg.address() == 0) throw new IllegalStateException("ecs_query_iter returned a null iterator");

            // Components are resolved once, before iteration, instead of per batch. The i-th class
            // argument is read as query field i, so the argument order must match the order of the
            // query's terms.
            Component<?> comp0 = world.componentRegistry().getComponent(componentClassA);
            Component<?> comp1 = world.componentRegistry().getComponent(componentClassB);
            Component<?> comp2 = world.componentRegistry().getComponent(componentClassC);
            Component<?> comp3 = world.componentRegistry().getComponent(componentClassD);
            Component<?> comp4 = world.componentRegistry().getComponent(componentClassE);
            Component<?> comp5 = world.componentRegistry().getComponent(componentClassF);
            Component<?> comp6 = world.componentRegistry().getComponent(componentClassG);
            Component<?> comp7 = world.componentRegistry().getComponent(componentClassH);
            Component<?> comp8 = world.componentRegistry().getComponent(componentClassI);
            Component<?> comp9 = world.componentRegistry().getComponent(componentClassJ);
            Component<?> comp10 = world.componentRegistry().getComponent(componentClassK);
            Component<?> comp11 = world.componentRegistry().getComponent(componentClassL);
            Component<?> comp12 = world.componentRegistry().getComponent(componentClassM);
            Component<?> comp13 = world.componentRegistry().getComponent(componentClassN);
            Component<?> comp14 = world.componentRegistry().getComponent(componentClassO);
            Component<?> comp15 = world.componentRegistry().getComponent(componentClassP);
            Component<?> comp16 = world.componentRegistry().getComponent(componentClassQ);
            Component<?> comp17 = world.componentRegistry().getComponent(componentClassR);
            Component<?> comp18 = world.componentRegistry().getComponent(componentClassS);
            Component<?> comp19 = world.componentRegistry().getComponent(componentClassT);
            Component<?> comp20 = world.componentRegistry().getComponent(componentClassU);
            Component<?> comp21 = world.componentRegistry().getComponent(componentClassV);
            Component<?> comp22 = world.componentRegistry().getComponent(componentClassW);

            // A stride is the component size in bytes. It is both the element size given to
            // ecs_field_w_size and the step between rows. For example, with size 12, row 3 starts
            // at base + 36.
            long stride0 = comp0.size();
            long stride1 = comp1.size();
            long stride2 = comp2.size();
            long stride3 = comp3.size();
            long stride4 = comp4.size();
            long stride5 = comp5.size();
            long stride6 = comp6.size();
            long stride7 = comp7.size();
            long stride8 = comp8.size();
            long stride9 = comp9.size();
            long stride10 = comp10.size();
            long stride11 = comp11.size();
            long stride12 = comp12.size();
            long stride13 = comp13.size();
            long stride14 = comp14.size();
            long stride15 = comp15.size();
            long stride16 = comp16.size();
            long stride17 = comp17.size();
            long stride18 = comp18.size();
            long stride19 = comp19.size();
            long stride20 = comp20.size();
            long stride21 = comp21.size();
            long stride22 = comp22.size();

            // Entering iteration before any view is acquired, and exiting in the finally block,
            // keeps the enter/exit pair balanced on every path, including when the callback
            // throws.
            world.viewCache().enterIteration();
            try {
                // The cast is unchecked because of erasure. A view type that does not match VA
                // fails inside the callback, not here. The same view objects are passed on every
                // call and are only re-pointed, so a view kept after its callback returns reads
                // whatever row it was last pointed at.
                VA view0 = (VA) world.viewCache().acquireComponentMutView(componentClassA);
                VB view1 = (VB) world.viewCache().acquireComponentMutView(componentClassB);
                VC view2 = (VC) world.viewCache().acquireComponentMutView(componentClassC);
                VD view3 = (VD) world.viewCache().acquireComponentMutView(componentClassD);
                VE view4 = (VE) world.viewCache().acquireComponentMutView(componentClassE);
                VF view5 = (VF) world.viewCache().acquireComponentMutView(componentClassF);
                VG view6 = (VG) world.viewCache().acquireComponentMutView(componentClassG);
                VH view7 = (VH) world.viewCache().acquireComponentMutView(componentClassH);
                VI view8 = (VI) world.viewCache().acquireComponentMutView(componentClassI);
                VJ view9 = (VJ) world.viewCache().acquireComponentMutView(componentClassJ);
                VK view10 = (VK) world.viewCache().acquireComponentMutView(componentClassK);
                VL view11 = (VL) world.viewCache().acquireComponentMutView(componentClassL);
                VM view12 = (VM) world.viewCache().acquireComponentMutView(componentClassM);
                VN view13 = (VN) world.viewCache().acquireComponentMutView(componentClassN);
                VO view14 = (VO) world.viewCache().acquireComponentMutView(componentClassO);
                VP view15 = (VP) world.viewCache().acquireComponentMutView(componentClassP);
                VQ view16 = (VQ) world.viewCache().acquireComponentMutView(componentClassQ);
                VR view17 = (VR) world.viewCache().acquireComponentMutView(componentClassR);
                VS view18 = (VS) world.viewCache().acquireComponentMutView(componentClassS);
                VT view19 = (VT) world.viewCache().acquireComponentMutView(componentClassT);
                VU view20 = (VU) world.viewCache().acquireComponentMutView(componentClassU);
                VV view21 = (VV) world.viewCache().acquireComponentMutView(componentClassV);
                VW view22 = (VW) world.viewCache().acquireComponentMutView(componentClassW);

                // Each successful step yields one batch of matching entities that share storage.
                // Field addresses, counts and self flags are therefore re-read per batch and never
                // carried over.
                while (flecs_h.ecs_iter_next(iterSeg)) {
                    // Holds count entity ids for this batch, stored as 64-bit values and read by
                    // row index below.
                    MemorySegment entities = ecs_iter_t.entities(iterSeg);

                    // The field index is passed as a byte, which limits field positions to 0..127.
                    // Each batch has its own columns, so this base pointer is only valid until the
                    // next ecs_iter_next call.
                    long base0 = flecs_h.ecs_field_w_size(iterSeg, stride0, (byte) 0).address();
                    long base1 = flecs_h.ecs_field_w_size(iterSeg, stride1, (byte) 1).address();
                    long base2 = flecs_h.ecs_field_w_size(iterSeg, stride2, (byte) 2).address();
                    long base3 = flecs_h.ecs_field_w_size(iterSeg, stride3, (byte) 3).address();
                    long base4 = flecs_h.ecs_field_w_size(iterSeg, stride4, (byte) 4).address();
                    long base5 = flecs_h.ecs_field_w_size(iterSeg, stride5, (byte) 5).address();
                    long base6 = flecs_h.ecs_field_w_size(iterSeg, stride6, (byte) 6).address();
                    long base7 = flecs_h.ecs_field_w_size(iterSeg, stride7, (byte) 7).address();
                    long base8 = flecs_h.ecs_field_w_size(iterSeg, stride8, (byte) 8).address();
                    long base9 = flecs_h.ecs_field_w_size(iterSeg, stride9, (byte) 9).address();
                    long base10 = flecs_h.ecs_field_w_size(iterSeg, stride10, (byte) 10).address();
                    long base11 = flecs_h.ecs_field_w_size(iterSeg, stride11, (byte) 11).address();
                    long base12 = flecs_h.ecs_field_w_size(iterSeg, stride12, (byte) 12).address();
                    long base13 = flecs_h.ecs_field_w_size(iterSeg, stride13, (byte) 13).address();
                    long base14 = flecs_h.ecs_field_w_size(iterSeg, stride14, (byte) 14).address();
                    long base15 = flecs_h.ecs_field_w_size(iterSeg, stride15, (byte) 15).address();
                    long base16 = flecs_h.ecs_field_w_size(iterSeg, stride16, (byte) 16).address();
                    long base17 = flecs_h.ecs_field_w_size(iterSeg, stride17, (byte) 17).address();
                    long base18 = flecs_h.ecs_field_w_size(iterSeg, stride18, (byte) 18).address();
                    long base19 = flecs_h.ecs_field_w_size(iterSeg, stride19, (byte) 19).address();
                    long base20 = flecs_h.ecs_field_w_size(iterSeg, stride20, (byte) 20).address();
                    long base21 = flecs_h.ecs_field_w_size(iterSeg, stride21, (byte) 21).address();
                    long base22 = flecs_h.ecs_field_w_size(iterSeg, stride22, (byte) 22).address();

                    // Count can be zero, in which case the per-entity loop runs no iterations and
                    // the callback is not called for this batch.
                    int count = ecs_iter_t.count(iterSeg);

                    // Ownership is checked per batch because one field can be owned by the entity
                    // in one batch and taken from elsewhere in another. The flag decides whether
                    // the view moves per row or stays fixed.
                    boolean _f0 = flecs_h.ecs_field_is_self(iterSeg, (byte) 0);
                    boolean _f1 = flecs_h.ecs_field_is_self(iterSeg, (byte) 1);
                    boolean _f2 = flecs_h.ecs_field_is_self(iterSeg, (byte) 2);
                    boolean _f3 = flecs_h.ecs_field_is_self(iterSeg, (byte) 3);
                    boolean _f4 = flecs_h.ecs_field_is_self(iterSeg, (byte) 4);
                    boolean _f5 = flecs_h.ecs_field_is_self(iterSeg, (byte) 5);
                    boolean _f6 = flecs_h.ecs_field_is_self(iterSeg, (byte) 6);
                    boolean _f7 = flecs_h.ecs_field_is_self(iterSeg, (byte) 7);
                    boolean _f8 = flecs_h.ecs_field_is_self(iterSeg, (byte) 8);
                    boolean _f9 = flecs_h.ecs_field_is_self(iterSeg, (byte) 9);
                    boolean _f10 = flecs_h.ecs_field_is_self(iterSeg, (byte) 10);
                    boolean _f11 = flecs_h.ecs_field_is_self(iterSeg, (byte) 11);
                    boolean _f12 = flecs_h.ecs_field_is_self(iterSeg, (byte) 12);
                    boolean _f13 = flecs_h.ecs_field_is_self(iterSeg, (byte) 13);
                    boolean _f14 = flecs_h.ecs_field_is_self(iterSeg, (byte) 14);
                    boolean _f15 = flecs_h.ecs_field_is_self(iterSeg, (byte) 15);
                    boolean _f16 = flecs_h.ecs_field_is_self(iterSeg, (byte) 16);
                    boolean _f17 = flecs_h.ecs_field_is_self(iterSeg, (byte) 17);
                    boolean _f18 = flecs_h.ecs_field_is_self(iterSeg, (byte) 18);
                    boolean _f19 = flecs_h.ecs_field_is_self(iterSeg, (byte) 19);
                    boolean _f20 = flecs_h.ecs_field_is_self(iterSeg, (byte) 20);
                    boolean _f21 = flecs_h.ecs_field_is_self(iterSeg, (byte) 21);
                    boolean _f22 = flecs_h.ecs_field_is_self(iterSeg, (byte) 22);

                    // Fields not owned by the entity itself share one value, so their view stays on the base address
                    long stride_s0 = _f0 ? stride0 : 0L;
                    // The cursor starts at row 0. It only matters for self-owned fields, because
                    // shared fields add a zero stride.
                    long cursor0 = base0;
                    // Shared fields are pointed once per batch here. The per-row loop skips them,
                    // so without this line their view would keep the previous batch's address.
                    if (!_f0) view0.setBaseAddress(base0);
                    long stride_s1 = _f1 ? stride1 : 0L;
                    long cursor1 = base1;
                    if (!_f1) view1.setBaseAddress(base1);
                    long stride_s2 = _f2 ? stride2 : 0L;
                    long cursor2 = base2;
                    if (!_f2) view2.setBaseAddress(base2);
                    long stride_s3 = _f3 ? stride3 : 0L;
                    long cursor3 = base3;
                    if (!_f3) view3.setBaseAddress(base3);
                    long stride_s4 = _f4 ? stride4 : 0L;
                    long cursor4 = base4;
                    if (!_f4) view4.setBaseAddress(base4);
                    long stride_s5 = _f5 ? stride5 : 0L;
                    long cursor5 = base5;
                    if (!_f5) view5.setBaseAddress(base5);
                    long stride_s6 = _f6 ? stride6 : 0L;
                    long cursor6 = base6;
                    if (!_f6) view6.setBaseAddress(base6);
                    long stride_s7 = _f7 ? stride7 : 0L;
                    long cursor7 = base7;
                    if (!_f7) view7.setBaseAddress(base7);
                    long stride_s8 = _f8 ? stride8 : 0L;
                    long cursor8 = base8;
                    if (!_f8) view8.setBaseAddress(base8);
                    long stride_s9 = _f9 ? stride9 : 0L;
                    long cursor9 = base9;
                    if (!_f9) view9.setBaseAddress(base9);
                    long stride_s10 = _f10 ? stride10 : 0L;
                    long cursor10 = base10;
                    if (!_f10) view10.setBaseAddress(base10);
                    long stride_s11 = _f11 ? stride11 : 0L;
                    long cursor11 = base11;
                    if (!_f11) view11.setBaseAddress(base11);
                    long stride_s12 = _f12 ? stride12 : 0L;
                    long cursor12 = base12;
                    if (!_f12) view12.setBaseAddress(base12);
                    long stride_s13 = _f13 ? stride13 : 0L;
                    long cursor13 = base13;
                    if (!_f13) view13.setBaseAddress(base13);
                    long stride_s14 = _f14 ? stride14 : 0L;
                    long cursor14 = base14;
                    if (!_f14) view14.setBaseAddress(base14);
                    long stride_s15 = _f15 ? stride15 : 0L;
                    long cursor15 = base15;
                    if (!_f15) view15.setBaseAddress(base15);
                    long stride_s16 = _f16 ? stride16 : 0L;
                    long cursor16 = base16;
                    if (!_f16) view16.setBaseAddress(base16);
                    long stride_s17 = _f17 ? stride17 : 0L;
                    long cursor17 = base17;
                    if (!_f17) view17.setBaseAddress(base17);
                    long stride_s18 = _f18 ? stride18 : 0L;
                    long cursor18 = base18;
                    if (!_f18) view18.setBaseAddress(base18);
                    long stride_s19 = _f19 ? stride19 : 0L;
                    long cursor19 = base19;
                    if (!_f19) view19.setBaseAddress(base19);
                    long stride_s20 = _f20 ? stride20 : 0L;
                    long cursor20 = base20;
                    if (!_f20) view20.setBaseAddress(base20);
                    long stride_s21 = _f21 ? stride21 : 0L;
                    long cursor21 = base21;
                    if (!_f21) view21.setBaseAddress(base21);
                    long stride_s22 = _f22 ? stride22 : 0L;
                    long cursor22 = base22;
                    if (!_f22) view22.setBaseAddress(base22);

                    // Row order follows the entity array, so row i's component data is at base + i
                    // * stride for every self-owned field.
                    for (int i = 0; i < count; i++) {
                        long entityId = entities.getAtIndex(ValueLayout.JAVA_LONG, i);
                        // Views are re-pointed before the callback. That way the callback always
                        // sees row i's data, never the previous row's.
                        if (_f0) view0.setBaseAddress(cursor0);
                        if (_f1) view1.setBaseAddress(cursor1);
                        if (_f2) view2.setBaseAddress(cursor2);
                        if (_f3) view3.setBaseAddress(cursor3);
                        if (_f4) view4.setBaseAddress(cursor4);
                        if (_f5) view5.setBaseAddress(cursor5);
                        if (_f6) view6.setBaseAddress(cursor6);
                        if (_f7) view7.setBaseAddress(cursor7);
                        if (_f8) view8.setBaseAddress(cursor8);
                        if (_f9) view9.setBaseAddress(cursor9);
                        if (_f10) view10.setBaseAddress(cursor10);
                        if (_f11) view11.setBaseAddress(cursor11);
                        if (_f12) view12.setBaseAddress(cursor12);
                        if (_f13) view13.setBaseAddress(cursor13);
                        if (_f14) view14.setBaseAddress(cursor14);
                        if (_f15) view15.setBaseAddress(cursor15);
                        if (_f16) view16.setBaseAddress(cursor16);
                        if (_f17) view17.setBaseAddress(cursor17);
                        if (_f18) view18.setBaseAddress(cursor18);
                        if (_f19) view19.setBaseAddress(cursor19);
                        if (_f20) view20.setBaseAddress(cursor20);
                        if (_f21) view21.setBaseAddress(cursor21);
                        if (_f22) view22.setBaseAddress(cursor22);

                        // The callback gets the views in the same order as the class arguments.
                        // Any write through a view goes straight to the component storage at the
                        // current address.
                        callback.accept(entityId, view0, view1, view2, view3, view4, view5, view6, view7, view8, view9, view10, view11, view12, view13, view14, view15, view16, view17, view18, view19, view20, view21, view22);

                        // Cursors advance only after the callback, so the callback for row i sees
                        // row i. A shared field adds 0 and stays on its single value. For example,
                        // with stride 8 a self field is at base + 24 on row 3.
                        cursor0 += stride_s0;
                        cursor1 += stride_s1;
                        cursor2 += stride_s2;
                        cursor3 += stride_s3;
                        cursor4 += stride_s4;
                        cursor5 += stride_s5;
                        cursor6 += stride_s6;
                        cursor7 += stride_s7;
                        cursor8 += stride_s8;
                        cursor9 += stride_s9;
                        cursor10 += stride_s10;
                        cursor11 += stride_s11;
                        cursor12 += stride_s12;
                        cursor13 += stride_s13;
                        cursor14 += stride_s14;
                        cursor15 += stride_s15;
                        cursor16 += stride_s16;
                        cursor17 += stride_s17;
                        cursor18 += stride_s18;
                        cursor19 += stride_s19;
                        cursor20 += stride_s20;
                        cursor21 += stride_s21;
                        cursor22 += stride_s22;
                    }
                }
            } finally {
                // Runs on every exit from the view section, including exceptions from the callback
                // or from native calls, so the cache is always released.
                world.viewCache().exitIteration();
            }
        }
    }

}
