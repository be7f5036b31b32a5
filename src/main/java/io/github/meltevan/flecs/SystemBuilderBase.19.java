package io.github.meltevan.flecs;
import java.lang.foreign.MemorySegment;

/**
 * Base for system builders; desc is the native system descriptor that receives the run callback
 * before build() creates the system.
 */
public abstract class SystemBuilderBase extends QueryTermBuilder<SystemBuilder> {
    protected final MemorySegment desc;

    /**
     * Builds a system whose callback gets the iterator, the row index and twelve mutable views.
     * The same view objects are reused for every row and are only repositioned between calls, so a
     * callback must not keep a view past its call.
     */
    @SuppressWarnings("unchecked")
    public <A, B, C, D, E, F, G, H, I, J, K, L, VA extends ComponentView, VB extends ComponentView, VC extends ComponentView, VD extends ComponentView, VE extends ComponentView, VF extends ComponentView, VG extends ComponentView, VH extends ComponentView, VI extends ComponentView, VJ extends ComponentView, VK extends ComponentView, VL extends ComponentView> FlecsSystem eachView(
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
            ComponentView12WithIterCallback<VA, VB, VC, VD, VE, VF, VG, VH, VI, VJ, VK, VL> callback) {

        // Components are resolved once, when the system is built. The run callback captures only
        // the sizes and classes, not per-run lookups.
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

        long sizeA = componentA.size(), sizeB = componentB.size(), sizeC = componentC.size();
        long sizeD = componentD.size(), sizeE = componentE.size(), sizeF = componentF.size();
        long sizeG = componentG.size(), sizeH = componentH.size(), sizeI = componentI.size();
        long sizeJ = componentJ.size(), sizeK = componentK.size(), sizeL = componentL.size();

        // The stub is allocated in the world's arena, so it lives as long as that arena. The run
        // action drives ecs_iter_next itself rather than being called once per table.
        MemorySegment callbackStub = ecs_run_action_t.allocate(iterSegment -> {
            // The world comes from the iterator, not this.world, so the views come from the cache
            // of the stage running the system.
            World stageWorld = iterFor(iterSegment).world();

            // enterIteration is paired with exitIteration in the finally block, so the cache stays
            // balanced even if the callback throws.
            stageWorld.viewCache().enterIteration();
            try {
                // Each view is acquired once per run, before the table loop, and then reused
                // across all tables and rows.
                VA componentVA = (VA) stageWorld.viewCache().acquireComponentMutView(componentClassA);
                VB componentVB = (VB) stageWorld.viewCache().acquireComponentMutView(componentClassB);
                VC componentVC = (VC) stageWorld.viewCache().acquireComponentMutView(componentClassC);
                VD componentVD = (VD) stageWorld.viewCache().acquireComponentMutView(componentClassD);
                VE componentVE = (VE) stageWorld.viewCache().acquireComponentMutView(componentClassE);
                VF componentVF = (VF) stageWorld.viewCache().acquireComponentMutView(componentClassF);
                VG componentVG = (VG) stageWorld.viewCache().acquireComponentMutView(componentClassG);
                VH componentVH = (VH) stageWorld.viewCache().acquireComponentMutView(componentClassH);
                VI componentVI = (VI) stageWorld.viewCache().acquireComponentMutView(componentClassI);
                VJ componentVJ = (VJ) stageWorld.viewCache().acquireComponentMutView(componentClassJ);
                VK componentVK = (VK) stageWorld.viewCache().acquireComponentMutView(componentClassK);
                VL componentVL = (VL) stageWorld.viewCache().acquireComponentMutView(componentClassL);

                while (flecs_h.ecs_iter_next(iterSegment)) {
                    // A new Iter wrapper is made for each table the iterator yields.
                    Iter iter = this.iterFor(iterSegment);

                    // The field index is the term's position in the query, 0 to 11 in the order of
                    // the class arguments. Reordering the arguments would pair a view with the
                    // wrong column.
                    long baseA = flecs_h.ecs_field_w_size(iterSegment, sizeA, (byte) 0).address();
                    long baseB = flecs_h.ecs_field_w_size(iterSegment, sizeB, (byte) 1).address();
                    long baseC = flecs_h.ecs_field_w_size(iterSegment, sizeC, (byte) 2).address();
                    long baseD = flecs_h.ecs_field_w_size(iterSegment, sizeD, (byte) 3).address();
                    long baseE = flecs_h.ecs_field_w_size(iterSegment, sizeE, (byte) 4).address();
                    long baseF = flecs_h.ecs_field_w_size(iterSegment, sizeF, (byte) 5).address();
                    long baseG = flecs_h.ecs_field_w_size(iterSegment, sizeG, (byte) 6).address();
                    long baseH = flecs_h.ecs_field_w_size(iterSegment, sizeH, (byte) 7).address();
                    long baseI = flecs_h.ecs_field_w_size(iterSegment, sizeI, (byte) 8).address();
                    long baseJ = flecs_h.ecs_field_w_size(iterSegment, sizeJ, (byte) 9).address();
                    long baseK = flecs_h.ecs_field_w_size(iterSegment, sizeK, (byte) 10).address();
                    long baseL = flecs_h.ecs_field_w_size(iterSegment, sizeL, (byte) 11).address();

                    int count = ecs_iter_t.count(iterSegment);

                    // A self field has one value per row. A non-self field has a single value
                    // shared by every row of this table.
                    boolean selfA = flecs_h.ecs_field_is_self(iterSegment, (byte) 0);
                    boolean selfB = flecs_h.ecs_field_is_self(iterSegment, (byte) 1);
                    boolean selfC = flecs_h.ecs_field_is_self(iterSegment, (byte) 2);
                    boolean selfD = flecs_h.ecs_field_is_self(iterSegment, (byte) 3);
                    boolean selfE = flecs_h.ecs_field_is_self(iterSegment, (byte) 4);
                    boolean selfF = flecs_h.ecs_field_is_self(iterSegment, (byte) 5);
                    boolean selfG = flecs_h.ecs_field_is_self(iterSegment, (byte) 6);
                    boolean selfH = flecs_h.ecs_field_is_self(iterSegment, (byte) 7);
                    boolean selfI = flecs_h.ecs_field_is_self(iterSegment, (byte) 8);
                    boolean selfJ = flecs_h.ecs_field_is_self(iterSegment, (byte) 9);
                    boolean selfK = flecs_h.ecs_field_is_self(iterSegment, (byte) 10);
                    boolean selfL = flecs_h.ecs_field_is_self(iterSegment, (byte) 11);

                    // Shared (non-self) fields point at one value for the whole table
                    long stepA = selfA ? sizeA : 0L;
                    // Self fields advance by the component size on each row. For a size of 16, row
                    // 3 sits at base + 48. Shared fields use a step of 0, so their view is set
                    // once, here, and stays put.
                    long curA = baseA;
                    if (!selfA) componentVA.setBaseAddress(baseA);

                    long stepB = selfB ? sizeB : 0L;
                    long curB = baseB;
                    if (!selfB) componentVB.setBaseAddress(baseB);

                    long stepC = selfC ? sizeC : 0L;
                    long curC = baseC;
                    if (!selfC) componentVC.setBaseAddress(baseC);

                    long stepD = selfD ? sizeD : 0L;
                    long curD = baseD;
                    if (!selfD) componentVD.setBaseAddress(baseD);

                    long stepE = selfE ? sizeE : 0L;
                    long curE = baseE;
                    if (!selfE) componentVE.setBaseAddress(baseE);

                    long stepF = selfF ? sizeF : 0L;
                    long curF = baseF;
                    if (!selfF) componentVF.setBaseAddress(baseF);

                    long stepG = selfG ? sizeG : 0L;
                    long curG = baseG;
                    if (!selfG) componentVG.setBaseAddress(baseG);

                    long stepH = selfH ? sizeH : 0L;
                    long curH = baseH;
                    if (!selfH) componentVH.setBaseAddress(baseH);

                    long stepI = selfI ? sizeI : 0L;
                    long curI = baseI;
                    if (!selfI) componentVI.setBaseAddress(baseI);

                    long stepJ = selfJ ? sizeJ : 0L;
                    long curJ = baseJ;
                    if (!selfJ) componentVJ.setBaseAddress(baseJ);

                    long stepK = selfK ? sizeK : 0L;
                    long curK = baseK;
                    if (!selfK) componentVK.setBaseAddress(baseK);

                    long stepL = selfL ? sizeL : 0L;
                    long curL = baseL;
                    if (!selfL) componentVL.setBaseAddress(baseL);

                    // Only self views are moved before each call. Shared views were positioned
                    // before the loop.
                    for (int i = 0; i < count; i++) {
                        if (selfA) componentVA.setBaseAddress(curA);
                        if (selfB) componentVB.setBaseAddress(curB);
                        if (selfC) componentVC.setBaseAddress(curC);
                        if (selfD) componentVD.setBaseAddress(curD);
                        if (selfE) componentVE.setBaseAddress(curE);
                        if (selfF) componentVF.setBaseAddress(curF);
                        if (selfG) componentVG.setBaseAddress(curG);
                        if (selfH) componentVH.setBaseAddress(curH);
                        if (selfI) componentVI.setBaseAddress(curI);
                        if (selfJ) componentVJ.setBaseAddress(curJ);
                        if (selfK) componentVK.setBaseAddress(curK);
                        if (selfL) componentVL.setBaseAddress(curL);

                        callback.accept(iter, i,
                                componentVA, componentVB, componentVC, componentVD,
                                componentVE, componentVF, componentVG, componentVH,
                                componentVI, componentVJ, componentVK, componentVL
                        );

                        // Cursors advance after the callback, so row i always sees base + i *
                        // size. Shared cursors add 0.
                        curA += stepA; curB += stepB; curC += stepC; curD += stepD;
                        curE += stepE; curF += stepF; curG += stepG; curH += stepH;
                        curI += stepI; curJ += stepJ; curK += stepK; curL += stepL;
                    }
                }
            } finally {
                // This runs even when the callback throws, matching the enterIteration above.
                stageWorld.viewCache().exitIteration();
            }
        }, this.world.arena());

        // The run action must be stored in desc before build(), so the created system calls this
        // stub.
        ecs_system_desc_t.run(desc, callbackStub);
        return build();
    }

    /**
     * Builds a system whose callback gets thirteen component values read for each row, rather than
     * views. This variant touches no view cache and passes neither iterator nor row index.
     */
    @SuppressWarnings("unchecked")
    public <A, B, C, D, E, F, G, H, I, J, K, L, M> FlecsSystem each(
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
            Component13Callback<A, B, C, D, E, F, G, H, I, J, K, L, M> callback) {

        // Typed components are needed here because read() returns the component's value type.
        Component<A> componentA = this.world.componentRegistry().getComponent(componentClassA);
        Component<B> componentB = this.world.componentRegistry().getComponent(componentClassB);
        Component<C> componentC = this.world.componentRegistry().getComponent(componentClassC);
        Component<D> componentD = this.world.componentRegistry().getComponent(componentClassD);
        Component<E> componentE = this.world.componentRegistry().getComponent(componentClassE);
        Component<F> componentF = this.world.componentRegistry().getComponent(componentClassF);
        Component<G> componentG = this.world.componentRegistry().getComponent(componentClassG);
        Component<H> componentH = this.world.componentRegistry().getComponent(componentClassH);
        Component<I> componentI = this.world.componentRegistry().getComponent(componentClassI);
        Component<J> componentJ = this.world.componentRegistry().getComponent(componentClassJ);
        Component<K> componentK = this.world.componentRegistry().getComponent(componentClassK);
        Component<L> componentL = this.world.componentRegistry().getComponent(componentClassL);
        Component<M> componentM = this.world.componentRegistry().getComponent(componentClassM);

        // Sizes are captured once and used both to fetch fields and to compute row offsets.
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

        // Like eachView, this stub lives in the world arena and loops over tables with
        // ecs_iter_next.
        MemorySegment callbackStub = ecs_run_action_t.allocate(iterSegment -> {
            while (flecs_h.ecs_iter_next(iterSegment)) {
                // Field i matches the i-th class argument and the i-th callback parameter. A field
                // may come back with a NULL address, which is handled per value below.
                MemorySegment fieldA = flecs_h.ecs_field_w_size(iterSegment, sizeA, (byte) 0);
                MemorySegment fieldB = flecs_h.ecs_field_w_size(iterSegment, sizeB, (byte) 1);
                MemorySegment fieldC = flecs_h.ecs_field_w_size(iterSegment, sizeC, (byte) 2);
                MemorySegment fieldD = flecs_h.ecs_field_w_size(iterSegment, sizeD, (byte) 3);
                MemorySegment fieldE = flecs_h.ecs_field_w_size(iterSegment, sizeE, (byte) 4);
                MemorySegment fieldF = flecs_h.ecs_field_w_size(iterSegment, sizeF, (byte) 5);
                MemorySegment fieldG = flecs_h.ecs_field_w_size(iterSegment, sizeG, (byte) 6);
                MemorySegment fieldH = flecs_h.ecs_field_w_size(iterSegment, sizeH, (byte) 7);
                MemorySegment fieldI = flecs_h.ecs_field_w_size(iterSegment, sizeI, (byte) 8);
                MemorySegment fieldJ = flecs_h.ecs_field_w_size(iterSegment, sizeJ, (byte) 9);
                MemorySegment fieldK = flecs_h.ecs_field_w_size(iterSegment, sizeK, (byte) 10);
                MemorySegment fieldL = flecs_h.ecs_field_w_size(iterSegment, sizeL, (byte) 11);
                MemorySegment fieldM = flecs_h.ecs_field_w_size(iterSegment, sizeM, (byte) 12);

                int count = ecs_iter_t.count(iterSegment);
                // Without a table the callback still runs once
                if (count == 0 && ecs_iter_t.table(iterSegment).address() == MemorySegment.NULL.address()) {
                    // With count forced to 1, every field is read at offset 0 for that single
                    // call.
                    count = 1;
                }

                // These flags decide whether a field is indexed by row or always read at offset 0.
                boolean isSelfA = flecs_h.ecs_field_is_self(iterSegment, (byte) 0);
                boolean isSelfB = flecs_h.ecs_field_is_self(iterSegment, (byte) 1);
                boolean isSelfC = flecs_h.ecs_field_is_self(iterSegment, (byte) 2);
                boolean isSelfD = flecs_h.ecs_field_is_self(iterSegment, (byte) 3);
                boolean isSelfE = flecs_h.ecs_field_is_self(iterSegment, (byte) 4);
                boolean isSelfF = flecs_h.ecs_field_is_self(iterSegment, (byte) 5);
                boolean isSelfG = flecs_h.ecs_field_is_self(iterSegment, (byte) 6);
                boolean isSelfH = flecs_h.ecs_field_is_self(iterSegment, (byte) 7);
                boolean isSelfI = flecs_h.ecs_field_is_self(iterSegment, (byte) 8);
                boolean isSelfJ = flecs_h.ecs_field_is_self(iterSegment, (byte) 9);
                boolean isSelfK = flecs_h.ecs_field_is_self(iterSegment, (byte) 10);
                boolean isSelfL = flecs_h.ecs_field_is_self(iterSegment, (byte) 11);
                boolean isSelfM = flecs_h.ecs_field_is_self(iterSegment, (byte) 12);

                for (int i = 0; i < count; i++) {
                    // A NULL field yields null for that parameter instead of a read, so callback
                    // parameters can be null. The offset is computed as a long, because int times
                    // long widens: for a size of 12 at row 2 the offset is 24, and a shared field
                    // stays at 0 on every row.
                    A valA = fieldA.address() == MemorySegment.NULL.address() ? null :
                            componentA.read(fieldA, (isSelfA ? i : 0) * sizeA);
                    B valB = fieldB.address() == MemorySegment.NULL.address() ? null :
                            componentB.read(fieldB, (isSelfB ? i : 0) * sizeB);
                    C valC = fieldC.address() == MemorySegment.NULL.address() ? null :
                            componentC.read(fieldC, (isSelfC ? i : 0) * sizeC);
                    D valD = fieldD.address() == MemorySegment.NULL.address() ? null :
                            componentD.read(fieldD, (isSelfD ? i : 0) * sizeD);
                    E valE = fieldE.address() == MemorySegment.NULL.address() ? null :
                            componentE.read(fieldE, (isSelfE ? i : 0) * sizeE);
                    F valF = fieldF.address() == MemorySegment.NULL.address() ? null :
                            componentF.read(fieldF, (isSelfF ? i : 0) * sizeF);
                    G valG = fieldG.address() == MemorySegment.NULL.address() ? null :
                            componentG.read(fieldG, (isSelfG ? i : 0) * sizeG);
                    H valH = fieldH.address() == MemorySegment.NULL.address() ? null :
                            componentH.read(fieldH, (isSelfH ? i : 0) * sizeH);
                    I valI = fieldI.address() == MemorySegment.NULL.address() ? null :
                            componentI.read(fieldI, (isSelfI ? i : 0) * sizeI);
                    J valJ = fieldJ.address() == MemorySegment.NULL.address() ? null :
                            componentJ.read(fieldJ, (isSelfJ ? i : 0) * sizeJ);
                    K valK = fieldK.address() == MemorySegment.NULL.address() ? null :
                            componentK.read(fieldK, (isSelfK ? i : 0) * sizeK);
                    L valL = fieldL.address() == MemorySegment.NULL.address() ? null :
                            componentL.read(fieldL, (isSelfL ? i : 0) * sizeL);
                    M valM = fieldM.address() == MemorySegment.NULL.address() ? null :
                            componentM.read(fieldM, (isSelfM ? i : 0) * sizeM);

                    // Arguments are passed in declaration order, A through M, matching the field
                    // indexes 0 to 12.
                    callback.accept(valA, valB, valC, valD, valE, valF, valG, valH, valI, valJ, valK, valL, valM);
                }
            }
        }, this.world.arena());

        ecs_system_desc_t.run(desc, callbackStub);
        return build();
    }
}
