package io.github.meltevan.flecs;

import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;

public abstract class SystemBuilderBase extends QueryTermBuilder<SystemBuilder> {
    protected final MemorySegment desc;

    /**
     * The view casts below are unchecked because the view type is picked by the caller for each
     * component class. A mismatch is not caught here; it shows up as a ClassCastException once the
     * action receives the view.
     */
    @SuppressWarnings("unchecked")
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V,
            VA extends ComponentView,
            VB extends ComponentView,
            VC extends ComponentView,
            VD extends ComponentView,
            VE extends ComponentView,
            VF extends ComponentView,
            VG extends ComponentView,
            VH extends ComponentView,
            VI extends ComponentView,
            VJ extends ComponentView,
            VK extends ComponentView,
            VL extends ComponentView,
            VM extends ComponentView,
            VN extends ComponentView,
            VO extends ComponentView,
            VP extends ComponentView,
            VQ extends ComponentView,
            VR extends ComponentView,
            VS extends ComponentView,
            VT extends ComponentView,
            VU extends ComponentView,
            VV extends ComponentView> FlecsSystem eachView(
            Class<A> component1Class,
            Class<B> component2Class,
            Class<C> component3Class,
            Class<D> component4Class,
            Class<E> component5Class,
            Class<F> component6Class,
            Class<G> component7Class,
            Class<H> component8Class,
            Class<I> component9Class,
            Class<J> component10Class,
            Class<K> component11Class,
            Class<L> component12Class,
            Class<M> component13Class,
            Class<N> component14Class,
            Class<O> component15Class,
            Class<P> component16Class,
            Class<Q> component17Class,
            Class<R> component18Class,
            Class<S> component19Class,
            Class<T> component20Class,
            Class<U> component21Class,
            Class<V> component22Class,
            ComponentView22WithEntityCallback<VA, VB, VC, VD, VE, VF, VG, VH, VI, VJ, VK, VL, VM, VN, VO, VP, VQ, VR, VS, VT, VU, VV> action) {

        // Components are resolved once, when the system is built, so the callback never looks them
        // up in the registry while it runs. Parameter N must name the component behind query field
        // N-1, since fields are later read by position.
        Component<?> component1 = world.componentRegistry().getComponent(component1Class);
        Component<?> component2 = world.componentRegistry().getComponent(component2Class);
        Component<?> component3 = world.componentRegistry().getComponent(component3Class);
        Component<?> component4 = world.componentRegistry().getComponent(component4Class);
        Component<?> component5 = world.componentRegistry().getComponent(component5Class);
        Component<?> component6 = world.componentRegistry().getComponent(component6Class);
        Component<?> component7 = world.componentRegistry().getComponent(component7Class);
        Component<?> component8 = world.componentRegistry().getComponent(component8Class);
        Component<?> component9 = world.componentRegistry().getComponent(component9Class);
        Component<?> component10 = world.componentRegistry().getComponent(component10Class);
        Component<?> component11 = world.componentRegistry().getComponent(component11Class);
        Component<?> component12 = world.componentRegistry().getComponent(component12Class);
        Component<?> component13 = world.componentRegistry().getComponent(component13Class);
        Component<?> component14 = world.componentRegistry().getComponent(component14Class);
        Component<?> component15 = world.componentRegistry().getComponent(component15Class);
        Component<?> component16 = world.componentRegistry().getComponent(component16Class);
        Component<?> component17 = world.componentRegistry().getComponent(component17Class);
        Component<?> component18 = world.componentRegistry().getComponent(component18Class);
        Component<?> component19 = world.componentRegistry().getComponent(component19Class);
        Component<?> component20 = world.componentRegistry().getComponent(component20Class);
        Component<?> component21 = world.componentRegistry().getComponent(component21Class);
        Component<?> component22 = world.componentRegistry().getComponent(component22Class);

        // Sizes are captured before the callback is allocated, so the native stub closes over
        // plain longs instead of Component objects. Each size serves both as the element size for
        // ecs_field_w_size and as the per-entity stride.
        long component1Size = component1.size();
        long component2Size = component2.size();
        long component3Size = component3.size();
        long component4Size = component4.size();
        long component5Size = component5.size();
        long component6Size = component6.size();
        long component7Size = component7.size();
        long component8Size = component8.size();
        long component9Size = component9.size();
        long component10Size = component10.size();
        long component11Size = component11.size();
        long component12Size = component12.size();
        long component13Size = component13.size();
        long component14Size = component14.size();
        long component15Size = component15.size();
        long component16Size = component16.size();
        long component17Size = component17.size();
        long component18Size = component18.size();
        long component19Size = component19.size();
        long component20Size = component20.size();
        long component21Size = component21.size();
        long component22Size = component22.size();

        // The upcall stub lives in the world's arena, so it stays valid while the system can still
        // be run and is released only when that arena closes. One run call may cover many tables
        // through ecs_iter_next.
        MemorySegment callbackStub = ecs_run_action_t.allocate(runIter -> {
            // Views come from the cache of the iterator's world, not from the builder's world
            // field. Each stage running this system therefore works with its own cache.
            World stageWorld = iterFor(runIter).world();

            // enterIteration comes before any view is acquired, and the finally block always calls
            // exitIteration. An exception thrown by the action still leaves the cache balanced.
            stageWorld.viewCache().enterIteration();
            try {
                // Each view is acquired once per run and then reused for every entity. The action
                // gets the same object each time, repointed to new memory, so a view kept past one
                // accept call reads whatever entity it was last pointed at.
                VA cachedView1 = (VA) stageWorld.viewCache().acquireComponentMutView(component1Class);
                VB cachedView2 = (VB) stageWorld.viewCache().acquireComponentMutView(component2Class);
                VC cachedView3 = (VC) stageWorld.viewCache().acquireComponentMutView(component3Class);
                VD cachedView4 = (VD) stageWorld.viewCache().acquireComponentMutView(component4Class);
                VE cachedView5 = (VE) stageWorld.viewCache().acquireComponentMutView(component5Class);
                VF cachedView6 = (VF) stageWorld.viewCache().acquireComponentMutView(component6Class);
                VG cachedView7 = (VG) stageWorld.viewCache().acquireComponentMutView(component7Class);
                VH cachedView8 = (VH) stageWorld.viewCache().acquireComponentMutView(component8Class);
                VI cachedView9 = (VI) stageWorld.viewCache().acquireComponentMutView(component9Class);
                VJ cachedView10 = (VJ) stageWorld.viewCache().acquireComponentMutView(component10Class);
                VK cachedView11 = (VK) stageWorld.viewCache().acquireComponentMutView(component11Class);
                VL cachedView12 = (VL) stageWorld.viewCache().acquireComponentMutView(component12Class);
                VM cachedView13 = (VM) stageWorld.viewCache().acquireComponentMutView(component13Class);
                VN cachedView14 = (VN) stageWorld.viewCache().acquireComponentMutView(component14Class);
                VO cachedView15 = (VO) stageWorld.viewCache().acquireComponentMutView(component15Class);
                VP cachedView16 = (VP) stageWorld.viewCache().acquireComponentMutView(component16Class);
                VQ cachedView17 = (VQ) stageWorld.viewCache().acquireComponentMutView(component17Class);
                VR cachedView18 = (VR) stageWorld.viewCache().acquireComponentMutView(component18Class);
                VS cachedView19 = (VS) stageWorld.viewCache().acquireComponentMutView(component19Class);
                VT cachedView20 = (VT) stageWorld.viewCache().acquireComponentMutView(component20Class);
                VU cachedView21 = (VU) stageWorld.viewCache().acquireComponentMutView(component21Class);
                VV cachedView22 = (VV) stageWorld.viewCache().acquireComponentMutView(component22Class);

                // Each successful ecs_iter_next yields one batch of matching entities. If nothing
                // matches, the loop body never runs, but the views are still acquired and
                // released.
                while (flecs_h.ecs_iter_next(runIter)) {
                    // The entity array holds one 64-bit id per row. It is read with JAVA_LONG at
                    // the same index used to step the component addresses.
                    MemorySegment entities = ecs_iter_t.entities(runIter);

                    // Field indexes 0 to 21 follow parameter order. Only the raw address is kept,
                    // and all later access goes through the views, so a wrong size or order
                    // corrupts reads rather than failing here.
                    long component1BaseAddress = flecs_h.ecs_field_w_size(runIter, component1Size, (byte) 0).address();
                    long component2BaseAddress = flecs_h.ecs_field_w_size(runIter, component2Size, (byte) 1).address();
                    long component3BaseAddress = flecs_h.ecs_field_w_size(runIter, component3Size, (byte) 2).address();
                    long component4BaseAddress = flecs_h.ecs_field_w_size(runIter, component4Size, (byte) 3).address();
                    long component5BaseAddress = flecs_h.ecs_field_w_size(runIter, component5Size, (byte) 4).address();
                    long component6BaseAddress = flecs_h.ecs_field_w_size(runIter, component6Size, (byte) 5).address();
                    long component7BaseAddress = flecs_h.ecs_field_w_size(runIter, component7Size, (byte) 6).address();
                    long component8BaseAddress = flecs_h.ecs_field_w_size(runIter, component8Size, (byte) 7).address();
                    long component9BaseAddress = flecs_h.ecs_field_w_size(runIter, component9Size, (byte) 8).address();
                    long component10BaseAddress = flecs_h.ecs_field_w_size(runIter, component10Size, (byte) 9).address();
                    long component11BaseAddress = flecs_h.ecs_field_w_size(runIter, component11Size, (byte) 10).address();
                    long component12BaseAddress = flecs_h.ecs_field_w_size(runIter, component12Size, (byte) 11).address();
                    long component13BaseAddress = flecs_h.ecs_field_w_size(runIter, component13Size, (byte) 12).address();
                    long component14BaseAddress = flecs_h.ecs_field_w_size(runIter, component14Size, (byte) 13).address();
                    long component15BaseAddress = flecs_h.ecs_field_w_size(runIter, component15Size, (byte) 14).address();
                    long component16BaseAddress = flecs_h.ecs_field_w_size(runIter, component16Size, (byte) 15).address();
                    long component17BaseAddress = flecs_h.ecs_field_w_size(runIter, component17Size, (byte) 16).address();
                    long component18BaseAddress = flecs_h.ecs_field_w_size(runIter, component18Size, (byte) 17).address();
                    long component19BaseAddress = flecs_h.ecs_field_w_size(runIter, component19Size, (byte) 18).address();
                    long component20BaseAddress = flecs_h.ecs_field_w_size(runIter, component20Size, (byte) 19).address();
                    long component21BaseAddress = flecs_h.ecs_field_w_size(runIter, component21Size, (byte) 20).address();
                    long component22BaseAddress = flecs_h.ecs_field_w_size(runIter, component22Size, (byte) 21).address();

                    // A batch with a count of 0 skips the per-entity loop. The base addresses and
                    // self flags fetched above are then unused.
                    int entityCount = ecs_iter_t.count(runIter);

                    // A field can be owned by each entity or come from another entity and be
                    // shared by the whole batch. This flag decides whether the address steps per
                    // row or stays fixed.
                    boolean isSelf1 = flecs_h.ecs_field_is_self(runIter, (byte) 0);
                    boolean isSelf2 = flecs_h.ecs_field_is_self(runIter, (byte) 1);
                    boolean isSelf3 = flecs_h.ecs_field_is_self(runIter, (byte) 2);
                    boolean isSelf4 = flecs_h.ecs_field_is_self(runIter, (byte) 3);
                    boolean isSelf5 = flecs_h.ecs_field_is_self(runIter, (byte) 4);
                    boolean isSelf6 = flecs_h.ecs_field_is_self(runIter, (byte) 5);
                    boolean isSelf7 = flecs_h.ecs_field_is_self(runIter, (byte) 6);
                    boolean isSelf8 = flecs_h.ecs_field_is_self(runIter, (byte) 7);
                    boolean isSelf9 = flecs_h.ecs_field_is_self(runIter, (byte) 8);
                    boolean isSelf10 = flecs_h.ecs_field_is_self(runIter, (byte) 9);
                    boolean isSelf11 = flecs_h.ecs_field_is_self(runIter, (byte) 10);
                    boolean isSelf12 = flecs_h.ecs_field_is_self(runIter, (byte) 11);
                    boolean isSelf13 = flecs_h.ecs_field_is_self(runIter, (byte) 12);
                    boolean isSelf14 = flecs_h.ecs_field_is_self(runIter, (byte) 13);
                    boolean isSelf15 = flecs_h.ecs_field_is_self(runIter, (byte) 14);
                    boolean isSelf16 = flecs_h.ecs_field_is_self(runIter, (byte) 15);
                    boolean isSelf17 = flecs_h.ecs_field_is_self(runIter, (byte) 16);
                    boolean isSelf18 = flecs_h.ecs_field_is_self(runIter, (byte) 17);
                    boolean isSelf19 = flecs_h.ecs_field_is_self(runIter, (byte) 18);
                    boolean isSelf20 = flecs_h.ecs_field_is_self(runIter, (byte) 19);
                    boolean isSelf21 = flecs_h.ecs_field_is_self(runIter, (byte) 20);
                    boolean isSelf22 = flecs_h.ecs_field_is_self(runIter, (byte) 21);

                    // Fields not owned by the entity itself hold a single shared value: stride 0, view set once.
                    long component1Stride = isSelf1 ? component1Size : 0L;
                    // Example: with a self field of size 12 at base B, row 0 reads B, row 1 reads
                    // B+12 and row 3 reads B+36. A shared field keeps stride 0, so every row reads
                    // B.
                    long currentComponent1Address = component1BaseAddress;
                    // A shared field is pointed once per batch, outside the entity loop. Self
                    // fields are instead repointed per entity below.
                    if (!isSelf1) cachedView1.setBaseAddress(component1BaseAddress);

                    long component2Stride = isSelf2 ? component2Size : 0L;
                    long currentComponent2Address = component2BaseAddress;
                    if (!isSelf2) cachedView2.setBaseAddress(component2BaseAddress);

                    long component3Stride = isSelf3 ? component3Size : 0L;
                    long currentComponent3Address = component3BaseAddress;
                    if (!isSelf3) cachedView3.setBaseAddress(component3BaseAddress);

                    long component4Stride = isSelf4 ? component4Size : 0L;
                    long currentComponent4Address = component4BaseAddress;
                    if (!isSelf4) cachedView4.setBaseAddress(component4BaseAddress);

                    long component5Stride = isSelf5 ? component5Size : 0L;
                    long currentComponent5Address = component5BaseAddress;
                    if (!isSelf5) cachedView5.setBaseAddress(component5BaseAddress);

                    long component6Stride = isSelf6 ? component6Size : 0L;
                    long currentComponent6Address = component6BaseAddress;
                    if (!isSelf6) cachedView6.setBaseAddress(component6BaseAddress);

                    long component7Stride = isSelf7 ? component7Size : 0L;
                    long currentComponent7Address = component7BaseAddress;
                    if (!isSelf7) cachedView7.setBaseAddress(component7BaseAddress);

                    long component8Stride = isSelf8 ? component8Size : 0L;
                    long currentComponent8Address = component8BaseAddress;
                    if (!isSelf8) cachedView8.setBaseAddress(component8BaseAddress);

                    long component9Stride = isSelf9 ? component9Size : 0L;
                    long currentComponent9Address = component9BaseAddress;
                    if (!isSelf9) cachedView9.setBaseAddress(component9BaseAddress);

                    long component10Stride = isSelf10 ? component10Size : 0L;
                    long currentComponent10Address = component10BaseAddress;
                    if (!isSelf10) cachedView10.setBaseAddress(component10BaseAddress);

                    long component11Stride = isSelf11 ? component11Size : 0L;
                    long currentComponent11Address = component11BaseAddress;
                    if (!isSelf11) cachedView11.setBaseAddress(component11BaseAddress);

                    long component12Stride = isSelf12 ? component12Size : 0L;
                    long currentComponent12Address = component12BaseAddress;
                    if (!isSelf12) cachedView12.setBaseAddress(component12BaseAddress);

                    long component13Stride = isSelf13 ? component13Size : 0L;
                    long currentComponent13Address = component13BaseAddress;
                    if (!isSelf13) cachedView13.setBaseAddress(component13BaseAddress);

                    long component14Stride = isSelf14 ? component14Size : 0L;
                    long currentComponent14Address = component14BaseAddress;
                    if (!isSelf14) cachedView14.setBaseAddress(component14BaseAddress);

                    long component15Stride = isSelf15 ? component15Size : 0L;
                    long currentComponent15Address = component15BaseAddress;
                    if (!isSelf15) cachedView15.setBaseAddress(component15BaseAddress);

                    long component16Stride = isSelf16 ? component16Size : 0L;
                    long currentComponent16Address = component16BaseAddress;
                    if (!isSelf16) cachedView16.setBaseAddress(component16BaseAddress);

                    long component17Stride = isSelf17 ? component17Size : 0L;
                    long currentComponent17Address = component17BaseAddress;
                    if (!isSelf17) cachedView17.setBaseAddress(component17BaseAddress);

                    long component18Stride = isSelf18 ? component18Size : 0L;
                    long currentComponent18Address = component18BaseAddress;
                    if (!isSelf18) cachedView18.setBaseAddress(component18BaseAddress);

                    long component19Stride = isSelf19 ? component19Size : 0L;
                    long currentComponent19Address = component19BaseAddress;
                    if (!isSelf19) cachedView19.setBaseAddress(component19BaseAddress);

                    long component20Stride = isSelf20 ? component20Size : 0L;
                    long currentComponent20Address = component20BaseAddress;
                    if (!isSelf20) cachedView20.setBaseAddress(component20BaseAddress);

                    long component21Stride = isSelf21 ? component21Size : 0L;
                    long currentComponent21Address = component21BaseAddress;
                    if (!isSelf21) cachedView21.setBaseAddress(component21BaseAddress);

                    long component22Stride = isSelf22 ? component22Size : 0L;
                    long currentComponent22Address = component22BaseAddress;
                    if (!isSelf22) cachedView22.setBaseAddress(component22BaseAddress);

                    // Every address starts at its base for each batch and is never carried over
                    // from the previous one.
                    for (int index = 0; index < entityCount; index++) {
                        long entityId = entities.getAtIndex(ValueLayout.JAVA_LONG, index);

                        // Self views must be repointed before the action runs. Otherwise the
                        // action would see the previous row's component.
                        if (isSelf1) cachedView1.setBaseAddress(currentComponent1Address);
                        if (isSelf2) cachedView2.setBaseAddress(currentComponent2Address);
                        if (isSelf3) cachedView3.setBaseAddress(currentComponent3Address);
                        if (isSelf4) cachedView4.setBaseAddress(currentComponent4Address);
                        if (isSelf5) cachedView5.setBaseAddress(currentComponent5Address);
                        if (isSelf6) cachedView6.setBaseAddress(currentComponent6Address);
                        if (isSelf7) cachedView7.setBaseAddress(currentComponent7Address);
                        if (isSelf8) cachedView8.setBaseAddress(currentComponent8Address);
                        if (isSelf9) cachedView9.setBaseAddress(currentComponent9Address);
                        if (isSelf10) cachedView10.setBaseAddress(currentComponent10Address);
                        if (isSelf11) cachedView11.setBaseAddress(currentComponent11Address);
                        if (isSelf12) cachedView12.setBaseAddress(currentComponent12Address);
                        if (isSelf13) cachedView13.setBaseAddress(currentComponent13Address);
                        if (isSelf14) cachedView14.setBaseAddress(currentComponent14Address);
                        if (isSelf15) cachedView15.setBaseAddress(currentComponent15Address);
                        if (isSelf16) cachedView16.setBaseAddress(currentComponent16Address);
                        if (isSelf17) cachedView17.setBaseAddress(currentComponent17Address);
                        if (isSelf18) cachedView18.setBaseAddress(currentComponent18Address);
                        if (isSelf19) cachedView19.setBaseAddress(currentComponent19Address);
                        if (isSelf20) cachedView20.setBaseAddress(currentComponent20Address);
                        if (isSelf21) cachedView21.setBaseAddress(currentComponent21Address);
                        if (isSelf22) cachedView22.setBaseAddress(currentComponent22Address);

                        // The action may write through the mutable views. Those writes go straight
                        // to the field memory of the current row.
                        action.accept(
                                entityId,
                                cachedView1,
                                cachedView2,
                                cachedView3,
                                cachedView4,
                                cachedView5,
                                cachedView6,
                                cachedView7,
                                cachedView8,
                                cachedView9,
                                cachedView10,
                                cachedView11,
                                cachedView12,
                                cachedView13,
                                cachedView14,
                                cachedView15,
                                cachedView16,
                                cachedView17,
                                cachedView18,
                                cachedView19,
                                cachedView20,
                                cachedView21,
                                cachedView22
                        );

                        // Addresses advance only after the action returns, so row i always reads
                        // base + i * size. A stride of 0 leaves shared fields on their single
                        // value.
                        currentComponent1Address += component1Stride;
                        currentComponent2Address += component2Stride;
                        currentComponent3Address += component3Stride;
                        currentComponent4Address += component4Stride;
                        currentComponent5Address += component5Stride;
                        currentComponent6Address += component6Stride;
                        currentComponent7Address += component7Stride;
                        currentComponent8Address += component8Stride;
                        currentComponent9Address += component9Stride;
                        currentComponent10Address += component10Stride;
                        currentComponent11Address += component11Stride;
                        currentComponent12Address += component12Stride;
                        currentComponent13Address += component13Stride;
                        currentComponent14Address += component14Stride;
                        currentComponent15Address += component15Stride;
                        currentComponent16Address += component16Stride;
                        currentComponent17Address += component17Stride;
                        currentComponent18Address += component18Stride;
                        currentComponent19Address += component19Stride;
                        currentComponent20Address += component20Stride;
                        currentComponent21Address += component21Stride;
                        currentComponent22Address += component22Stride;
                    }
                }
            } finally {
                // This runs on both normal exit and exceptions, matching the enterIteration call
                // above.
                stageWorld.viewCache().exitIteration();
            }
        }, world.arena());

        // The run callback is written into the descriptor before build() reads it. Calling build()
        // first would register the system without this callback.
        ecs_system_desc_t.run(desc, callbackStub);
        return build();
    }

}
