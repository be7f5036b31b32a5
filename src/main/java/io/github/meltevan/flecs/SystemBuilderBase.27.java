package io.github.meltevan.flecs;

import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;

/**
 * Base for system builders that turns typed per-entity callbacks into a native run action stored
 * in the system descriptor.
 */
public abstract class SystemBuilderBase extends QueryTermBuilder<SystemBuilder> {
    /**
     * Native system descriptor. The each overloads write their run action into it before the
     * system is built.
     */
    protected final MemorySegment desc;

    /**
     * Registers a callback that fires for every entity matching the system's query, receiving the
     * entity id and the values of fifteen components.
     *
     * <p>A component whose field is not set for the current table is passed as {@code null}.
     */
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O> FlecsSystem each(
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
            Component15WithEntityCallback<A, B, C, D, E, F, G, H, I, J, K, L, M, N, O> callback) {

        // Components are resolved once at registration, not on every run. A class that cannot be
        // resolved here fails before any native callback is allocated.
        Component<A> cA = this.world.componentRegistry().getComponent(componentClassA);
        Component<B> cB = this.world.componentRegistry().getComponent(componentClassB);
        Component<C> cC = this.world.componentRegistry().getComponent(componentClassC);
        Component<D> cD = this.world.componentRegistry().getComponent(componentClassD);
        Component<E> cE = this.world.componentRegistry().getComponent(componentClassE);
        Component<F> cF = this.world.componentRegistry().getComponent(componentClassF);
        Component<G> cG = this.world.componentRegistry().getComponent(componentClassG);
        Component<H> cH = this.world.componentRegistry().getComponent(componentClassH);
        Component<I> cI = this.world.componentRegistry().getComponent(componentClassI);
        Component<J> cJ = this.world.componentRegistry().getComponent(componentClassJ);
        Component<K> cK = this.world.componentRegistry().getComponent(componentClassK);
        Component<L> cL = this.world.componentRegistry().getComponent(componentClassL);
        Component<M> cM = this.world.componentRegistry().getComponent(componentClassM);
        Component<N> cN = this.world.componentRegistry().getComponent(componentClassN);
        Component<O> cO = this.world.componentRegistry().getComponent(componentClassO);

        // Sizes are captured into locals so the native callback does not query the registry on
        // every table. The same size is used both to fetch each field and to step through its
        // column.
        long sizeA = cA.size();
        long sizeB = cB.size();
        long sizeC = cC.size();
        long sizeD = cD.size();
        long sizeE = cE.size();
        long sizeF = cF.size();
        long sizeG = cG.size();
        long sizeH = cH.size();
        long sizeI = cI.size();
        long sizeJ = cJ.size();
        long sizeK = cK.size();
        long sizeL = cL.size();
        long sizeM = cM.size();
        long sizeN = cN.size();
        long sizeO = cO.size();

        // The run action drives iteration itself: Flecs hands it the iterator and it loops over
        // each matched table with ecs_iter_next. The upcall stub is allocated in the world's
        // arena, so it stays valid only as long as that arena.
        MemorySegment cb = ecs_run_action_t.allocate((iterStruct) -> {
            while (flecs_h.ecs_iter_next(iterStruct)) {
                MemorySegment entities = ecs_iter_t.entities(iterStruct);
                // Field indices 0..14 follow the order of the component class parameters, so the
                // query's terms must be declared in that same order. Otherwise each read uses the
                // wrong column and the wrong element size.
                MemorySegment fA = flecs_h.ecs_field_w_size(iterStruct, sizeA, (byte) 0);
                MemorySegment fB = flecs_h.ecs_field_w_size(iterStruct, sizeB, (byte) 1);
                MemorySegment fC = flecs_h.ecs_field_w_size(iterStruct, sizeC, (byte) 2);
                MemorySegment fD = flecs_h.ecs_field_w_size(iterStruct, sizeD, (byte) 3);
                MemorySegment fE = flecs_h.ecs_field_w_size(iterStruct, sizeE, (byte) 4);
                MemorySegment fF = flecs_h.ecs_field_w_size(iterStruct, sizeF, (byte) 5);
                MemorySegment fG = flecs_h.ecs_field_w_size(iterStruct, sizeG, (byte) 6);
                MemorySegment fH = flecs_h.ecs_field_w_size(iterStruct, sizeH, (byte) 7);
                MemorySegment fI = flecs_h.ecs_field_w_size(iterStruct, sizeI, (byte) 8);
                MemorySegment fJ = flecs_h.ecs_field_w_size(iterStruct, sizeJ, (byte) 9);
                MemorySegment fK = flecs_h.ecs_field_w_size(iterStruct, sizeK, (byte) 10);
                MemorySegment fL = flecs_h.ecs_field_w_size(iterStruct, sizeL, (byte) 11);
                MemorySegment fM = flecs_h.ecs_field_w_size(iterStruct, sizeM, (byte) 12);
                MemorySegment fN = flecs_h.ecs_field_w_size(iterStruct, sizeN, (byte) 13);
                MemorySegment fO = flecs_h.ecs_field_w_size(iterStruct, sizeO, (byte) 14);
                // Number of rows in the current table batch. When it is zero the row loop does not
                // run and the callback is not called.
                int count = ecs_iter_t.count(iterStruct);

                // When a field is not owned by the matched entity, its column holds a single
                // shared value rather than one value per row. Each field's flag is read once per
                // table because it can differ between tables.
                boolean selfA = flecs_h.ecs_field_is_self(iterStruct, (byte) 0);
                boolean selfB = flecs_h.ecs_field_is_self(iterStruct, (byte) 1);
                boolean selfC = flecs_h.ecs_field_is_self(iterStruct, (byte) 2);
                boolean selfD = flecs_h.ecs_field_is_self(iterStruct, (byte) 3);
                boolean selfE = flecs_h.ecs_field_is_self(iterStruct, (byte) 4);
                boolean selfF = flecs_h.ecs_field_is_self(iterStruct, (byte) 5);
                boolean selfG = flecs_h.ecs_field_is_self(iterStruct, (byte) 6);
                boolean selfH = flecs_h.ecs_field_is_self(iterStruct, (byte) 7);
                boolean selfI = flecs_h.ecs_field_is_self(iterStruct, (byte) 8);
                boolean selfJ = flecs_h.ecs_field_is_self(iterStruct, (byte) 9);
                boolean selfK = flecs_h.ecs_field_is_self(iterStruct, (byte) 10);
                boolean selfL = flecs_h.ecs_field_is_self(iterStruct, (byte) 11);
                boolean selfM = flecs_h.ecs_field_is_self(iterStruct, (byte) 12);
                boolean selfN = flecs_h.ecs_field_is_self(iterStruct, (byte) 13);
                boolean selfO = flecs_h.ecs_field_is_self(iterStruct, (byte) 14);

                // Entity ids are read from the iterator's entity array, one 64-bit id per row, at
                // the same row index as the component values.
                for (int i = 0; i < count; i++) {
                    long entity = entities.getAtIndex(ValueLayout.JAVA_LONG, i);

                    // A zero address means the field is not set for this table, and the callback
                    // receives null instead of a read. For owned fields the byte offset is row
                    // times size, e.g. row 3 with a 12-byte component reads at offset 36. Shared
                    // fields always read at offset 0.
                    A valA = fA.address() == 0 ? null : cA.read(fA, (selfA ? i : 0) * sizeA);
                    B valB = fB.address() == 0 ? null : cB.read(fB, (selfB ? i : 0) * sizeB);
                    C valC = fC.address() == 0 ? null : cC.read(fC, (selfC ? i : 0) * sizeC);
                    D valD = fD.address() == 0 ? null : cD.read(fD, (selfD ? i : 0) * sizeD);
                    E valE = fE.address() == 0 ? null : cE.read(fE, (selfE ? i : 0) * sizeE);
                    F valF = fF.address() == 0 ? null : cF.read(fF, (selfF ? i : 0) * sizeF);
                    G valG = fG.address() == 0 ? null : cG.read(fG, (selfG ? i : 0) * sizeG);
                    H valH = fH.address() == 0 ? null : cH.read(fH, (selfH ? i : 0) * sizeH);
                    I valI = fI.address() == 0 ? null : cI.read(fI, (selfI ? i : 0) * sizeI);
                    J valJ = fJ.address() == 0 ? null : cJ.read(fJ, (selfJ ? i : 0) * sizeJ);
                    K valK = fK.address() == 0 ? null : cK.read(fK, (selfK ? i : 0) * sizeK);
                    L valL = fL.address() == 0 ? null : cL.read(fL, (selfL ? i : 0) * sizeL);
                    M valM = fM.address() == 0 ? null : cM.read(fM, (selfM ? i : 0) * sizeM);
                    N valN = fN.address() == 0 ? null : cN.read(fN, (selfN ? i : 0) * sizeN);
                    O valO = fO.address() == 0 ? null : cO.read(fO, (selfO ? i : 0) * sizeO);

                    callback.accept(
                            entity,
                            valA, valB, valC, valD, valE, valF, valG, valH,
                            valI, valJ, valK, valL, valM, valN, valO
                    );
                }
            }
        }, this.world.arena());

        // The run action must be written into the descriptor before build(), because build()
        // creates the system from the descriptor's current contents.
        ecs_system_desc_t.run(this.desc, cb);
        return build();
    }

    /**
     * Registers a callback that fires for every entity matching the system's query, receiving the
     * {@link Iter}, the entity's row index and the values of fifteen components.
     */
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O> FlecsSystem each(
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
            Component15WithIterCallback<A, B, C, D, E, F, G, H, I, J, K, L, M, N, O> callback) {

        // Components are resolved once at registration, not on every run. Component order here
        // fixes the field index used for each term below.
        Component<A> cA = this.world.componentRegistry().getComponent(componentClassA);
        Component<B> cB = this.world.componentRegistry().getComponent(componentClassB);
        Component<C> cC = this.world.componentRegistry().getComponent(componentClassC);
        Component<D> cD = this.world.componentRegistry().getComponent(componentClassD);
        Component<E> cE = this.world.componentRegistry().getComponent(componentClassE);
        Component<F> cF = this.world.componentRegistry().getComponent(componentClassF);
        Component<G> cG = this.world.componentRegistry().getComponent(componentClassG);
        Component<H> cH = this.world.componentRegistry().getComponent(componentClassH);
        Component<I> cI = this.world.componentRegistry().getComponent(componentClassI);
        Component<J> cJ = this.world.componentRegistry().getComponent(componentClassJ);
        Component<K> cK = this.world.componentRegistry().getComponent(componentClassK);
        Component<L> cL = this.world.componentRegistry().getComponent(componentClassL);
        Component<M> cM = this.world.componentRegistry().getComponent(componentClassM);
        Component<N> cN = this.world.componentRegistry().getComponent(componentClassN);
        Component<O> cO = this.world.componentRegistry().getComponent(componentClassO);

        // Sizes are captured once here and serve both as the expected field size and as the stride
        // through each owned column.
        long sizeA = cA.size();
        long sizeB = cB.size();
        long sizeC = cC.size();
        long sizeD = cD.size();
        long sizeE = cE.size();
        long sizeF = cF.size();
        long sizeG = cG.size();
        long sizeH = cH.size();
        long sizeI = cI.size();
        long sizeJ = cJ.size();
        long sizeK = cK.size();
        long sizeL = cL.size();
        long sizeM = cM.size();
        long sizeN = cN.size();
        long sizeO = cO.size();

        // The run action is allocated in the world's arena, so it stays callable only while that
        // arena is open. It loops over tables itself with ecs_iter_next.
        MemorySegment cb = ecs_run_action_t.allocate((iterStruct) -> {
            while (flecs_h.ecs_iter_next(iterStruct)) {
                // One Iter wrapper is made per table batch and shared by every row of that batch.
                // The callback should not keep it after the batch ends.
                Iter iterWrapper = iterFor(iterStruct);
                MemorySegment fA = flecs_h.ecs_field_w_size(iterStruct, sizeA, (byte) 0);
                MemorySegment fB = flecs_h.ecs_field_w_size(iterStruct, sizeB, (byte) 1);
                MemorySegment fC = flecs_h.ecs_field_w_size(iterStruct, sizeC, (byte) 2);
                MemorySegment fD = flecs_h.ecs_field_w_size(iterStruct, sizeD, (byte) 3);
                MemorySegment fE = flecs_h.ecs_field_w_size(iterStruct, sizeE, (byte) 4);
                MemorySegment fF = flecs_h.ecs_field_w_size(iterStruct, sizeF, (byte) 5);
                MemorySegment fG = flecs_h.ecs_field_w_size(iterStruct, sizeG, (byte) 6);
                MemorySegment fH = flecs_h.ecs_field_w_size(iterStruct, sizeH, (byte) 7);
                MemorySegment fI = flecs_h.ecs_field_w_size(iterStruct, sizeI, (byte) 8);
                MemorySegment fJ = flecs_h.ecs_field_w_size(iterStruct, sizeJ, (byte) 9);
                MemorySegment fK = flecs_h.ecs_field_w_size(iterStruct, sizeK, (byte) 10);
                MemorySegment fL = flecs_h.ecs_field_w_size(iterStruct, sizeL, (byte) 11);
                MemorySegment fM = flecs_h.ecs_field_w_size(iterStruct, sizeM, (byte) 12);
                MemorySegment fN = flecs_h.ecs_field_w_size(iterStruct, sizeN, (byte) 13);
                MemorySegment fO = flecs_h.ecs_field_w_size(iterStruct, sizeO, (byte) 14);
                int count = ecs_iter_t.count(iterStruct);

                // The owned versus shared flag is checked per table, because one term can be owned
                // in one table and shared in another.
                boolean selfA = flecs_h.ecs_field_is_self(iterStruct, (byte) 0);
                boolean selfB = flecs_h.ecs_field_is_self(iterStruct, (byte) 1);
                boolean selfC = flecs_h.ecs_field_is_self(iterStruct, (byte) 2);
                boolean selfD = flecs_h.ecs_field_is_self(iterStruct, (byte) 3);
                boolean selfE = flecs_h.ecs_field_is_self(iterStruct, (byte) 4);
                boolean selfF = flecs_h.ecs_field_is_self(iterStruct, (byte) 5);
                boolean selfG = flecs_h.ecs_field_is_self(iterStruct, (byte) 6);
                boolean selfH = flecs_h.ecs_field_is_self(iterStruct, (byte) 7);
                boolean selfI = flecs_h.ecs_field_is_self(iterStruct, (byte) 8);
                boolean selfJ = flecs_h.ecs_field_is_self(iterStruct, (byte) 9);
                boolean selfK = flecs_h.ecs_field_is_self(iterStruct, (byte) 10);
                boolean selfL = flecs_h.ecs_field_is_self(iterStruct, (byte) 11);
                boolean selfM = flecs_h.ecs_field_is_self(iterStruct, (byte) 12);
                boolean selfN = flecs_h.ecs_field_is_self(iterStruct, (byte) 13);
                boolean selfO = flecs_h.ecs_field_is_self(iterStruct, (byte) 14);

                for (int i = 0; i < count; i++) {
                    // A zero field address gives a null argument. Owned fields read at row times
                    // size, e.g. row 2 with an 8-byte component reads at offset 16. Shared fields
                    // always read the first element.
                    A valA = fA.address() == 0 ? null : cA.read(fA, (selfA ? i : 0) * sizeA);
                    B valB = fB.address() == 0 ? null : cB.read(fB, (selfB ? i : 0) * sizeB);
                    C valC = fC.address() == 0 ? null : cC.read(fC, (selfC ? i : 0) * sizeC);
                    D valD = fD.address() == 0 ? null : cD.read(fD, (selfD ? i : 0) * sizeD);
                    E valE = fE.address() == 0 ? null : cE.read(fE, (selfE ? i : 0) * sizeE);
                    F valF = fF.address() == 0 ? null : cF.read(fF, (selfF ? i : 0) * sizeF);
                    G valG = fG.address() == 0 ? null : cG.read(fG, (selfG ? i : 0) * sizeG);
                    H valH = fH.address() == 0 ? null : cH.read(fH, (selfH ? i : 0) * sizeH);
                    I valI = fI.address() == 0 ? null : cI.read(fI, (selfI ? i : 0) * sizeI);
                    J valJ = fJ.address() == 0 ? null : cJ.read(fJ, (selfJ ? i : 0) * sizeJ);
                    K valK = fK.address() == 0 ? null : cK.read(fK, (selfK ? i : 0) * sizeK);
                    L valL = fL.address() == 0 ? null : cL.read(fL, (selfL ? i : 0) * sizeL);
                    M valM = fM.address() == 0 ? null : cM.read(fM, (selfM ? i : 0) * sizeM);
                    N valN = fN.address() == 0 ? null : cN.read(fN, (selfN ? i : 0) * sizeN);
                    O valO = fO.address() == 0 ? null : cO.read(fO, (selfO ? i : 0) * sizeO);

                    // The row index is relative to the current table batch and restarts at 0 for
                    // each table. It is not a global entity position.
                    callback.accept(
                        iterWrapper, i,
                        valA, valB, valC, valD, valE, valF, valG, valH,
                        valI, valJ, valK, valL, valM, valN, valO
                    );
                }
            }
        }, this.world.arena());

        // The run action must be stored in the descriptor before build(), because build() creates
        // the system from the descriptor as it stands.
        ecs_system_desc_t.run(this.desc, cb);
        return build();
    }
}
