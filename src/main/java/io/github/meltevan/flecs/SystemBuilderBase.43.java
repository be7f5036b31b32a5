package io.github.meltevan.flecs;

import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;

/**
 * Shared base for system builders. It fills the native system descriptor held in desc and turns it
 * into a FlecsSystem.
 */
public abstract class SystemBuilderBase extends QueryTermBuilder<SystemBuilder> {
    protected final MemorySegment desc;

    // Registers a native run callback that iterates eighteen components and passes the entity and its
    // component views to the callback.
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, VA extends ComponentView, VB extends ComponentView, VC extends ComponentView, VD extends ComponentView, VE extends ComponentView, VF extends ComponentView, VG extends ComponentView, VH extends ComponentView, VI extends ComponentView, VJ extends ComponentView, VK extends ComponentView, VL extends ComponentView, VM extends ComponentView, VN extends ComponentView, VO extends ComponentView, VP extends ComponentView, VQ extends ComponentView, VR extends ComponentView> FlecsSystem eachView(Class<A> componentClassA, Class<B> componentClassB, Class<C> componentClassC, Class<D> componentClassD, Class<E> componentClassE, Class<F> componentClassF, Class<G> componentClassG, Class<H> componentClassH, Class<I> componentClassI, Class<J> componentClassJ, Class<K> componentClassK, Class<L> componentClassL, Class<M> componentClassM, Class<N> componentClassN, Class<O> componentClassO, Class<P> componentClassP, Class<Q> componentClassQ, Class<R> componentClassR, ComponentView18WithEntityCallback<VA, VB, VC, VD, VE, VF, VG, VH, VI, VJ, VK, VL, VM, VN, VO, VP, VQ, VR> callback) {
        // Component lookups happen when the system is built, not when it runs. Every class must
        // already be known to the world's registry at this point.
        Component<?> componentA = this.world.componentRegistry().getComponent(componentClassA);
        Component<?> componentB = this.world.componentRegistry().getComponent(componentClassB);
        Component<?> componentC = this.world.componentRegistry().getComponent(componentClassC);
        Component<?> componentD = this.world.componentRegistry().getComponent(componentClassD);
        Component<?> componentE = this.world.componentRegistry().getComponent(componentClassE);
        Component<?> componentF = this.world.componentRegistry().getComponent(componentClassF);
        Component<?> componentG = this.world.componentRegistry().getComponent(componentClassG);
        Component<?> componentH = this.world.componentRegistry().getComponent(componentClassH);
        Component<?> componentI = this.world.componentRegistry().getComponent(componentClassI);
        Component<?> componentJ = this.world.componentRegistry().getComponent(componentClassJ);
        Component<?> componentK = this.world.componentRegistry().getComponent(componentClassK);
        Component<?> componentL = this.world.componentRegistry().getComponent(componentClassL);
        Component<?> componentM = this.world.componentRegistry().getComponent(componentClassM);
        Component<?> componentN = this.world.componentRegistry().getComponent(componentClassN);
        Component<?> componentO = this.world.componentRegistry().getComponent(componentClassO);
        Component<?> componentP = this.world.componentRegistry().getComponent(componentClassP);
        Component<?> componentQ = this.world.componentRegistry().getComponent(componentClassQ);
        Component<?> componentR = this.world.componentRegistry().getComponent(componentClassR);
        // Sizes are read once at registration and captured by the lambda, so each run does no
        // registry lookups.
        long sizeA = componentA.size();
        long sizeB = componentB.size();
        long sizeC = componentC.size();
        long sizeD = componentD.size();
        long sizeE = componentE.size();
        long sizeF = componentF.size();
        long sizeG = componentG.size();
        long sizeH = componentH.size();
        long sizeI = componentI.size();
        long sizeJ = componentJ.size();
        long sizeK = componentK.size();
        long sizeL = componentL.size();
        long sizeM = componentM.size();
        long sizeN = componentN.size();
        long sizeO = componentO.size();
        long sizeP = componentP.size();
        long sizeQ = componentQ.size();
        long sizeR = componentR.size();
        // The stub is allocated in the world's arena, so it stays callable only while that arena
        // is open. Native code invokes it once per system run with the raw iterator.
        MemorySegment callbackStub = ecs_run_action_t.allocate(iterSegment -> {
            Iter iter = this.iterFor(iterSegment);
            // Views come from the cache of the iterator's world, not from this.world. A run can
            // execute in a world other than the one that built the system.
            World stageWorld = iter.world();
            // Every enterIteration is paired with the exitIteration in the finally block. This
            // holds even when the callback throws, so the cache always leaves iteration mode.
            stageWorld.viewCache().enterIteration();
            try {
                // Each view is acquired once per run and reused for every entity and table. Its
                // base address moves before each callback call. A view kept by the callback after
                // accept returns therefore points at whatever entity came next. The cast is
                // unchecked because of erasure. A view type that does not match the callback's
                // types only fails when the callback uses the view.
                VA view0 = (VA) stageWorld.viewCache().acquireComponentMutView(componentClassA);
                VB view1 = (VB) stageWorld.viewCache().acquireComponentMutView(componentClassB);
                VC view2 = (VC) stageWorld.viewCache().acquireComponentMutView(componentClassC);
                VD view3 = (VD) stageWorld.viewCache().acquireComponentMutView(componentClassD);
                VE view4 = (VE) stageWorld.viewCache().acquireComponentMutView(componentClassE);
                VF view5 = (VF) stageWorld.viewCache().acquireComponentMutView(componentClassF);
                VG view6 = (VG) stageWorld.viewCache().acquireComponentMutView(componentClassG);
                VH view7 = (VH) stageWorld.viewCache().acquireComponentMutView(componentClassH);
                VI view8 = (VI) stageWorld.viewCache().acquireComponentMutView(componentClassI);
                VJ view9 = (VJ) stageWorld.viewCache().acquireComponentMutView(componentClassJ);
                VK view10 = (VK) stageWorld.viewCache().acquireComponentMutView(componentClassK);
                VL view11 = (VL) stageWorld.viewCache().acquireComponentMutView(componentClassL);
                VM view12 = (VM) stageWorld.viewCache().acquireComponentMutView(componentClassM);
                VN view13 = (VN) stageWorld.viewCache().acquireComponentMutView(componentClassN);
                VO view14 = (VO) stageWorld.viewCache().acquireComponentMutView(componentClassO);
                VP view15 = (VP) stageWorld.viewCache().acquireComponentMutView(componentClassP);
                VQ view16 = (VQ) stageWorld.viewCache().acquireComponentMutView(componentClassQ);
                VR view17 = (VR) stageWorld.viewCache().acquireComponentMutView(componentClassR);
                // A run action drives iteration itself, so each pass of this loop handles one
                // table. The loop ends when ecs_iter_next returns false.
                while (flecs_h.ecs_iter_next(iterSegment)) {
                    MemorySegment entities = ecs_iter_t.entities(iterSegment);
                    // Field indices 0 to 17 must follow the term order the builder produced for
                    // the query. The order of the class arguments must match it, or a view reads
                    // another component's memory. The size passed here is the same one later used
                    // as the per-entity stride.
                    long base0 = flecs_h.ecs_field_w_size(iterSegment, sizeA, (byte) 0).address();
                    long base1 = flecs_h.ecs_field_w_size(iterSegment, sizeB, (byte) 1).address();
                    long base2 = flecs_h.ecs_field_w_size(iterSegment, sizeC, (byte) 2).address();
                    long base3 = flecs_h.ecs_field_w_size(iterSegment, sizeD, (byte) 3).address();
                    long base4 = flecs_h.ecs_field_w_size(iterSegment, sizeE, (byte) 4).address();
                    long base5 = flecs_h.ecs_field_w_size(iterSegment, sizeF, (byte) 5).address();
                    long base6 = flecs_h.ecs_field_w_size(iterSegment, sizeG, (byte) 6).address();
                    long base7 = flecs_h.ecs_field_w_size(iterSegment, sizeH, (byte) 7).address();
                    long base8 = flecs_h.ecs_field_w_size(iterSegment, sizeI, (byte) 8).address();
                    long base9 = flecs_h.ecs_field_w_size(iterSegment, sizeJ, (byte) 9).address();
                    long base10 = flecs_h.ecs_field_w_size(iterSegment, sizeK, (byte) 10).address();
                    long base11 = flecs_h.ecs_field_w_size(iterSegment, sizeL, (byte) 11).address();
                    long base12 = flecs_h.ecs_field_w_size(iterSegment, sizeM, (byte) 12).address();
                    long base13 = flecs_h.ecs_field_w_size(iterSegment, sizeN, (byte) 13).address();
                    long base14 = flecs_h.ecs_field_w_size(iterSegment, sizeO, (byte) 14).address();
                    long base15 = flecs_h.ecs_field_w_size(iterSegment, sizeP, (byte) 15).address();
                    long base16 = flecs_h.ecs_field_w_size(iterSegment, sizeQ, (byte) 16).address();
                    long base17 = flecs_h.ecs_field_w_size(iterSegment, sizeR, (byte) 17).address();
                    // A table with zero entities skips the entity loop. The shared views below are
                    // still repositioned for it.
                    int count = ecs_iter_t.count(iterSegment);
                    boolean self0 = flecs_h.ecs_field_is_self(iterSegment, (byte) 0);
                    boolean self1 = flecs_h.ecs_field_is_self(iterSegment, (byte) 1);
                    boolean self2 = flecs_h.ecs_field_is_self(iterSegment, (byte) 2);
                    boolean self3 = flecs_h.ecs_field_is_self(iterSegment, (byte) 3);
                    boolean self4 = flecs_h.ecs_field_is_self(iterSegment, (byte) 4);
                    boolean self5 = flecs_h.ecs_field_is_self(iterSegment, (byte) 5);
                    boolean self6 = flecs_h.ecs_field_is_self(iterSegment, (byte) 6);
                    boolean self7 = flecs_h.ecs_field_is_self(iterSegment, (byte) 7);
                    boolean self8 = flecs_h.ecs_field_is_self(iterSegment, (byte) 8);
                    boolean self9 = flecs_h.ecs_field_is_self(iterSegment, (byte) 9);
                    boolean self10 = flecs_h.ecs_field_is_self(iterSegment, (byte) 10);
                    boolean self11 = flecs_h.ecs_field_is_self(iterSegment, (byte) 11);
                    boolean self12 = flecs_h.ecs_field_is_self(iterSegment, (byte) 12);
                    boolean self13 = flecs_h.ecs_field_is_self(iterSegment, (byte) 13);
                    boolean self14 = flecs_h.ecs_field_is_self(iterSegment, (byte) 14);
                    boolean self15 = flecs_h.ecs_field_is_self(iterSegment, (byte) 15);
                    boolean self16 = flecs_h.ecs_field_is_self(iterSegment, (byte) 16);
                    boolean self17 = flecs_h.ecs_field_is_self(iterSegment, (byte) 17);
                    // Fields not owned by the entity itself point at one shared value, so their view is set once.
                    long stride0 = self0 ? sizeA : 0;
                    // For an owned field the cursor walks the column in steps of the component
                    // size. For example, with sizeA = 12, entity 3 of the table reads base0 + 36.
                    long cursor0 = base0;
                    if (!self0) {
                        view0.setBaseAddress(base0);
                    }
                    long stride1 = self1 ? sizeB : 0;
                    long cursor1 = base1;
                    if (!self1) {
                        view1.setBaseAddress(base1);
                    }
                    long stride2 = self2 ? sizeC : 0;
                    long cursor2 = base2;
                    if (!self2) {
                        view2.setBaseAddress(base2);
                    }
                    long stride3 = self3 ? sizeD : 0;
                    long cursor3 = base3;
                    if (!self3) {
                        view3.setBaseAddress(base3);
                    }
                    long stride4 = self4 ? sizeE : 0;
                    long cursor4 = base4;
                    if (!self4) {
                        view4.setBaseAddress(base4);
                    }
                    long stride5 = self5 ? sizeF : 0;
                    long cursor5 = base5;
                    if (!self5) {
                        view5.setBaseAddress(base5);
                    }
                    long stride6 = self6 ? sizeG : 0;
                    long cursor6 = base6;
                    if (!self6) {
                        view6.setBaseAddress(base6);
                    }
                    long stride7 = self7 ? sizeH : 0;
                    long cursor7 = base7;
                    if (!self7) {
                        view7.setBaseAddress(base7);
                    }
                    long stride8 = self8 ? sizeI : 0;
                    long cursor8 = base8;
                    if (!self8) {
                        view8.setBaseAddress(base8);
                    }
                    long stride9 = self9 ? sizeJ : 0;
                    long cursor9 = base9;
                    if (!self9) {
                        view9.setBaseAddress(base9);
                    }
                    long stride10 = self10 ? sizeK : 0;
                    long cursor10 = base10;
                    if (!self10) {
                        view10.setBaseAddress(base10);
                    }
                    long stride11 = self11 ? sizeL : 0;
                    long cursor11 = base11;
                    if (!self11) {
                        view11.setBaseAddress(base11);
                    }
                    long stride12 = self12 ? sizeM : 0;
                    long cursor12 = base12;
                    if (!self12) {
                        view12.setBaseAddress(base12);
                    }
                    long stride13 = self13 ? sizeN : 0;
                    long cursor13 = base13;
                    if (!self13) {
                        view13.setBaseAddress(base13);
                    }
                    long stride14 = self14 ? sizeO : 0;
                    long cursor14 = base14;
                    if (!self14) {
                        view14.setBaseAddress(base14);
                    }
                    long stride15 = self15 ? sizeP : 0;
                    long cursor15 = base15;
                    if (!self15) {
                        view15.setBaseAddress(base15);
                    }
                    long stride16 = self16 ? sizeQ : 0;
                    long cursor16 = base16;
                    if (!self16) {
                        view16.setBaseAddress(base16);
                    }
                    long stride17 = self17 ? sizeR : 0;
                    long cursor17 = base17;
                    if (!self17) {
                        view17.setBaseAddress(base17);
                    }
                    // Owned views are repositioned for every entity before the callback. Shared
                    // views keep the address set above for the whole table.
                    for (int i = 0; i < count; i++) {
                        // Entity ids are read as 64-bit values from the iterator's entity array,
                        // at the same index i as the component rows.
                        long entity = entities.getAtIndex(ValueLayout.JAVA_LONG, i);
                        if (self0) {
                            view0.setBaseAddress(cursor0);
                        }
                        if (self1) {
                            view1.setBaseAddress(cursor1);
                        }
                        if (self2) {
                            view2.setBaseAddress(cursor2);
                        }
                        if (self3) {
                            view3.setBaseAddress(cursor3);
                        }
                        if (self4) {
                            view4.setBaseAddress(cursor4);
                        }
                        if (self5) {
                            view5.setBaseAddress(cursor5);
                        }
                        if (self6) {
                            view6.setBaseAddress(cursor6);
                        }
                        if (self7) {
                            view7.setBaseAddress(cursor7);
                        }
                        if (self8) {
                            view8.setBaseAddress(cursor8);
                        }
                        if (self9) {
                            view9.setBaseAddress(cursor9);
                        }
                        if (self10) {
                            view10.setBaseAddress(cursor10);
                        }
                        if (self11) {
                            view11.setBaseAddress(cursor11);
                        }
                        if (self12) {
                            view12.setBaseAddress(cursor12);
                        }
                        if (self13) {
                            view13.setBaseAddress(cursor13);
                        }
                        if (self14) {
                            view14.setBaseAddress(cursor14);
                        }
                        if (self15) {
                            view15.setBaseAddress(cursor15);
                        }
                        if (self16) {
                            view16.setBaseAddress(cursor16);
                        }
                        if (self17) {
                            view17.setBaseAddress(cursor17);
                        }
                        // All eighteen views point at entity i's data, or at the shared value for
                        // non-owned fields, only for the duration of this call.
                        callback.accept(entity, view0, view1, view2, view3, view4, view5, view6, view7, view8, view9, view10, view11, view12, view13, view14, view15, view16, view17);
                        // Cursors advance only after the callback. Shared fields have a stride of
                        // 0, so their cursor never leaves base.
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
                        cursor10 += stride10;
                        cursor11 += stride11;
                        cursor12 += stride12;
                        cursor13 += stride13;
                        cursor14 += stride14;
                        cursor15 += stride15;
                        cursor16 += stride16;
                        cursor17 += stride17;
                    }
                }
            } finally {
                stageWorld.viewCache().exitIteration();
            }
        }, this.world.arena());
        // The stub is installed as the run callback, so the native side hands the whole iterator
        // to it instead of calling a per-entity action.
        ecs_system_desc_t.run(this.desc, callbackStub);
        // The run callback must be set on desc before build, because build creates the system from
        // desc as it stands.
        return this.build();
    }

}
