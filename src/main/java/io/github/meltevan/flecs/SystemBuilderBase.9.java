package io.github.meltevan.flecs;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;

/**
 * Builds a system by writing a native run action into the descriptor and then calling build(); the
 * action walks every iterator result itself instead of running once per entity.
 */
public abstract class SystemBuilderBase extends QueryTermBuilder<SystemBuilder> {

    /**
     * System descriptor; each method below sets its run action before build(), so that call must
     * come first.
     */
    protected final MemorySegment desc;

    /** Calls the user callback once per selected entity with the iterator, the row index and eight component views. */
    @SuppressWarnings("unchecked")
    public <A, B, C, D, E, F, G, H, VA extends ComponentView, VB extends ComponentView, VC extends ComponentView, VD extends ComponentView,
            VE extends ComponentView, VF extends ComponentView, VG extends ComponentView, VH extends ComponentView>
    FlecsSystem eachView(Class<A> cA, Class<B> cB, Class<C> cC, Class<D> cD, Class<E> cE, Class<F> cF, Class<G> cG, Class<H> cH, ComponentView8WithIterCallback<VA, VB, VC, VD, VE, VF, VG, VH> callback) {
        Component<?> ca = world.componentRegistry().getComponent(cA);
        Component<?> cb = world.componentRegistry().getComponent(cB);
        Component<?> cc = world.componentRegistry().getComponent(cC);
        Component<?> cd = world.componentRegistry().getComponent(cD);
        Component<?> ce = world.componentRegistry().getComponent(cE);
        Component<?> cf = world.componentRegistry().getComponent(cF);
        Component<?> cg = world.componentRegistry().getComponent(cG);
        Component<?> ch = world.componentRegistry().getComponent(cH);
        // Sizes are read once here, not inside the action, and are passed as field sizes and
        // strides on every batch.
        long sA = ca.size();
        long sB = cb.size();
        long sC = cc.size();
        long sD = cd.size();
        long sE = ce.size();
        long sF = cf.size();
        long sG = cg.size();
        long sH = ch.size();

        // The upcall stub is allocated in the world arena, so it stays valid for the life of that
        // arena; every call allocates a new stub.
        MemorySegment stub = ecs_run_action_t.allocate(itNative -> {
            // The view cache is taken from the world the iterator reports, not from the builder's
            // world.
            io.github.meltevan.flecs.World localWorld = iterFor(itNative).world();
            // Every enterIteration is matched by the exitIteration in the finally block, even when
            // the callback throws.
            localWorld.viewCache().enterIteration();
            try {
                // One view per term is acquired per run and reused for every row, so a callback
                // must not keep a view past its call: the base address moves on the next row.
                VA vA = (VA) localWorld.viewCache().acquireComponentMutView(cA);
                VB vB = (VB) localWorld.viewCache().acquireComponentMutView(cB);
                VC vC = (VC) localWorld.viewCache().acquireComponentMutView(cC);
                VD vD = (VD) localWorld.viewCache().acquireComponentMutView(cD);
                VE vE = (VE) localWorld.viewCache().acquireComponentMutView(cE);
                VF vF = (VF) localWorld.viewCache().acquireComponentMutView(cF);
                VG vG = (VG) localWorld.viewCache().acquireComponentMutView(cG);
                VH vH = (VH) localWorld.viewCache().acquireComponentMutView(cH);

                // Field indices 0 to 7 follow the order of the class arguments, which must match
                // the query term order.
                while (flecs_h.ecs_iter_next(itNative)) {
                    Iter iter = iterFor(itNative);
                    long pA = flecs_h.ecs_field_w_size(itNative, sA, (byte) 0).address();
                    long pB = flecs_h.ecs_field_w_size(itNative, sB, (byte) 1).address();
                    long pC = flecs_h.ecs_field_w_size(itNative, sC, (byte) 2).address();
                    long pD = flecs_h.ecs_field_w_size(itNative, sD, (byte) 3).address();
                    long pE = flecs_h.ecs_field_w_size(itNative, sE, (byte) 4).address();
                    long pF = flecs_h.ecs_field_w_size(itNative, sF, (byte) 5).address();
                    long pG = flecs_h.ecs_field_w_size(itNative, sG, (byte) 6).address();
                    long pH = flecs_h.ecs_field_w_size(itNative, sH, (byte) 7).address();
                    // The row count can differ between batches; each batch starts again from its
                    // own field pointers.
                    int cnt = ecs_iter_t.count(itNative);

                    boolean isSelfA = flecs_h.ecs_field_is_self(itNative, (byte) 0);
                    boolean isSelfB = flecs_h.ecs_field_is_self(itNative, (byte) 1);
                    boolean isSelfC = flecs_h.ecs_field_is_self(itNative, (byte) 2);
                    boolean isSelfD = flecs_h.ecs_field_is_self(itNative, (byte) 3);
                    boolean isSelfE = flecs_h.ecs_field_is_self(itNative, (byte) 4);
                    boolean isSelfF = flecs_h.ecs_field_is_self(itNative, (byte) 5);
                    boolean isSelfG = flecs_h.ecs_field_is_self(itNative, (byte) 6);
                    boolean isSelfH = flecs_h.ecs_field_is_self(itNative, (byte) 7);

                    // A field that is not owned by the row's entity holds one value shared by the
                    // whole batch, so its stride is 0 and its base address is set once here.
                    long strideA = isSelfA ? sA : 0L;
                    long curA = pA;
                    if (!isSelfA) vA.setBaseAddress(pA);

                    long strideB = isSelfB ? sB : 0L;
                    long curB = pB;
                    if (!isSelfB) vB.setBaseAddress(pB);

                    long strideC = isSelfC ? sC : 0L;
                    long curC = pC;
                    if (!isSelfC) vC.setBaseAddress(pC);

                    long strideD = isSelfD ? sD : 0L;
                    long curD = pD;
                    if (!isSelfD) vD.setBaseAddress(pD);

                    long strideE = isSelfE ? sE : 0L;
                    long curE = pE;
                    if (!isSelfE) vE.setBaseAddress(pE);

                    long strideF = isSelfF ? sF : 0L;
                    long curF = pF;
                    if (!isSelfF) vF.setBaseAddress(pF);

                    long strideG = isSelfG ? sG : 0L;
                    long curG = pG;
                    if (!isSelfG) vG.setBaseAddress(pG);

                    long strideH = isSelfH ? sH : 0L;
                    long curH = pH;
                    if (!isSelfH) vH.setBaseAddress(pH);

                    // With a size of 8 and an owned field, rows 0, 1 and 2 read at p, p+8 and
                    // p+16; a shared field stays at p.
                    for (int i = 0; i < cnt; i++) {
                        if (isSelfA) vA.setBaseAddress(curA);
                        if (isSelfB) vB.setBaseAddress(curB);
                        if (isSelfC) vC.setBaseAddress(curC);
                        if (isSelfD) vD.setBaseAddress(curD);
                        if (isSelfE) vE.setBaseAddress(curE);
                        if (isSelfF) vF.setBaseAddress(curF);
                        if (isSelfG) vG.setBaseAddress(curG);
                        if (isSelfH) vH.setBaseAddress(curH);

                        // The row index is relative to the current batch, not to the whole query.
                        callback.accept(iter, i, vA, vB, vC, vD, vE, vF, vG, vH);

                        curA += strideA;
                        curB += strideB;
                        curC += strideC;
                        curD += strideD;
                        curE += strideE;
                        curF += strideF;
                        curG += strideG;
                        curH += strideH;
                    }
                }
            } finally {
                // Runs on normal exit and on exceptions, so the cache never stays in iteration
                // mode.
                localWorld.viewCache().exitIteration();
            }
        }, world.arena());
        // Sets the descriptor's run callback; a later call on this builder replaces it.
        ecs_system_desc_t.run(desc, stub);
        return build();
    }

    /** Calls the user callback once per selected entity with nine component values. */
    public <A, B, C, D, E, F, G, H, I> FlecsSystem each(Class<A> cA, Class<B> cB, Class<C> cC, Class<D> cD, Class<E> cE,
                                        Class<F> cF, Class<G> cG, Class<H> cH, Class<I> cI, Component9Callback<A, B, C, D, E, F, G, H, I> callback) {
        Component<A> ca = world.componentRegistry().getComponent(cA);
        Component<B> cb = world.componentRegistry().getComponent(cB);
        Component<C> cc = world.componentRegistry().getComponent(cC);
        Component<D> cd = world.componentRegistry().getComponent(cD);
        Component<E> ce = world.componentRegistry().getComponent(cE);
        Component<F> cf = world.componentRegistry().getComponent(cF);
        Component<G> cg = world.componentRegistry().getComponent(cG);
        Component<H> ch = world.componentRegistry().getComponent(cH);
        Component<I> ci = world.componentRegistry().getComponent(cI);
        long sA = ca.size();
        long sB = cb.size();
        long sC = cc.size();
        long sD = cd.size();
        long sE = ce.size();
        long sF = cf.size();
        long sG = cg.size();
        long sH = ch.size();
        long sI = ci.size();

        // Unlike eachView, this action reads a fresh value object for every row and field.
        MemorySegment stub = ecs_run_action_t.allocate(itNative -> {
            while (flecs_h.ecs_iter_next(itNative)) {
                MemorySegment pA = flecs_h.ecs_field_w_size(itNative, sA, (byte) 0);
                MemorySegment pB = flecs_h.ecs_field_w_size(itNative, sB, (byte) 1);
                MemorySegment pC = flecs_h.ecs_field_w_size(itNative, sC, (byte) 2);
                MemorySegment pD = flecs_h.ecs_field_w_size(itNative, sD, (byte) 3);
                MemorySegment pE = flecs_h.ecs_field_w_size(itNative, sE, (byte) 4);
                MemorySegment pF = flecs_h.ecs_field_w_size(itNative, sF, (byte) 5);
                MemorySegment pG = flecs_h.ecs_field_w_size(itNative, sG, (byte) 6);
                MemorySegment pH = flecs_h.ecs_field_w_size(itNative, sH, (byte) 7);
                MemorySegment pI = flecs_h.ecs_field_w_size(itNative, sI, (byte) 8);
                int cnt = ecs_iter_t.count(itNative);
                // A result with no table and a count of 0 still produces one callback; owned
                // fields are then read at offset 0.
                if (cnt == 0 && ecs_iter_t.table(itNative).address() == 0) cnt = 1;

                boolean isSelfA = flecs_h.ecs_field_is_self(itNative, (byte) 0);
                boolean isSelfB = flecs_h.ecs_field_is_self(itNative, (byte) 1);
                boolean isSelfC = flecs_h.ecs_field_is_self(itNative, (byte) 2);
                boolean isSelfD = flecs_h.ecs_field_is_self(itNative, (byte) 3);
                boolean isSelfE = flecs_h.ecs_field_is_self(itNative, (byte) 4);
                boolean isSelfF = flecs_h.ecs_field_is_self(itNative, (byte) 5);
                boolean isSelfG = flecs_h.ecs_field_is_self(itNative, (byte) 6);
                boolean isSelfH = flecs_h.ecs_field_is_self(itNative, (byte) 7);
                boolean isSelfI = flecs_h.ecs_field_is_self(itNative, (byte) 8);

                for (int i = 0; i < cnt; i++) {
                    // A field whose address is 0 is passed as null, so the callback must accept
                    // null for such terms. A non-zero field is read at (i * size) when owned and
                    // at 0 when shared; with size 12 and i = 3 that offset is 36.
                    A vA = pA.address() == 0 ? null
                            : ca.read(pA, (isSelfA ? i : 0) * sA);

                    B vB = pB.address() == 0 ? null
                            : cb.read(pB, (isSelfB ? i : 0) * sB);

                    C vC = pC.address() == 0 ? null
                            : cc.read(pC, (isSelfC ? i : 0) * sC);

                    D vD = pD.address() == 0 ? null
                            : cd.read(pD, (isSelfD ? i : 0) * sD);

                    E vE = pE.address() == 0 ? null
                            : ce.read(pE, (isSelfE ? i : 0) * sE);

                    F vF = pF.address() == 0 ? null
                            : cf.read(pF, (isSelfF ? i : 0) * sF);

                    G vG = pG.address() == 0 ? null
                            : cg.read(pG, (isSelfG ? i : 0) * sG);

                    H vH = pH.address() == 0 ? null
                            : ch.read(pH, (isSelfH ? i : 0) * sH);

                    I vI = pI.address() == 0 ? null
                            : ci.read(pI, (isSelfI ? i : 0) * sI);

                    // Values are in term order, fields 0 to 8.
                    callback.accept(vA, vB, vC, vD, vE, vF, vG, vH, vI);
                }
            }
        }, world.arena());
        ecs_system_desc_t.run(desc, stub);
        return build();
    }

    /** Calls the user callback once per selected entity with its id and nine component values. */
    public <A, B, C, D, E, F, G, H, I> FlecsSystem each(Class<A> cA, Class<B> cB, Class<C> cC, Class<D> cD, Class<E> cE,
                                        Class<F> cF, Class<G> cG, Class<H> cH, Class<I> cI, Component9WithEntityCallback<A, B, C, D, E, F, G, H, I> callback) {
        Component<A> ca = world.componentRegistry().getComponent(cA);
        Component<B> cb = world.componentRegistry().getComponent(cB);
        Component<C> cc = world.componentRegistry().getComponent(cC);
        Component<D> cd = world.componentRegistry().getComponent(cD);
        Component<E> ce = world.componentRegistry().getComponent(cE);
        Component<F> cf = world.componentRegistry().getComponent(cF);
        Component<G> cg = world.componentRegistry().getComponent(cG);
        Component<H> ch = world.componentRegistry().getComponent(cH);
        Component<I> ci = world.componentRegistry().getComponent(cI);
        long sA = ca.size();
        long sB = cb.size();
        long sC = cc.size();
        long sD = cd.size();
        long sE = ce.size();
        long sF = cf.size();
        long sG = cg.size();
        long sH = ch.size();
        long sI = ci.size();

        // Same as the nine-value each above, except that it adds the entity id and has no one-row
        // case for results without a table.
        MemorySegment stub = ecs_run_action_t.allocate(itNative -> {
            while (flecs_h.ecs_iter_next(itNative)) {
                // Entity ids for the batch, one 64-bit id per row, indexed by the same i as the
                // fields.
                MemorySegment entities = ecs_iter_t.entities(itNative);
                MemorySegment pA = flecs_h.ecs_field_w_size(itNative, sA, (byte) 0);
                MemorySegment pB = flecs_h.ecs_field_w_size(itNative, sB, (byte) 1);
                MemorySegment pC = flecs_h.ecs_field_w_size(itNative, sC, (byte) 2);
                MemorySegment pD = flecs_h.ecs_field_w_size(itNative, sD, (byte) 3);
                MemorySegment pE = flecs_h.ecs_field_w_size(itNative, sE, (byte) 4);
                MemorySegment pF = flecs_h.ecs_field_w_size(itNative, sF, (byte) 5);
                MemorySegment pG = flecs_h.ecs_field_w_size(itNative, sG, (byte) 6);
                MemorySegment pH = flecs_h.ecs_field_w_size(itNative, sH, (byte) 7);
                MemorySegment pI = flecs_h.ecs_field_w_size(itNative, sI, (byte) 8);
                int cnt = ecs_iter_t.count(itNative);

                boolean isSelfA = flecs_h.ecs_field_is_self(itNative, (byte) 0);
                boolean isSelfB = flecs_h.ecs_field_is_self(itNative, (byte) 1);
                boolean isSelfC = flecs_h.ecs_field_is_self(itNative, (byte) 2);
                boolean isSelfD = flecs_h.ecs_field_is_self(itNative, (byte) 3);
                boolean isSelfE = flecs_h.ecs_field_is_self(itNative, (byte) 4);
                boolean isSelfF = flecs_h.ecs_field_is_self(itNative, (byte) 5);
                boolean isSelfG = flecs_h.ecs_field_is_self(itNative, (byte) 6);
                boolean isSelfH = flecs_h.ecs_field_is_self(itNative, (byte) 7);
                boolean isSelfI = flecs_h.ecs_field_is_self(itNative, (byte) 8);

                for (int i = 0; i < cnt; i++) {
                    // Row i's id is read from the entities array; the array is only touched when
                    // the count is greater than 0.
                    long entityId = entities.getAtIndex(ValueLayout.JAVA_LONG, i);

                    // Address 0 gives null; otherwise owned fields step by size per row and shared
                    // fields stay at offset 0.
                    A vA = pA.address() == 0 ? null
                            : ca.read(pA, (isSelfA ? i : 0) * sA);

                    B vB = pB.address() == 0 ? null
                            : cb.read(pB, (isSelfB ? i : 0) * sB);

                    C vC = pC.address() == 0 ? null
                            : cc.read(pC, (isSelfC ? i : 0) * sC);

                    D vD = pD.address() == 0 ? null
                            : cd.read(pD, (isSelfD ? i : 0) * sD);

                    E vE = pE.address() == 0 ? null
                            : ce.read(pE, (isSelfE ? i : 0) * sE);

                    F vF = pF.address() == 0 ? null
                            : cf.read(pF, (isSelfF ? i : 0) * sF);

                    G vG = pG.address() == 0 ? null
                            : cg.read(pG, (isSelfG ? i : 0) * sG);

                    H vH = pH.address() == 0 ? null
                            : ch.read(pH, (isSelfH ? i : 0) * sH);

                    I vI = pI.address() == 0 ? null
                            : ci.read(pI, (isSelfI ? i : 0) * sI);

                    // The id passed comes from the same row i as the component values.
                    callback.accept(entityId, vA, vB, vC, vD, vE, vF, vG, vH, vI);
                }
            }
        }, world.arena());
        ecs_system_desc_t.run(desc, stub);
        return build();
    }

}
