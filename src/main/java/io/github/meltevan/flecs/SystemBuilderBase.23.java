package io.github.meltevan.flecs;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;

/**
 * Base for system builders. desc is the native ecs_system_desc_t that the each overloads write a
 * run action into before build() is called.
 */
public abstract class SystemBuilderBase extends QueryTermBuilder<SystemBuilder> {

    protected final MemorySegment desc;

    /**
     * Creates a system that calls callback once per matched row with the values of the first
     * fourteen fields. Field index n is read with the size of the n-th class, so the classes must
     * be given in the same order as the query terms.
     */
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N> FlecsSystem each(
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
            Component14Callback<A, B, C, D, E, F, G, H, I, J, K, L, M, N> callback) {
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
        Component<N> componentN = this.world.componentRegistry().getComponent(componentClassN);

        // Sizes are read once, outside the run action, so the per-row loop does not look them up
        // again.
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

        // The upcall stub is allocated in the world arena and lives as long as that arena. The
        // lambda holds the components and sizes captured above.
        MemorySegment cb = ecs_run_action_t.allocate(it -> {
            // The run action drives the iteration itself, calling ecs_iter_next until it returns
            // false, so each matched table is visited once.
            while (flecs_h.ecs_iter_next(it)) {
                // Field indices 0 to 13 follow the order of the class arguments. Swapping an index
                // reads one component's memory with another's size and reader.
                MemorySegment ptrA = flecs_h.ecs_field_w_size(it, sizeA, (byte) 0);
                MemorySegment ptrB = flecs_h.ecs_field_w_size(it, sizeB, (byte) 1);
                MemorySegment ptrC = flecs_h.ecs_field_w_size(it, sizeC, (byte) 2);
                MemorySegment ptrD = flecs_h.ecs_field_w_size(it, sizeD, (byte) 3);
                MemorySegment ptrE = flecs_h.ecs_field_w_size(it, sizeE, (byte) 4);
                MemorySegment ptrF = flecs_h.ecs_field_w_size(it, sizeF, (byte) 5);
                MemorySegment ptrG = flecs_h.ecs_field_w_size(it, sizeG, (byte) 6);
                MemorySegment ptrH = flecs_h.ecs_field_w_size(it, sizeH, (byte) 7);
                MemorySegment ptrI = flecs_h.ecs_field_w_size(it, sizeI, (byte) 8);
                MemorySegment ptrJ = flecs_h.ecs_field_w_size(it, sizeJ, (byte) 9);
                MemorySegment ptrK = flecs_h.ecs_field_w_size(it, sizeK, (byte) 10);
                MemorySegment ptrL = flecs_h.ecs_field_w_size(it, sizeL, (byte) 11);
                MemorySegment ptrM = flecs_h.ecs_field_w_size(it, sizeM, (byte) 12);
                MemorySegment ptrN = flecs_h.ecs_field_w_size(it, sizeN, (byte) 13);

                int count = ecs_iter_t.count(it);
                // Without a table the system still runs once
                if (count == 0 && ecs_iter_t.table(it).address() == 0) count = 1;

                // A field that is not self has one shared value for the whole batch, not one value
                // per row.
                boolean selfA = flecs_h.ecs_field_is_self(it, (byte) 0);
                boolean selfB = flecs_h.ecs_field_is_self(it, (byte) 1);
                boolean selfC = flecs_h.ecs_field_is_self(it, (byte) 2);
                boolean selfD = flecs_h.ecs_field_is_self(it, (byte) 3);
                boolean selfE = flecs_h.ecs_field_is_self(it, (byte) 4);
                boolean selfF = flecs_h.ecs_field_is_self(it, (byte) 5);
                boolean selfG = flecs_h.ecs_field_is_self(it, (byte) 6);
                boolean selfH = flecs_h.ecs_field_is_self(it, (byte) 7);
                boolean selfI = flecs_h.ecs_field_is_self(it, (byte) 8);
                boolean selfJ = flecs_h.ecs_field_is_self(it, (byte) 9);
                boolean selfK = flecs_h.ecs_field_is_self(it, (byte) 10);
                boolean selfL = flecs_h.ecs_field_is_self(it, (byte) 11);
                boolean selfM = flecs_h.ecs_field_is_self(it, (byte) 12);
                boolean selfN = flecs_h.ecs_field_is_self(it, (byte) 13);

                for (int i = 0; i < count; i++) {
                    // A zero field pointer becomes null for that argument. Otherwise a self field
                    // is read at row i, and a shared field is always read at offset 0. For
                    // example, with sizeA = 8 and i = 3, a self field is read at offset 24 and a
                    // shared one at 0.
                    A a = ptrA.address() == 0 ? null : componentA.read(ptrA, (selfA ? i : 0) * sizeA);
                    B b = ptrB.address() == 0 ? null : componentB.read(ptrB, (selfB ? i : 0) * sizeB);
                    C c = ptrC.address() == 0 ? null : componentC.read(ptrC, (selfC ? i : 0) * sizeC);
                    D d = ptrD.address() == 0 ? null : componentD.read(ptrD, (selfD ? i : 0) * sizeD);
                    E e = ptrE.address() == 0 ? null : componentE.read(ptrE, (selfE ? i : 0) * sizeE);
                    F f = ptrF.address() == 0 ? null : componentF.read(ptrF, (selfF ? i : 0) * sizeF);
                    G g = ptrG.address() == 0 ? null : componentG.read(ptrG, (selfG ? i : 0) * sizeG);
                    H h = ptrH.address() == 0 ? null : componentH.read(ptrH, (selfH ? i : 0) * sizeH);
                    // Named iData because i is already the row index.
                    I iData = ptrI.address() == 0 ? null : componentI.read(ptrI, (selfI ? i : 0) * sizeI);
                    J j = ptrJ.address() == 0 ? null : componentJ.read(ptrJ, (selfJ ? i : 0) * sizeJ);
                    K k = ptrK.address() == 0 ? null : componentK.read(ptrK, (selfK ? i : 0) * sizeK);
                    L l = ptrL.address() == 0 ? null : componentL.read(ptrL, (selfL ? i : 0) * sizeL);
                    M m = ptrM.address() == 0 ? null : componentM.read(ptrM, (selfM ? i : 0) * sizeM);
                    N n = ptrN.address() == 0 ? null : componentN.read(ptrN, (selfN ? i : 0) * sizeN);

                    callback.accept(a, b, c, d, e, f, g, h, iData, j, k, l, m, n);
                }
            }
        }, world.arena());
        // The run action must be stored in desc before build(), which creates the system from
        // desc.
        ecs_system_desc_t.run(this.desc, cb);

        return build();
    }

    /**
     * Same as the overload above, but also passes the entity id of each row as the first callback
     * argument.
     */
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N> FlecsSystem each(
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
            Component14WithEntityCallback<A, B, C, D, E, F, G, H, I, J, K, L, M, N> callback) {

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
        Component<N> componentN = this.world.componentRegistry().getComponent(componentClassN);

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

        MemorySegment cb = ecs_run_action_t.allocate(it -> {
            while (flecs_h.ecs_iter_next(it)) {
                // Entity ids for the current batch. Entry i belongs to row i, the same row as the
                // field values read below.
                MemorySegment entities = ecs_iter_t.entities(it);
                MemorySegment ptrA = flecs_h.ecs_field_w_size(it, sizeA, (byte) 0);
                MemorySegment ptrB = flecs_h.ecs_field_w_size(it, sizeB, (byte) 1);
                MemorySegment ptrC = flecs_h.ecs_field_w_size(it, sizeC, (byte) 2);
                MemorySegment ptrD = flecs_h.ecs_field_w_size(it, sizeD, (byte) 3);
                MemorySegment ptrE = flecs_h.ecs_field_w_size(it, sizeE, (byte) 4);
                MemorySegment ptrF = flecs_h.ecs_field_w_size(it, sizeF, (byte) 5);
                MemorySegment ptrG = flecs_h.ecs_field_w_size(it, sizeG, (byte) 6);
                MemorySegment ptrH = flecs_h.ecs_field_w_size(it, sizeH, (byte) 7);
                MemorySegment ptrI = flecs_h.ecs_field_w_size(it, sizeI, (byte) 8);
                MemorySegment ptrJ = flecs_h.ecs_field_w_size(it, sizeJ, (byte) 9);
                MemorySegment ptrK = flecs_h.ecs_field_w_size(it, sizeK, (byte) 10);
                MemorySegment ptrL = flecs_h.ecs_field_w_size(it, sizeL, (byte) 11);
                MemorySegment ptrM = flecs_h.ecs_field_w_size(it, sizeM, (byte) 12);
                MemorySegment ptrN = flecs_h.ecs_field_w_size(it, sizeN, (byte) 13);

                // Unlike the overload above, count is not raised to 1 when there is no table. A
                // batch with zero rows therefore calls the callback zero times.
                int count = ecs_iter_t.count(it);

                boolean selfA = flecs_h.ecs_field_is_self(it, (byte) 0);
                boolean selfB = flecs_h.ecs_field_is_self(it, (byte) 1);
                boolean selfC = flecs_h.ecs_field_is_self(it, (byte) 2);
                boolean selfD = flecs_h.ecs_field_is_self(it, (byte) 3);
                boolean selfE = flecs_h.ecs_field_is_self(it, (byte) 4);
                boolean selfF = flecs_h.ecs_field_is_self(it, (byte) 5);
                boolean selfG = flecs_h.ecs_field_is_self(it, (byte) 6);
                boolean selfH = flecs_h.ecs_field_is_self(it, (byte) 7);
                boolean selfI = flecs_h.ecs_field_is_self(it, (byte) 8);
                boolean selfJ = flecs_h.ecs_field_is_self(it, (byte) 9);
                boolean selfK = flecs_h.ecs_field_is_self(it, (byte) 10);
                boolean selfL = flecs_h.ecs_field_is_self(it, (byte) 11);
                boolean selfM = flecs_h.ecs_field_is_self(it, (byte) 12);
                boolean selfN = flecs_h.ecs_field_is_self(it, (byte) 13);

                for (int i = 0; i < count; i++) {
                    // Entity ids are read as 64-bit values at index i, so row i's id is at byte
                    // offset i * 8.
                    long entityId = entities.getAtIndex(ValueLayout.JAVA_LONG, i);
                    A a = ptrA.address() == 0 ? null : componentA.read(ptrA, (selfA ? i : 0) * sizeA);
                    B b = ptrB.address() == 0 ? null : componentB.read(ptrB, (selfB ? i : 0) * sizeB);
                    C c = ptrC.address() == 0 ? null : componentC.read(ptrC, (selfC ? i : 0) * sizeC);
                    D d = ptrD.address() == 0 ? null : componentD.read(ptrD, (selfD ? i : 0) * sizeD);
                    E e = ptrE.address() == 0 ? null : componentE.read(ptrE, (selfE ? i : 0) * sizeE);
                    F f = ptrF.address() == 0 ? null : componentF.read(ptrF, (selfF ? i : 0) * sizeF);
                    G g = ptrG.address() == 0 ? null : componentG.read(ptrG, (selfG ? i : 0) * sizeG);
                    H h = ptrH.address() == 0 ? null : componentH.read(ptrH, (selfH ? i : 0) * sizeH);
                    // Named iData because i is already the row index.
                    I iData = ptrI.address() == 0 ? null : componentI.read(ptrI, (selfI ? i : 0) * sizeI);
                    J j = ptrJ.address() == 0 ? null : componentJ.read(ptrJ, (selfJ ? i : 0) * sizeJ);
                    K k = ptrK.address() == 0 ? null : componentK.read(ptrK, (selfK ? i : 0) * sizeK);
                    L l = ptrL.address() == 0 ? null : componentL.read(ptrL, (selfL ? i : 0) * sizeL);
                    M m = ptrM.address() == 0 ? null : componentM.read(ptrM, (selfM ? i : 0) * sizeM);
                    N n = ptrN.address() == 0 ? null : componentN.read(ptrN, (selfN ? i : 0) * sizeN);

                    callback.accept(entityId, a, b, c, d, e, f, g, h, iData, j, k, l, m, n);
                }
            }
        }, world.arena());
        // The run action must be set before build(), as in the overload above.
        ecs_system_desc_t.run(this.desc, cb);

        return build();
    }

}
