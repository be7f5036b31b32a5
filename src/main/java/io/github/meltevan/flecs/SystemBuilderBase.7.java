package io.github.meltevan.flecs;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;

/**
 * Builds systems whose run action walks each matched table and hands up to eight component fields
 * per row to a Java callback. Each builder method installs its run action on desc and then calls
 * build().
 */
public abstract class SystemBuilderBase extends QueryTermBuilder<SystemBuilder> {
    protected final MemorySegment desc;

    /**
     * Registers a run action that passes the entity id and seven mutable views per row. Field
     * indexes 0 to 6 must follow the order of ca to cg, because each term is read by its position.
     * The same view objects are reused for every row and rebased before each call, so a callback
     * must not keep a view after it returns.
     */
    public <A, B, C, D, E, F, G, VA extends ComponentView, VB extends ComponentView, VC extends ComponentView, VD extends ComponentView, VE extends ComponentView, VF extends ComponentView, VG extends ComponentView> FlecsSystem eachView(Class<A> ca, Class<B> cb, Class<C> cc, Class<D> cd, Class<E> ce, Class<F> cf, Class<G> cg, ComponentView7WithEntityCallback<VA, VB, VC, VD, VE, VF, VG> callback) {

        Component<?> componentA = this.world.componentRegistry().getComponent(ca);
        Component<?> componentB = this.world.componentRegistry().getComponent(cb);
        Component<?> componentC = this.world.componentRegistry().getComponent(cc);
        Component<?> componentD = this.world.componentRegistry().getComponent(cd);
        Component<?> componentE = this.world.componentRegistry().getComponent(ce);
        Component<?> componentF = this.world.componentRegistry().getComponent(cf);
        Component<?> componentG = this.world.componentRegistry().getComponent(cg);

        long sizeA = componentA.size(), sizeB = componentB.size(), sizeC = componentC.size();
        long sizeD = componentD.size(), sizeE = componentE.size(), sizeF = componentF.size(), sizeG = componentG.size();

        // The upcall stub lives in the world arena, so it stays valid as long as that arena and
        // the system that points at it. Component sizes are looked up once at build time and
        // captured here.
        MemorySegment callbackStub = ecs_run_action_t.allocate(it -> {

            // The world is taken from the iterator handed to this run, not from the builder's
            // world.
            World worldToUse = this.iterFor(it).world();
            worldToUse.viewCache().enterIteration();
            // exitIteration sits in finally so an exception thrown by the callback still pairs it
            // with enterIteration.
            try {
                // The views are fetched once per run, not once per table or row. The cast to VA is
                // unchecked and is only checked against ComponentView, so a wrong view type fails
                // only where the callback uses it.
                VA viewA = (VA) worldToUse.viewCache().acquireComponentMutView(ca);
                VB viewB = (VB) worldToUse.viewCache().acquireComponentMutView(cb);
                VC viewC = (VC) worldToUse.viewCache().acquireComponentMutView(cc);
                VD viewD = (VD) worldToUse.viewCache().acquireComponentMutView(cd);
                VE viewE = (VE) worldToUse.viewCache().acquireComponentMutView(ce);
                VF viewF = (VF) worldToUse.viewCache().acquireComponentMutView(cf);
                VG viewG = (VG) worldToUse.viewCache().acquireComponentMutView(cg);

                while (flecs_h.ecs_iter_next(it)) {
                    MemorySegment entityIds = ecs_iter_t.entities(it);

                    MemorySegment baseA = flecs_h.ecs_field_w_size(it, sizeA, (byte) 0);
                    MemorySegment baseB = flecs_h.ecs_field_w_size(it, sizeB, (byte) 1);
                    MemorySegment baseC = flecs_h.ecs_field_w_size(it, sizeC, (byte) 2);
                    MemorySegment baseD = flecs_h.ecs_field_w_size(it, sizeD, (byte) 3);
                    MemorySegment baseE = flecs_h.ecs_field_w_size(it, sizeE, (byte) 4);
                    MemorySegment baseF = flecs_h.ecs_field_w_size(it, sizeF, (byte) 5);
                    MemorySegment baseG = flecs_h.ecs_field_w_size(it, sizeG, (byte) 6);

                    int count = ecs_iter_t.count(it);

                    boolean selfA = flecs_h.ecs_field_is_self(it, (byte) 0);
                    boolean selfB = flecs_h.ecs_field_is_self(it, (byte) 1);
                    boolean selfC = flecs_h.ecs_field_is_self(it, (byte) 2);
                    boolean selfD = flecs_h.ecs_field_is_self(it, (byte) 3);
                    boolean selfE = flecs_h.ecs_field_is_self(it, (byte) 4);
                    boolean selfF = flecs_h.ecs_field_is_self(it, (byte) 5);
                    boolean selfG = flecs_h.ecs_field_is_self(it, (byte) 6);

                    // A field that is not self belongs to some other entity and has one value for
                    // the whole table, so its stride is 0. For example, with sizeA = 8 and selfA
                    // true, row 3 reads base + 24; with selfA false, every row reads base.
                    long strideA = selfA ? sizeA : 0, strideB = selfB ? sizeB : 0, strideC = selfC ? sizeC : 0;
                    long strideD = selfD ? sizeD : 0, strideE = selfE ? sizeE : 0, strideF = selfF ? sizeF : 0, strideG = selfG ? sizeG : 0;

                    long addressA = baseA.address(), addressB = baseB.address(), addressC = baseC.address();
                    long addressD = baseD.address(), addressE = baseE.address(), addressF = baseF.address(), addressG = baseG.address();

                    // Fields that are not self are pointed once per table, since their address
                    // never moves inside the row loop.
                    if (!selfA) viewA.setBaseAddress(addressA);
                    if (!selfB) viewB.setBaseAddress(addressB);
                    if (!selfC) viewC.setBaseAddress(addressC);
                    if (!selfD) viewD.setBaseAddress(addressD);
                    if (!selfE) viewE.setBaseAddress(addressE);
                    if (!selfF) viewF.setBaseAddress(addressF);
                    if (!selfG) viewG.setBaseAddress(addressG);

                    for (int i = 0; i < count; i++) {
                        long entityId = entityIds.getAtIndex(ValueLayout.JAVA_LONG, i);
                        // Self fields are rebased before every row, because the previous row's
                        // callback left the view on the earlier address.
                        if (selfA) viewA.setBaseAddress(addressA);
                        if (selfB) viewB.setBaseAddress(addressB);
                        if (selfC) viewC.setBaseAddress(addressC);
                        if (selfD) viewD.setBaseAddress(addressD);
                        if (selfE) viewE.setBaseAddress(addressE);
                        if (selfF) viewF.setBaseAddress(addressF);
                        if (selfG) viewG.setBaseAddress(addressG);

                        callback.accept(entityId, viewA, viewB, viewC, viewD, viewE, viewF, viewG);
                        // Addresses advance only after the callback returns, so the views held
                        // during that call still point at row i.
                        addressA += strideA; addressB += strideB; addressC += strideC;
                        addressD += strideD; addressE += strideE; addressF += strideF; addressG += strideG;
                    }
                }
            } finally {
                worldToUse.viewCache().exitIteration();
            }

        }, this.world.arena());

        ecs_system_desc_t.run(this.desc, callbackStub);

        return this.build();
    }

    /**
     * Same walk as the entity variant, but it passes the Iter and the row index instead of the
     * entity id. Field indexes 0 to 6 follow ca to cg.
     */
    public <A, B, C, D, E, F, G, VA extends ComponentView, VB extends ComponentView, VC extends ComponentView, VD extends ComponentView, VE extends ComponentView, VF extends ComponentView, VG extends ComponentView> FlecsSystem eachView(Class<A> ca, Class<B> cb, Class<C> cc, Class<D> cd, Class<E> ce, Class<F> cf, Class<G> cg, ComponentView7WithIterCallback<VA, VB, VC, VD, VE, VF, VG> callback) {

        Component<?> componentA = this.world.componentRegistry().getComponent(ca);
        Component<?> componentB = this.world.componentRegistry().getComponent(cb);
        Component<?> componentC = this.world.componentRegistry().getComponent(cc);
        Component<?> componentD = this.world.componentRegistry().getComponent(cd);
        Component<?> componentE = this.world.componentRegistry().getComponent(ce);
        Component<?> componentF = this.world.componentRegistry().getComponent(cf);
        Component<?> componentG = this.world.componentRegistry().getComponent(cg);

        long sizeA = componentA.size(), sizeB = componentB.size(), sizeC = componentC.size();
        long sizeD = componentD.size(), sizeE = componentE.size(), sizeF = componentF.size(), sizeG = componentG.size();

        MemorySegment callbackStub = ecs_run_action_t.allocate(it -> {

            World worldToUse = this.iterFor(it).world();
            worldToUse.viewCache().enterIteration();
            try {
                VA viewA = (VA) worldToUse.viewCache().acquireComponentMutView(ca);
                VB viewB = (VB) worldToUse.viewCache().acquireComponentMutView(cb);
                VC viewC = (VC) worldToUse.viewCache().acquireComponentMutView(cc);
                VD viewD = (VD) worldToUse.viewCache().acquireComponentMutView(cd);
                VE viewE = (VE) worldToUse.viewCache().acquireComponentMutView(ce);
                VF viewF = (VF) worldToUse.viewCache().acquireComponentMutView(cf);
                VG viewG = (VG) worldToUse.viewCache().acquireComponentMutView(cg);

                while (flecs_h.ecs_iter_next(it)) {
                    // The Iter is built per table inside the loop so that it reflects the table
                    // now being visited. The callback receives it together with the row index i.
                    Iter iter = this.iterFor(it);

                    MemorySegment baseA = flecs_h.ecs_field_w_size(it, sizeA, (byte) 0);
                    MemorySegment baseB = flecs_h.ecs_field_w_size(it, sizeB, (byte) 1);
                    MemorySegment baseC = flecs_h.ecs_field_w_size(it, sizeC, (byte) 2);
                    MemorySegment baseD = flecs_h.ecs_field_w_size(it, sizeD, (byte) 3);
                    MemorySegment baseE = flecs_h.ecs_field_w_size(it, sizeE, (byte) 4);
                    MemorySegment baseF = flecs_h.ecs_field_w_size(it, sizeF, (byte) 5);
                    MemorySegment baseG = flecs_h.ecs_field_w_size(it, sizeG, (byte) 6);

                    int count = ecs_iter_t.count(it);

                    boolean selfA = flecs_h.ecs_field_is_self(it, (byte) 0);
                    boolean selfB = flecs_h.ecs_field_is_self(it, (byte) 1);
                    boolean selfC = flecs_h.ecs_field_is_self(it, (byte) 2);
                    boolean selfD = flecs_h.ecs_field_is_self(it, (byte) 3);
                    boolean selfE = flecs_h.ecs_field_is_self(it, (byte) 4);
                    boolean selfF = flecs_h.ecs_field_is_self(it, (byte) 5);
                    boolean selfG = flecs_h.ecs_field_is_self(it, (byte) 6);

                    long strideA = selfA ? sizeA : 0, strideB = selfB ? sizeB : 0, strideC = selfC ? sizeC : 0;
                    long strideD = selfD ? sizeD : 0, strideE = selfE ? sizeE : 0, strideF = selfF ? sizeF : 0, strideG = selfG ? sizeG : 0;

                    long addressA = baseA.address(), addressB = baseB.address(), addressC = baseC.address();
                    long addressD = baseD.address(), addressE = baseE.address(), addressF = baseF.address(), addressG = baseG.address();

                    // A view that is not self keeps this one address for every row of the table,
                    // just as in the entity variant.
                    if (!selfA) viewA.setBaseAddress(addressA);
                    if (!selfB) viewB.setBaseAddress(addressB);
                    if (!selfC) viewC.setBaseAddress(addressC);
                    if (!selfD) viewD.setBaseAddress(addressD);
                    if (!selfE) viewE.setBaseAddress(addressE);
                    if (!selfF) viewF.setBaseAddress(addressF);
                    if (!selfG) viewG.setBaseAddress(addressG);

                    for (int i = 0; i < count; i++) {
                        if (selfA) viewA.setBaseAddress(addressA);
                        if (selfB) viewB.setBaseAddress(addressB);
                        if (selfC) viewC.setBaseAddress(addressC);
                        if (selfD) viewD.setBaseAddress(addressD);
                        if (selfE) viewE.setBaseAddress(addressE);
                        if (selfF) viewF.setBaseAddress(addressF);
                        if (selfG) viewG.setBaseAddress(addressG);

                        // i is the row within the current table, not a running count across
                        // tables, and it restarts at 0 for each table.
                        callback.accept(iter, i, viewA, viewB, viewC, viewD, viewE, viewF, viewG);
                        addressA += strideA; addressB += strideB; addressC += strideC;
                        addressD += strideD; addressE += strideE; addressF += strideF; addressG += strideG;
                    }
                }
            } finally {
                worldToUse.viewCache().exitIteration();
            }

        }, this.world.arena());

        ecs_system_desc_t.run(this.desc, callbackStub);

        return this.build();
    }

    /**
     * Registers a run action that reads eight components by value for each row. Field indexes 0 to
     * 7 follow ca to ch. Values come from componentX.read and are passed to the callback; the rows
     * are not handed over as live views.
     */
    public <A, B, C, D, E, F, G, H> FlecsSystem each(Class<A> ca, Class<B> cb, Class<C> cc, Class<D> cd, Class<E> ce, Class<F> cf, Class<G> cg, Class<H> ch, Component8Callback<A, B, C, D, E, F, G, H> callback) {
        Component<A> componentA = this.world.componentRegistry().getComponent(ca);
        Component<B> componentB = this.world.componentRegistry().getComponent(cb);
        Component<C> componentC = this.world.componentRegistry().getComponent(cc);
        Component<D> componentD = this.world.componentRegistry().getComponent(cd);
        Component<E> componentE = this.world.componentRegistry().getComponent(ce);
        Component<F> componentF = this.world.componentRegistry().getComponent(cf);
        Component<G> componentG = this.world.componentRegistry().getComponent(cg);
        Component<H> componentH = this.world.componentRegistry().getComponent(ch);

        long sizeA = componentA.size(), sizeB = componentB.size(), sizeC = componentC.size(), sizeD = componentD.size();
        long sizeE = componentE.size(), sizeF = componentF.size(), sizeG = componentG.size(), sizeH = componentH.size();

        // Unlike the view variants, this action does not use the view cache. It needs no enter or
        // exit pairing.
        MemorySegment callbackStub = ecs_run_action_t.allocate((it) -> {

            while (flecs_h.ecs_iter_next(it)) {

                MemorySegment baseA = flecs_h.ecs_field_w_size(it, sizeA, (byte) 0);
                MemorySegment baseB = flecs_h.ecs_field_w_size(it, sizeB, (byte) 1);
                MemorySegment baseC = flecs_h.ecs_field_w_size(it, sizeC, (byte) 2);
                MemorySegment baseD = flecs_h.ecs_field_w_size(it, sizeD, (byte) 3);
                MemorySegment baseE = flecs_h.ecs_field_w_size(it, sizeE, (byte) 4);
                MemorySegment baseF = flecs_h.ecs_field_w_size(it, sizeF, (byte) 5);
                MemorySegment baseG = flecs_h.ecs_field_w_size(it, sizeG, (byte) 6);
                MemorySegment baseH = flecs_h.ecs_field_w_size(it, sizeH, (byte) 7);

                int count = ecs_iter_t.count(it);

                // Without a table the iteration still runs the callback once
                if (count == 0) {
                    // A table address of 0 marks an iteration that is not tied to a table. Forcing
                    // count to 1 makes the loop below run once, with the same row offsets as row
                    // 0.
                    if (ecs_iter_t.table(it).address() == 0L) {
                        count = 1;
                    }
                }

                boolean selfA = flecs_h.ecs_field_is_self(it, (byte) 0);
                boolean selfB = flecs_h.ecs_field_is_self(it, (byte) 1);
                boolean selfC = flecs_h.ecs_field_is_self(it, (byte) 2);
                boolean selfD = flecs_h.ecs_field_is_self(it, (byte) 3);
                boolean selfE = flecs_h.ecs_field_is_self(it, (byte) 4);
                boolean selfF = flecs_h.ecs_field_is_self(it, (byte) 5);
                boolean selfG = flecs_h.ecs_field_is_self(it, (byte) 6);
                boolean selfH = flecs_h.ecs_field_is_self(it, (byte) 7);

                for (int i = 0; i < count; i++) {
                    // A field address of 0 means the field has no data for this table, so the
                    // callback receives null in that slot. Otherwise the offset is the row times
                    // the size when self, and 0 when shared. For example, with i = 2 and sizeA =
                    // 12 the offset is 24.
                    A compA = baseA.address() == 0 ? null : componentA.read(baseA, (selfA ? i : 0) * sizeA);
                    B compB = baseB.address() == 0 ? null : componentB.read(baseB, (selfB ? i : 0) * sizeB);
                    C compC = baseC.address() == 0 ? null : componentC.read(baseC, (selfC ? i : 0) * sizeC);
                    D compD = baseD.address() == 0 ? null : componentD.read(baseD, (selfD ? i : 0) * sizeD);
                    E compE = baseE.address() == 0 ? null : componentE.read(baseE, (selfE ? i : 0) * sizeE);
                    F compF = baseF.address() == 0 ? null : componentF.read(baseF, (selfF ? i : 0) * sizeF);
                    G compG = baseG.address() == 0 ? null : componentG.read(baseG, (selfG ? i : 0) * sizeG);
                    H compH = baseH.address() == 0 ? null : componentH.read(baseH, (selfH ? i : 0) * sizeH);

                    callback.accept(compA, compB, compC, compD, compE, compF, compG, compH);
                }
            }
        }, this.world.arena());

        ecs_system_desc_t.run(this.desc, callbackStub);

        return this.build();
    }

    /**
     * Same as the previous each, but it also passes each row's entity id read from the iterator's
     * entity array. Field indexes 0 to 7 follow ca to ch.
     */
    public <A, B, C, D, E, F, G, H> FlecsSystem each(Class<A> ca,
                                                     Class<B> cb,
                                                     Class<C> cc,
                                                     Class<D> cd,
                                                     Class<E> ce,
                                                     Class<F> cf,
                                                     Class<G> cg,
                                                     Class<H> ch,
                                                     Component8WithEntityCallback<A, B, C, D, E, F, G, H> callback) {

        Component<A> componentA = this.world.componentRegistry().getComponent(ca);
        Component<B> componentB = this.world.componentRegistry().getComponent(cb);
        Component<C> componentC = this.world.componentRegistry().getComponent(cc);
        Component<D> componentD = this.world.componentRegistry().getComponent(cd);
        Component<E> componentE = this.world.componentRegistry().getComponent(ce);
        Component<F> componentF = this.world.componentRegistry().getComponent(cf);
        Component<G> componentG = this.world.componentRegistry().getComponent(cg);
        Component<H> componentH = this.world.componentRegistry().getComponent(ch);

        long sizeA = componentA.size(), sizeB = componentB.size(), sizeC = componentC.size(),
                sizeD = componentD.size(),
                sizeE = componentE.size(), sizeF = componentF.size(), sizeG = componentG.size(),
                sizeH = componentH.size();

        MemorySegment callbackStub = ecs_run_action_t.allocate((it) -> {

            while (flecs_h.ecs_iter_next(it)) {

                MemorySegment id = ecs_iter_t.entities(it);
                MemorySegment baseA = flecs_h.ecs_field_w_size(it, sizeA, (byte) 0);
                MemorySegment baseB = flecs_h.ecs_field_w_size(it, sizeB, (byte) 1);
                MemorySegment baseC = flecs_h.ecs_field_w_size(it, sizeC, (byte) 2);
                MemorySegment baseD = flecs_h.ecs_field_w_size(it, sizeD, (byte) 3);
                MemorySegment baseE = flecs_h.ecs_field_w_size(it, sizeE, (byte) 4);
                MemorySegment baseF = flecs_h.ecs_field_w_size(it, sizeF, (byte) 5);
                MemorySegment baseG = flecs_h.ecs_field_w_size(it, sizeG, (byte) 6);
                MemorySegment baseH = flecs_h.ecs_field_w_size(it, sizeH, (byte) 7);

                // Here count is used as reported. There is no fallback to 1 when the iteration has
                // no table, so such an iteration makes no callback.
                int count = ecs_iter_t.count(it);

                boolean selfA = flecs_h.ecs_field_is_self(it, (byte) 0);
                boolean selfB = flecs_h.ecs_field_is_self(it, (byte) 1);
                boolean selfC = flecs_h.ecs_field_is_self(it, (byte) 2);
                boolean selfD = flecs_h.ecs_field_is_self(it, (byte) 3);
                boolean selfE = flecs_h.ecs_field_is_self(it, (byte) 4);
                boolean selfF = flecs_h.ecs_field_is_self(it, (byte) 5);
                boolean selfG = flecs_h.ecs_field_is_self(it, (byte) 6);
                boolean selfH = flecs_h.ecs_field_is_self(it, (byte) 7);

                for (int i = 0; i < count; i++) {
                    // Entity ids are 64-bit values packed one after another, so row i sits at byte
                    // offset i * 8.
                    long entityId = id.getAtIndex(ValueLayout.JAVA_LONG, i);
                    // A field address of 0 gives null. When the field is not self, every row reads
                    // offset 0, the single value it shares.
                    A compA = baseA.address() == 0 ? null : componentA.read(baseA, (selfA ? i : 0) * sizeA);
                    B compB = baseB.address() == 0 ? null : componentB.read(baseB, (selfB ? i : 0) * sizeB);
                    C compC = baseC.address() == 0 ? null : componentC.read(baseC, (selfC ? i : 0) * sizeC);
                    D compD = baseD.address() == 0 ? null : componentD.read(baseD, (selfD ? i : 0) * sizeD);
                    E compE = baseE.address() == 0 ? null : componentE.read(baseE, (selfE ? i : 0) * sizeE);
                    F compF = baseF.address() == 0 ? null : componentF.read(baseF, (selfF ? i : 0) * sizeF);
                    G compG = baseG.address() == 0 ? null : componentG.read(baseG, (selfG ? i : 0) * sizeG);
                    H compH = baseH.address() == 0 ? null : componentH.read(baseH, (selfH ? i : 0) * sizeH);

                    callback.accept(entityId, compA, compB, compC, compD, compE, compF, compG, compH);
                }
            }
        }, this.world.arena());

        ecs_system_desc_t.run(this.desc, callbackStub);

        return this.build();
    }
}
