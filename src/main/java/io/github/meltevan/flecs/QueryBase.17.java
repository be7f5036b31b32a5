package io.github.meltevan.flecs;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;

/**
 * Base class for queries.
 */
public abstract class QueryBase {
    protected final World world;
    protected final MemorySegment querySeg;

    /**
     * Calls the specified callback for each matched entity with mutable views of the ten
     * given components. This overload does not expose the entity id.
     */
    @SuppressWarnings("unchecked")
    public <A, B, C, D, E, F, G, H, I, J,
            VA extends ComponentView,
            VB extends ComponentView,
            VC extends ComponentView,
            VD extends ComponentView,
            VE extends ComponentView,
            VF extends ComponentView,
            VG extends ComponentView,
            VH extends ComponentView,
            VI extends ComponentView,
            VJ extends ComponentView>
    void eachView(Class<A> componentClassA, Class<B> componentClassB, Class<C> componentClassC,
                  Class<D> componentClassD, Class<E> componentClassE, Class<F> componentClassF,
                  Class<G> componentClassG, Class<H> componentClassH, Class<I> componentClassI,
                  Class<J> componentClassJ,
                  ComponentView10Callback<VA, VB, VC, VD, VE, VF, VG, VH, VI, VJ> callback) {
        // Checked before any native call, so a destroyed query never reaches flecs.
        this.checkDestroyed();

        // The iterator is allocated in this confined arena. It is released when the method returns
        // and may only be used from the calling thread.
        try (Arena tmpArena = Arena.ofConfined()) {
            MemorySegment iterSeg = flecs_h.ecs_query_iter(tmpArena, this.world.worldSeg(), this.querySeg);
            // A zero address means no iterator was created. Failing here keeps ecs_iter_next from
            // being called on a null pointer.
            if (iterSeg.address() == 0) {
                throw new IllegalStateException("ecs_query_iter returned a null iterator");
            }

            Component<?> comp0 = this.world.componentRegistry().getComponent(componentClassA);
            Component<?> comp1 = this.world.componentRegistry().getComponent(componentClassB);
            Component<?> comp2 = this.world.componentRegistry().getComponent(componentClassC);
            Component<?> comp3 = this.world.componentRegistry().getComponent(componentClassD);
            Component<?> comp4 = this.world.componentRegistry().getComponent(componentClassE);
            Component<?> comp5 = this.world.componentRegistry().getComponent(componentClassF);
            Component<?> comp6 = this.world.componentRegistry().getComponent(componentClassG);
            Component<?> comp7 = this.world.componentRegistry().getComponent(componentClassH);
            Component<?> comp8 = this.world.componentRegistry().getComponent(componentClassI);
            Component<?> comp9 = this.world.componentRegistry().getComponent(componentClassJ);
            // Component sizes serve both as the size passed to ecs_field_w_size and as the
            // per-entity step for self fields. For example, with a 12-byte component, entity 3 of
            // a result is read at rawBase + 36.
            long sparseStride0 = comp0.size(); long sparseStride1 = comp1.size(); long sparseStride2 = comp2.size(); long sparseStride3 = comp3.size(); long sparseStride4 = comp4.size(); long sparseStride5 = comp5.size(); long sparseStride6 = comp6.size(); long sparseStride7 = comp7.size(); long sparseStride8 = comp8.size(); long sparseStride9 = comp9.size();
            // Views are acquired only after entering iteration. The matching exit sits in the
            // finally block, so it still runs when the callback or a native call throws.
            this.world.viewCache().enterIteration();
            try {
                // Each view is one reused object whose base address is moved for every entity. A
                // callback must not keep a view past its call, because it will point at a
                // different entity afterwards.
                VA view0 = (VA) this.world.viewCache().acquireComponentMutView(componentClassA); VB view1 = (VB) this.world.viewCache().acquireComponentMutView(componentClassB); VC view2 = (VC) this.world.viewCache().acquireComponentMutView(componentClassC); VD view3 = (VD) this.world.viewCache().acquireComponentMutView(componentClassD); VE view4 = (VE) this.world.viewCache().acquireComponentMutView(componentClassE); VF view5 = (VF) this.world.viewCache().acquireComponentMutView(componentClassF); VG view6 = (VG) this.world.viewCache().acquireComponentMutView(componentClassG); VH view7 = (VH) this.world.viewCache().acquireComponentMutView(componentClassH); VI view8 = (VI) this.world.viewCache().acquireComponentMutView(componentClassI); VJ view9 = (VJ) this.world.viewCache().acquireComponentMutView(componentClassJ);
                while (flecs_h.ecs_iter_next(iterSeg)) {
                    // Field index i is read with the size and view of the i-th class argument. The
                    // class order must therefore match the query's term order, or views would read
                    // memory laid out for another component.
                    long rawBase0 = flecs_h.ecs_field_w_size(iterSeg, sparseStride0, (byte) 0).address(); long rawBase1 = flecs_h.ecs_field_w_size(iterSeg, sparseStride1, (byte) 1).address(); long rawBase2 = flecs_h.ecs_field_w_size(iterSeg, sparseStride2, (byte) 2).address(); long rawBase3 = flecs_h.ecs_field_w_size(iterSeg, sparseStride3, (byte) 3).address(); long rawBase4 = flecs_h.ecs_field_w_size(iterSeg, sparseStride4, (byte) 4).address(); long rawBase5 = flecs_h.ecs_field_w_size(iterSeg, sparseStride5, (byte) 5).address(); long rawBase6 = flecs_h.ecs_field_w_size(iterSeg, sparseStride6, (byte) 6).address(); long rawBase7 = flecs_h.ecs_field_w_size(iterSeg, sparseStride7, (byte) 7).address(); long rawBase8 = flecs_h.ecs_field_w_size(iterSeg, sparseStride8, (byte) 8).address(); long rawBase9 = flecs_h.ecs_field_w_size(iterSeg, sparseStride9, (byte) 9).address();
                    int countIter = ecs_iter_t.count(iterSeg);
                    // A result with no table and a count of 0 still runs the callback once, so a
                    // query whose fields all come from fixed sources is visited a single time
                    // rather than skipped.
                    if(countIter == 0 && ecs_iter_t.table(iterSeg).address() == 0) countIter = 1;
                    boolean isSelf0 = flecs_h.ecs_field_is_self(iterSeg, (byte) 0); boolean isSelf1 = flecs_h.ecs_field_is_self(iterSeg, (byte) 1); boolean isSelf2 = flecs_h.ecs_field_is_self(iterSeg, (byte) 2); boolean isSelf3 = flecs_h.ecs_field_is_self(iterSeg, (byte) 3); boolean isSelf4 = flecs_h.ecs_field_is_self(iterSeg, (byte) 4); boolean isSelf5 = flecs_h.ecs_field_is_self(iterSeg, (byte) 5); boolean isSelf6 = flecs_h.ecs_field_is_self(iterSeg, (byte) 6); boolean isSelf7 = flecs_h.ecs_field_is_self(iterSeg, (byte) 7); boolean isSelf8 = flecs_h.ecs_field_is_self(iterSeg, (byte) 8); boolean isSelf9 = flecs_h.ecs_field_is_self(iterSeg, (byte) 9);
                    // A field matched on another entity (not self) holds one value for the whole
                    // result. Its stride is 0 and its view is pointed at it once here, so every
                    // entity in the result sees that same instance.
                    long stride0 = isSelf0 ? sparseStride0 : 0; long cursor0 = rawBase0; if (!isSelf0) view0.setBaseAddress(rawBase0);
                    long stride1 = isSelf1 ? sparseStride1 : 0; long cursor1 = rawBase1; if (!isSelf1) view1.setBaseAddress(rawBase1);
                    long stride2 = isSelf2 ? sparseStride2 : 0; long cursor2 = rawBase2; if (!isSelf2) view2.setBaseAddress(rawBase2);
                    long stride3 = isSelf3 ? sparseStride3 : 0; long cursor3 = rawBase3; if (!isSelf3) view3.setBaseAddress(rawBase3);
                    long stride4 = isSelf4 ? sparseStride4 : 0; long cursor4 = rawBase4; if (!isSelf4) view4.setBaseAddress(rawBase4);
                    long stride5 = isSelf5 ? sparseStride5 : 0; long cursor5 = rawBase5; if (!isSelf5) view5.setBaseAddress(rawBase5);
                    long stride6 = isSelf6 ? sparseStride6 : 0; long cursor6 = rawBase6; if (!isSelf6) view6.setBaseAddress(rawBase6);
                    long stride7 = isSelf7 ? sparseStride7 : 0; long cursor7 = rawBase7; if (!isSelf7) view7.setBaseAddress(rawBase7);
                    long stride8 = isSelf8 ? sparseStride8 : 0; long cursor8 = rawBase8; if (!isSelf8) view8.setBaseAddress(rawBase8);
                    long stride9 = isSelf9 ? sparseStride9 : 0; long cursor9 = rawBase9; if (!isSelf9) view9.setBaseAddress(rawBase9);
                    for (int idx = 0; idx < countIter; idx++) {
                        // Self fields are re-pointed for each entity from their cursor. Non-self
                        // fields keep the address set once before the loop.
                        if (isSelf0) view0.setBaseAddress(cursor0);
                        if (isSelf1) view1.setBaseAddress(cursor1);
                        if (isSelf2) view2.setBaseAddress(cursor2);
                        if (isSelf3) view3.setBaseAddress(cursor3);
                        if (isSelf4) view4.setBaseAddress(cursor4);
                        if (isSelf5) view5.setBaseAddress(cursor5);
                        if (isSelf6) view6.setBaseAddress(cursor6);
                        if (isSelf7) view7.setBaseAddress(cursor7);
                        if (isSelf8) view8.setBaseAddress(cursor8);
                        if (isSelf9) view9.setBaseAddress(cursor9);
                        callback.accept(view0, view1, view2, view3, view4, view5, view6, view7, view8, view9);
                        // Cursors advance only after the callback returns. For non-self fields the
                        // stride is 0, so their cursor stays on the shared value.
                        cursor0 += stride0;
                        cursor1 += stride1;
                        cursor2 += stride2;
                        cursor3 += stride3;
                        cursor4 += stride4;
                        cursor5 += stride5;
                        cursor6 += stride6;
                        cursor7 += stride7;
                        cursor8 += stride8;
                        cursor9 += stride9;
                    }
                }
            } finally {
                // Runs on every exit path, including exceptions thrown from the callback.
                this.world.viewCache().exitIteration();
            }
        }
    }

    /**
     * Calls the specified callback for each matched entity with mutable views of the ten
     * given components. The callback also receives the matched entity id.
     */
    @SuppressWarnings("unchecked")
    public <A, B, C, D, E, F, G, H, I, J,
            VA extends ComponentView,
            VB extends ComponentView,
            VC extends ComponentView,
            VD extends ComponentView,
            VE extends ComponentView,
            VF extends ComponentView,
            VG extends ComponentView,
            VH extends ComponentView,
            VI extends ComponentView,
            VJ extends ComponentView>
    void eachView(Class<A> componentClassA, Class<B> componentClassB, Class<C> componentClassC,
                  Class<D> componentClassD, Class<E> componentClassE, Class<F> componentClassF,
                  Class<G> componentClassG, Class<H> componentClassH, Class<I> componentClassI,
                  Class<J> componentClassJ,
                  ComponentView10WithEntityCallback<VA, VB, VC, VD, VE, VF, VG, VH, VI, VJ> callback) {
        // Rejects use after destruction before any native memory is touched.
        this.checkDestroyed();

        // The iterator lives in this confined arena, bound to the calling thread and freed when
        // the method returns.
        try (Arena tmpArena = Arena.ofConfined()) {
            MemorySegment iterSeg = flecs_h.ecs_query_iter(tmpArena, this.world.worldSeg(), this.querySeg);
            // A zero address means no iterator was produced. Throwing here prevents iterating over
            // a null pointer.
            if (iterSeg.address() == 0) {
                throw new IllegalStateException("ecs_query_iter returned a null iterator");
            }

            Component<?> comp0 = this.world.componentRegistry().getComponent(componentClassA);
            Component<?> comp1 = this.world.componentRegistry().getComponent(componentClassB);
            Component<?> comp2 = this.world.componentRegistry().getComponent(componentClassC);
            Component<?> comp3 = this.world.componentRegistry().getComponent(componentClassD);
            Component<?> comp4 = this.world.componentRegistry().getComponent(componentClassE);
            Component<?> comp5 = this.world.componentRegistry().getComponent(componentClassF);
            Component<?> comp6 = this.world.componentRegistry().getComponent(componentClassG);
            Component<?> comp7 = this.world.componentRegistry().getComponent(componentClassH);
            Component<?> comp8 = this.world.componentRegistry().getComponent(componentClassI);
            Component<?> comp9 = this.world.componentRegistry().getComponent(componentClassJ);
            long sparseStride0 = comp0.size(); long sparseStride1 = comp1.size(); long sparseStride2 = comp2.size(); long sparseStride3 = comp3.size(); long sparseStride4 = comp4.size(); long sparseStride5 = comp5.size(); long sparseStride6 = comp6.size(); long sparseStride7 = comp7.size(); long sparseStride8 = comp8.size(); long sparseStride9 = comp9.size();
            // Iteration is entered before views are acquired and exited in the finally block, even
            // if the callback throws.
            this.world.viewCache().enterIteration();
            try {
                // These views are reused for every entity and moved before each call. The callback
                // must not hold on to them after it returns.
                VA view0 = (VA) this.world.viewCache().acquireComponentMutView(componentClassA); VB view1 = (VB) this.world.viewCache().acquireComponentMutView(componentClassB); VC view2 = (VC) this.world.viewCache().acquireComponentMutView(componentClassC); VD view3 = (VD) this.world.viewCache().acquireComponentMutView(componentClassD); VE view4 = (VE) this.world.viewCache().acquireComponentMutView(componentClassE); VF view5 = (VF) this.world.viewCache().acquireComponentMutView(componentClassF); VG view6 = (VG) this.world.viewCache().acquireComponentMutView(componentClassG); VH view7 = (VH) this.world.viewCache().acquireComponentMutView(componentClassH); VI view8 = (VI) this.world.viewCache().acquireComponentMutView(componentClassI); VJ view9 = (VJ) this.world.viewCache().acquireComponentMutView(componentClassJ);
                while (flecs_h.ecs_iter_next(iterSeg)) {
                    MemorySegment entities = ecs_iter_t.entities(iterSeg);
                    // Fields are fetched by position 0 to 9 with each class's size, so the class
                    // order must follow the query's term order.
                    long rawBase0 = flecs_h.ecs_field_w_size(iterSeg, sparseStride0, (byte) 0).address(); long rawBase1 = flecs_h.ecs_field_w_size(iterSeg, sparseStride1, (byte) 1).address(); long rawBase2 = flecs_h.ecs_field_w_size(iterSeg, sparseStride2, (byte) 2).address(); long rawBase3 = flecs_h.ecs_field_w_size(iterSeg, sparseStride3, (byte) 3).address(); long rawBase4 = flecs_h.ecs_field_w_size(iterSeg, sparseStride4, (byte) 4).address(); long rawBase5 = flecs_h.ecs_field_w_size(iterSeg, sparseStride5, (byte) 5).address(); long rawBase6 = flecs_h.ecs_field_w_size(iterSeg, sparseStride6, (byte) 6).address(); long rawBase7 = flecs_h.ecs_field_w_size(iterSeg, sparseStride7, (byte) 7).address(); long rawBase8 = flecs_h.ecs_field_w_size(iterSeg, sparseStride8, (byte) 8).address(); long rawBase9 = flecs_h.ecs_field_w_size(iterSeg, sparseStride9, (byte) 9).address();
                    // This overload has no single-run rule for tableless results. A result with a
                    // count of 0 invokes the callback zero times.
                    int countIter = ecs_iter_t.count(iterSeg);
                    boolean isSelf0 = flecs_h.ecs_field_is_self(iterSeg, (byte) 0); boolean isSelf1 = flecs_h.ecs_field_is_self(iterSeg, (byte) 1); boolean isSelf2 = flecs_h.ecs_field_is_self(iterSeg, (byte) 2); boolean isSelf3 = flecs_h.ecs_field_is_self(iterSeg, (byte) 3); boolean isSelf4 = flecs_h.ecs_field_is_self(iterSeg, (byte) 4); boolean isSelf5 = flecs_h.ecs_field_is_self(iterSeg, (byte) 5); boolean isSelf6 = flecs_h.ecs_field_is_self(iterSeg, (byte) 6); boolean isSelf7 = flecs_h.ecs_field_is_self(iterSeg, (byte) 7); boolean isSelf8 = flecs_h.ecs_field_is_self(iterSeg, (byte) 8); boolean isSelf9 = flecs_h.ecs_field_is_self(iterSeg, (byte) 9);
                    // As in the overload without ids, a non-self field gets stride 0 and a single
                    // base address shared by every entity in the result.
                    long stride0 = isSelf0 ? sparseStride0 : 0; long cursor0 = rawBase0; if (!isSelf0) view0.setBaseAddress(rawBase0);
                    long stride1 = isSelf1 ? sparseStride1 : 0; long cursor1 = rawBase1; if (!isSelf1) view1.setBaseAddress(rawBase1);
                    long stride2 = isSelf2 ? sparseStride2 : 0; long cursor2 = rawBase2; if (!isSelf2) view2.setBaseAddress(rawBase2);
                    long stride3 = isSelf3 ? sparseStride3 : 0; long cursor3 = rawBase3; if (!isSelf3) view3.setBaseAddress(rawBase3);
                    long stride4 = isSelf4 ? sparseStride4 : 0; long cursor4 = rawBase4; if (!isSelf4) view4.setBaseAddress(rawBase4);
                    long stride5 = isSelf5 ? sparseStride5 : 0; long cursor5 = rawBase5; if (!isSelf5) view5.setBaseAddress(rawBase5);
                    long stride6 = isSelf6 ? sparseStride6 : 0; long cursor6 = rawBase6; if (!isSelf6) view6.setBaseAddress(rawBase6);
                    long stride7 = isSelf7 ? sparseStride7 : 0; long cursor7 = rawBase7; if (!isSelf7) view7.setBaseAddress(rawBase7);
                    long stride8 = isSelf8 ? sparseStride8 : 0; long cursor8 = rawBase8; if (!isSelf8) view8.setBaseAddress(rawBase8);
                    long stride9 = isSelf9 ? sparseStride9 : 0; long cursor9 = rawBase9; if (!isSelf9) view9.setBaseAddress(rawBase9);
                    for (int idx = 0; idx < countIter; idx++) {
                        // Entity ids are 64-bit values read at the same index used to step the
                        // component cursors, so the id and the views describe the same row.
                        long entity = entities.getAtIndex(ValueLayout.JAVA_LONG, idx);
                        if (isSelf0) view0.setBaseAddress(cursor0);
                        if (isSelf1) view1.setBaseAddress(cursor1);
                        if (isSelf2) view2.setBaseAddress(cursor2);
                        if (isSelf3) view3.setBaseAddress(cursor3);
                        if (isSelf4) view4.setBaseAddress(cursor4);
                        if (isSelf5) view5.setBaseAddress(cursor5);
                        if (isSelf6) view6.setBaseAddress(cursor6);
                        if (isSelf7) view7.setBaseAddress(cursor7);
                        if (isSelf8) view8.setBaseAddress(cursor8);
                        if (isSelf9) view9.setBaseAddress(cursor9);
                        // The entity id is passed alongside views already positioned on that
                        // entity's row.
                        callback.accept(entity, view0, view1, view2, view3, view4, view5, view6, view7, view8, view9);
                        cursor0 += stride0;
                        cursor1 += stride1;
                        cursor2 += stride2;
                        cursor3 += stride3;
                        cursor4 += stride4;
                        cursor5 += stride5;
                        cursor6 += stride6;
                        cursor7 += stride7;
                        cursor8 += stride8;
                        cursor9 += stride9;
                    }
                }
            } finally {
                // Runs on every exit path, keeping enter and exit calls balanced.
                this.world.viewCache().exitIteration();
            }
        }
    }

}
