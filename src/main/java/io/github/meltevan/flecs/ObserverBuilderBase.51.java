package io.github.meltevan.flecs;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;

/**
 * Builder that fills a native observer descriptor and wraps typed Java callbacks as flecs
 * iteration actions.
 */
public abstract class ObserverBuilderBase extends QueryTermBuilder<ObserverBuilder> {

    /**
     * Native ecs_observer_desc_t that the builder methods write into before build() runs.
     */
    protected final MemorySegment desc;


    /**
     * Registers an observer whose callback runs once per matched entity with twenty mutable views,
     * in the order of the component classes. Field index k of the iterator belongs to the (k+1)th
     * class, so argument order must match the query terms. The view casts are unchecked, so VA..VT
     * must match the view type the cache returns for each class.
     */
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, VA extends ComponentView, VB extends ComponentView, VC extends ComponentView, VD extends ComponentView, VE extends ComponentView, VF extends ComponentView, VG extends ComponentView, VH extends ComponentView, VI extends ComponentView, VJ extends ComponentView, VK extends ComponentView, VL extends ComponentView, VM extends ComponentView, VN extends ComponentView, VO extends ComponentView, VP extends ComponentView, VQ extends ComponentView, VR extends ComponentView, VS extends ComponentView, VT extends ComponentView> Observer eachView(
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
            ComponentView20WithEntityCallback<VA, VB, VC, VD, VE, VF, VG, VH, VI, VJ, VK, VL, VM, VN, VO, VP, VQ, VR, VS, VT> callback) {

        // Class-to-component lookups happen here, once per observer rather than once per event.
        Component<?> comp1 = world.componentRegistry().getComponent(componentClassA); Component<?> comp2 = world.componentRegistry().getComponent(componentClassB); Component<?> comp3 = world.componentRegistry().getComponent(componentClassC); Component<?> comp4 = world.componentRegistry().getComponent(componentClassD); Component<?> comp5 = world.componentRegistry().getComponent(componentClassE); Component<?> comp6 = world.componentRegistry().getComponent(componentClassF); Component<?> comp7 = world.componentRegistry().getComponent(componentClassG); Component<?> comp8 = world.componentRegistry().getComponent(componentClassH); Component<?> comp9 = world.componentRegistry().getComponent(componentClassI); Component<?> comp10 = world.componentRegistry().getComponent(componentClassJ); Component<?> comp11 = world.componentRegistry().getComponent(componentClassK); Component<?> comp12 = world.componentRegistry().getComponent(componentClassL); Component<?> comp13 = world.componentRegistry().getComponent(componentClassM); Component<?> comp14 = world.componentRegistry().getComponent(componentClassN); Component<?> comp15 = world.componentRegistry().getComponent(componentClassO); Component<?> comp16 = world.componentRegistry().getComponent(componentClassP); Component<?> comp17 = world.componentRegistry().getComponent(componentClassQ); Component<?> comp18 = world.componentRegistry().getComponent(componentClassR); Component<?> comp19 = world.componentRegistry().getComponent(componentClassS); Component<?> comp20 = world.componentRegistry().getComponent(componentClassT);
        // Sizes are read once while the observer is built, so each native callback reuses them
        // with no registry lookups.
        long size1 = comp1.size(); long size2 = comp2.size(); long size3 = comp3.size(); long size4 = comp4.size(); long size5 = comp5.size(); long size6 = comp6.size(); long size7 = comp7.size(); long size8 = comp8.size(); long size9 = comp9.size(); long size10 = comp10.size(); long size11 = comp11.size(); long size12 = comp12.size(); long size13 = comp13.size(); long size14 = comp14.size(); long size15 = comp15.size(); long size16 = comp16.size(); long size17 = comp17.size(); long size18 = comp18.size(); long size19 = comp19.size(); long size20 = comp20.size();

        // The upcall stub lives in the world's arena, so it stays valid until that arena is
        // closed, not just until this method returns.
        MemorySegment internalStub = ecs_iter_action_t.allocate(iterSegment -> {
            // Every acquire below happens inside this enter/exit pair, and the finally block
            // closes it even when the callback throws.
            world.viewCache().enterIteration();
            try {
                // Views are acquired once per native callback and rebound for each entity, so a
                // view kept after accept returns points at whatever entity was bound last.
                VA view1 = (VA) world.viewCache().acquireComponentMutView(componentClassA); VB view2 = (VB) world.viewCache().acquireComponentMutView(componentClassB); VC view3 = (VC) world.viewCache().acquireComponentMutView(componentClassC); VD view4 = (VD) world.viewCache().acquireComponentMutView(componentClassD); VE view5 = (VE) world.viewCache().acquireComponentMutView(componentClassE); VF view6 = (VF) world.viewCache().acquireComponentMutView(componentClassF); VG view7 = (VG) world.viewCache().acquireComponentMutView(componentClassG); VH view8 = (VH) world.viewCache().acquireComponentMutView(componentClassH); VI view9 = (VI) world.viewCache().acquireComponentMutView(componentClassI); VJ view10 = (VJ) world.viewCache().acquireComponentMutView(componentClassJ); VK view11 = (VK) world.viewCache().acquireComponentMutView(componentClassK); VL view12 = (VL) world.viewCache().acquireComponentMutView(componentClassL); VM view13 = (VM) world.viewCache().acquireComponentMutView(componentClassM); VN view14 = (VN) world.viewCache().acquireComponentMutView(componentClassN); VO view15 = (VO) world.viewCache().acquireComponentMutView(componentClassO); VP view16 = (VP) world.viewCache().acquireComponentMutView(componentClassP); VQ view17 = (VQ) world.viewCache().acquireComponentMutView(componentClassQ); VR view18 = (VR) world.viewCache().acquireComponentMutView(componentClassR); VS view19 = (VS) world.viewCache().acquireComponentMutView(componentClassS); VT view20 = (VT) world.viewCache().acquireComponentMutView(componentClassT);
                MemorySegment entities = ecs_iter_t.entities(iterSegment);
                // The field index is passed as a byte and must follow the class order exactly;
                // passing the registered size lets flecs check it against the field's real element
                // size.
                long ptr1 = flecs_h.ecs_field_w_size(iterSegment, size1, (byte) 0).address(); long ptr2 = flecs_h.ecs_field_w_size(iterSegment, size2, (byte) 1).address(); long ptr3 = flecs_h.ecs_field_w_size(iterSegment, size3, (byte) 2).address(); long ptr4 = flecs_h.ecs_field_w_size(iterSegment, size4, (byte) 3).address(); long ptr5 = flecs_h.ecs_field_w_size(iterSegment, size5, (byte) 4).address(); long ptr6 = flecs_h.ecs_field_w_size(iterSegment, size6, (byte) 5).address(); long ptr7 = flecs_h.ecs_field_w_size(iterSegment, size7, (byte) 6).address(); long ptr8 = flecs_h.ecs_field_w_size(iterSegment, size8, (byte) 7).address(); long ptr9 = flecs_h.ecs_field_w_size(iterSegment, size9, (byte) 8).address(); long ptr10 = flecs_h.ecs_field_w_size(iterSegment, size10, (byte) 9).address(); long ptr11 = flecs_h.ecs_field_w_size(iterSegment, size11, (byte) 10).address(); long ptr12 = flecs_h.ecs_field_w_size(iterSegment, size12, (byte) 11).address(); long ptr13 = flecs_h.ecs_field_w_size(iterSegment, size13, (byte) 12).address(); long ptr14 = flecs_h.ecs_field_w_size(iterSegment, size14, (byte) 13).address(); long ptr15 = flecs_h.ecs_field_w_size(iterSegment, size15, (byte) 14).address(); long ptr16 = flecs_h.ecs_field_w_size(iterSegment, size16, (byte) 15).address(); long ptr17 = flecs_h.ecs_field_w_size(iterSegment, size17, (byte) 16).address(); long ptr18 = flecs_h.ecs_field_w_size(iterSegment, size18, (byte) 17).address(); long ptr19 = flecs_h.ecs_field_w_size(iterSegment, size19, (byte) 18).address(); long ptr20 = flecs_h.ecs_field_w_size(iterSegment, size20, (byte) 19).address();
                // With a count of zero the loop body never runs, but the views are still acquired
                // and the iteration scope is still entered and left.
                int count = ecs_iter_t.count(iterSegment);

                // Each field is checked on its own, since within one batch some fields can come
                // from the entity and others from a shared source.
                boolean selfA = flecs_h.ecs_field_is_self(iterSegment, (byte) 0); boolean selfB = flecs_h.ecs_field_is_self(iterSegment, (byte) 1); boolean selfC = flecs_h.ecs_field_is_self(iterSegment, (byte) 2); boolean selfD = flecs_h.ecs_field_is_self(iterSegment, (byte) 3); boolean selfE = flecs_h.ecs_field_is_self(iterSegment, (byte) 4); boolean selfF = flecs_h.ecs_field_is_self(iterSegment, (byte) 5); boolean selfG = flecs_h.ecs_field_is_self(iterSegment, (byte) 6); boolean selfH = flecs_h.ecs_field_is_self(iterSegment, (byte) 7); boolean selfI = flecs_h.ecs_field_is_self(iterSegment, (byte) 8); boolean selfJ = flecs_h.ecs_field_is_self(iterSegment, (byte) 9); boolean selfK = flecs_h.ecs_field_is_self(iterSegment, (byte) 10); boolean selfL = flecs_h.ecs_field_is_self(iterSegment, (byte) 11); boolean selfM = flecs_h.ecs_field_is_self(iterSegment, (byte) 12); boolean selfN = flecs_h.ecs_field_is_self(iterSegment, (byte) 13); boolean selfO = flecs_h.ecs_field_is_self(iterSegment, (byte) 14); boolean selfP = flecs_h.ecs_field_is_self(iterSegment, (byte) 15); boolean selfQ = flecs_h.ecs_field_is_self(iterSegment, (byte) 16); boolean selfR = flecs_h.ecs_field_is_self(iterSegment, (byte) 17); boolean selfS = flecs_h.ecs_field_is_self(iterSegment, (byte) 18); boolean selfT = flecs_h.ecs_field_is_self(iterSegment, (byte) 19);

                // Self fields advance one component per entity; other fields keep a single shared address.
                long step1 = selfA ? size1 : 0L; long addr1 = ptr1; if (!selfA) { view1.setBaseAddress(ptr1); } long step2 = selfB ? size2 : 0L; long addr2 = ptr2; if (!selfB) { view2.setBaseAddress(ptr2); } long step3 = selfC ? size3 : 0L; long addr3 = ptr3; if (!selfC) { view3.setBaseAddress(ptr3); } long step4 = selfD ? size4 : 0L; long addr4 = ptr4; if (!selfD) { view4.setBaseAddress(ptr4); } long step5 = selfE ? size5 : 0L; long addr5 = ptr5; if (!selfE) { view5.setBaseAddress(ptr5); } long step6 = selfF ? size6 : 0L; long addr6 = ptr6; if (!selfF) { view6.setBaseAddress(ptr6); } long step7 = selfG ? size7 : 0L; long addr7 = ptr7; if (!selfG) { view7.setBaseAddress(ptr7); } long step8 = selfH ? size8 : 0L; long addr8 = ptr8; if (!selfH) { view8.setBaseAddress(ptr8); } long step9 = selfI ? size9 : 0L; long addr9 = ptr9; if (!selfI) { view9.setBaseAddress(ptr9); } long step10 = selfJ ? size10 : 0L; long addr10 = ptr10; if (!selfJ) { view10.setBaseAddress(ptr10); } long step11 = selfK ? size11 : 0L; long addr11 = ptr11; if (!selfK) { view11.setBaseAddress(ptr11); } long step12 = selfL ? size12 : 0L; long addr12 = ptr12; if (!selfL) { view12.setBaseAddress(ptr12); } long step13 = selfM ? size13 : 0L; long addr13 = ptr13; if (!selfM) { view13.setBaseAddress(ptr13); } long step14 = selfN ? size14 : 0L; long addr14 = ptr14; if (!selfN) { view14.setBaseAddress(ptr14); } long step15 = selfO ? size15 : 0L; long addr15 = ptr15; if (!selfO) { view15.setBaseAddress(ptr15); } long step16 = selfP ? size16 : 0L; long addr16 = ptr16; if (!selfP) { view16.setBaseAddress(ptr16); } long step17 = selfQ ? size17 : 0L; long addr17 = ptr17; if (!selfQ) { view17.setBaseAddress(ptr17); } long step18 = selfR ? size18 : 0L; long addr18 = ptr18; if (!selfR) { view18.setBaseAddress(ptr18); } long step19 = selfS ? size19 : 0L; long addr19 = ptr19; if (!selfS) { view19.setBaseAddress(ptr19); } long step20 = selfT ? size20 : 0L; long addr20 = ptr20; if (!selfT) { view20.setBaseAddress(ptr20); }

                for (int i = 0; i < count; i++) {
                    // Entity ids are 64-bit values stored contiguously, one per matched row.
                    long entityId = entities.getAtIndex(ValueLayout.JAVA_LONG, i);
                    // This runs before accept so each self field is pointed at the current
                    // entity's element; shared fields were bound once above and are left alone.
                    if (selfA) { view1.setBaseAddress(addr1); } if (selfB) { view2.setBaseAddress(addr2); } if (selfC) { view3.setBaseAddress(addr3); } if (selfD) { view4.setBaseAddress(addr4); } if (selfE) { view5.setBaseAddress(addr5); } if (selfF) { view6.setBaseAddress(addr6); } if (selfG) { view7.setBaseAddress(addr7); } if (selfH) { view8.setBaseAddress(addr8); } if (selfI) { view9.setBaseAddress(addr9); } if (selfJ) { view10.setBaseAddress(addr10); } if (selfK) { view11.setBaseAddress(addr11); } if (selfL) { view12.setBaseAddress(addr12); } if (selfM) { view13.setBaseAddress(addr13); } if (selfN) { view14.setBaseAddress(addr14); } if (selfO) { view15.setBaseAddress(addr15); } if (selfP) { view16.setBaseAddress(addr16); } if (selfQ) { view17.setBaseAddress(addr17); } if (selfR) { view18.setBaseAddress(addr18); } if (selfS) { view19.setBaseAddress(addr19); } if (selfT) { view20.setBaseAddress(addr20); }
                    callback.accept(entityId, view1, view2, view3, view4, view5, view6, view7, view8, view9, view10, view11, view12, view13, view14, view15, view16, view17, view18, view19, view20);
                    // Self fields move one element per entity, e.g. with size 12 the third entity
                    // (i = 2) reads at ptr + 24. Shared fields have step 0 and stay on the address
                    // set before the loop.
                    addr1 += step1; addr2 += step2; addr3 += step3; addr4 += step4; addr5 += step5; addr6 += step6; addr7 += step7; addr8 += step8; addr9 += step9; addr10 += step10; addr11 += step11; addr12 += step12; addr13 += step13; addr14 += step14; addr15 += step15; addr16 += step16; addr17 += step17; addr18 += step18; addr19 += step19; addr20 += step20;
                }
            } finally {
                world.viewCache().exitIteration();
            }
        }, world.arena());

        // The stub must be stored in the descriptor before build() reads it.
        ecs_observer_desc_t.callback(desc, internalStub);
        return build();
    }
}
