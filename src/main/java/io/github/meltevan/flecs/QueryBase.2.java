package io.github.meltevan.flecs;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;

/**
 * Base for query types. It holds the owning world and the native query handle. Every iteration
 * method first checks that the query is not destroyed, then opens a fresh iterator in a confined
 * arena, so the iterator and its segments are valid only on the calling thread and only until that
 * method returns.
 */
public abstract class QueryBase {
    protected final World world;
    protected final MemorySegment querySeg;

    /**
     * Iterates over matching entities and their typed components using view-based components.
     *
     * @param ca         component class A
     * @param cb         component class B
     * @param callbackAB callback to execute for each entity with both components
     * @param <A>        the first component type
     * @param <B>        the second component type
     * @param <VA>       the view type for the first component
     * @param <VB>       the view type for the second component
     */
    public <A, B, VA extends ComponentView, VB extends ComponentView> void eachView(Class<A> ca, Class<B> cb,
                                                                                    ComponentView2WithEntityCallback<VA, VB> callbackAB) {
        // This check must come before ecs_query_iter so that a destroyed query never reaches the
        // native iterator call.
        this.checkDestroyed();

        try (Arena tmpArena = Arena.ofConfined()) {
            MemorySegment iterSeg = flecs_h.ecs_query_iter(tmpArena, world.worldSeg(), this.querySeg);
            // A zero address means no iterator was produced, so nothing can be iterated and the
            // method fails instead of passing a null segment to ecs_iter_next.
            if (iterSeg.address() == 0) {
                throw new IllegalStateException("ecs_query_iter returned a null iterator");
            }

            // Field indices 0 and 1 below are tied to ca and cb in that order. The query's first
            // two terms must therefore be these components, or sizes and views will be paired with
            // the wrong columns.
            Component<?> compA = world.componentRegistry().getComponent(ca);
            Component<?> compB = world.componentRegistry().getComponent(cb);

            long sizeA = compA.size();
            long sizeB = compB.size();

            // Views are acquired only between enterIteration and exitIteration. The finally block
            // makes sure the exit runs even when the callback throws.
            world.viewCache().enterIteration();
            try {
                // The cast is unchecked. Nothing here verifies that the cached view for ca is
                // really a VA.
                VA viewA = (VA) world.viewCache().acquireComponentMutView(ca);
                VB viewB = (VB) world.viewCache().acquireComponentMutView(cb);

                // Each successful ecs_iter_next yields one batch of count entities that share the
                // same field layout. Addresses, strides and self flags are therefore recomputed
                // per batch.
                while (flecs_h.ecs_iter_next(iterSeg)) {
                    MemorySegment ents = ecs_iter_t.entities(iterSeg);
                    long addrA = flecs_h.ecs_field_w_size(iterSeg, sizeA, (byte) 0).address();
                    long addrB = flecs_h.ecs_field_w_size(iterSeg, sizeB, (byte) 1).address();
                    int count = ecs_iter_t.count(iterSeg);

                    boolean selfA = flecs_h.ecs_field_is_self(iterSeg, (byte) 0);
                    boolean selfB = flecs_h.ecs_field_is_self(iterSeg, (byte) 1);

                    // A self field is a column with one value per entity, so the view advances by
                    // the component size; for example, sizeA = 16 gives offsets 0, 16, 32. A field
                    // that is not self is a single shared value, so a stride of 0 keeps every
                    // entity on the same address.
                    long strideA = selfA ? sizeA : 0L;
                    long currAddrA = addrA;

                    long strideB = selfB ? sizeB : 0L;
                    long currAddrB = addrB;

                    // A shared field is pointed at once per batch, because its address does not
                    // change inside the loop.
                    if (!selfA) viewA.setBaseAddress(addrA);
                    if (!selfB) viewB.setBaseAddress(addrB);

                    for (int i = 0; i < count; i++) {
                        long entityId = ents.getAtIndex(ValueLayout.JAVA_LONG, i);

                        // The same view object is re-pointed for every entity. The callback must
                        // not keep the view after it returns, because it will then refer to a
                        // later entity's data.
                        if (selfA) viewA.setBaseAddress(currAddrA);
                        if (selfB) viewB.setBaseAddress(currAddrB);

                        callbackAB.accept(entityId, viewA, viewB);

                        // The addresses advance only after the callback, so entity i always sees
                        // base + i * stride.
                        currAddrA += strideA;
                        currAddrB += strideB;
                    }
                }

            } finally {
                world.viewCache().exitIteration();
            }
        }
    }

    /**
     * Iterates over matching entities and their typed components using view-based components with Iter context.
     *
     * <p>This method is similar to {@link #eachView(Class, Class, ComponentView2WithEntityCallback)} but provides
     * access to the {@link Iter} object for each iteration batch.</p>
     *
     * @param ca         component class A
     * @param cb         component class B
     * @param callbackAB callback to execute for each entity with both components, receives Iter context
     * @param <A>        the first component type
     * @param <B>        the second component type
     * @param <VA>       the view type for the first component
     * @param <VB>       the view type for the second component
     */
    public <A, B, VA extends ComponentView, VB extends ComponentView> void eachView(Class<A> ca, Class<B> cb,
                                                                                     ComponentView2WithIterCallback<VA, VB> callbackAB) {
        this.checkDestroyed();

        try (Arena tmpArena = Arena.ofConfined()) {
            MemorySegment iterSeg = flecs_h.ecs_query_iter(tmpArena, world.worldSeg(), this.querySeg);
            if (iterSeg.address() == 0) {
                throw new IllegalStateException("ecs_query_iter returned a null iterator");
            }

            Component<?> compA = world.componentRegistry().getComponent(ca);
            Component<?> compB = world.componentRegistry().getComponent(cb);

            long sizeA = compA.size();
            long sizeB = compB.size();

            world.viewCache().enterIteration();
            try {
                VA viewA = (VA) world.viewCache().acquireComponentMutView(ca);
                VB viewB = (VB) world.viewCache().acquireComponentMutView(cb);

                // One Iter is created per call and rebound to the current batch with setIterSeg.
                // The index i passed to the callback is relative to that batch, not to the whole
                // query.
                Iter it = new Iter(iterSeg, world);

                while (flecs_h.ecs_iter_next(iterSeg)) {
                    it.setIterSeg(iterSeg);

                    long addrA = flecs_h.ecs_field_w_size(iterSeg, sizeA, (byte) 0).address();
                    long addrB = flecs_h.ecs_field_w_size(iterSeg, sizeB, (byte) 1).address();
                    int count = ecs_iter_t.count(iterSeg);

                    boolean selfA = flecs_h.ecs_field_is_self(iterSeg, (byte) 0);
                    boolean selfB = flecs_h.ecs_field_is_self(iterSeg, (byte) 1);

                    long strideA = selfA ? sizeA : 0L;
                    long currAddrA = addrA;

                    long strideB = selfB ? sizeB : 0L;
                    long currAddrB = addrB;

                    if (!selfA) viewA.setBaseAddress(addrA);
                    if (!selfB) viewB.setBaseAddress(addrB);

                    for (int i = 0; i < count; i++) {
                        if (selfA) viewA.setBaseAddress(currAddrA);
                        if (selfB) viewB.setBaseAddress(currAddrB);

                        callbackAB.accept(it, i, viewA, viewB);

                        currAddrA += strideA;
                        currAddrB += strideB;
                    }
                }

            } finally {
                world.viewCache().exitIteration();
            }
        }
    }

    /**
     * Finds the first entity matching a predicate over view-based components and returns it.
     *
     * @param ca   component class A
     * @param cb   component class B
     * @param pred view predicate to test
     * @param <A>  the first component type
     * @param <B>  the second component type
     * @param <VA> the view type for the first component
     * @param <VB> the view type for the second component
     * @return the matching entity id, or 0 if not found
     */
    public <A, B, VA extends ComponentView, VB extends ComponentView> long findView(Class<A> ca, Class<B> cb, ComponentView2Predicate<VA, VB> pred) {
        this.checkDestroyed();

        // The arena owns the iterator memory. Returning from inside the loop still closes it
        // through try-with-resources.
        try (Arena tmpArena = Arena.ofConfined()) {
            MemorySegment iterSeg = flecs_h.ecs_query_iter(tmpArena, world.worldSeg(), this.querySeg);
            if (iterSeg.address() == 0) {
                throw new IllegalStateException("ecs_query_iter returned a null iterator");
            }

            Component<?> compA = world.componentRegistry().getComponent(ca);
            Component<?> compB = world.componentRegistry().getComponent(cb);

            long sizeA = compA.size();
            long sizeB = compB.size();

            world.viewCache().enterIteration();
            try {
                VA viewA = (VA) world.viewCache().acquireComponentMutView(ca);
                VB viewB = (VB) world.viewCache().acquireComponentMutView(cb);

                while (flecs_h.ecs_iter_next(iterSeg)) {
                    MemorySegment ents = ecs_iter_t.entities(iterSeg);
                    long addrA = flecs_h.ecs_field_w_size(iterSeg, sizeA, (byte) 0).address();
                    long addrB = flecs_h.ecs_field_w_size(iterSeg, sizeB, (byte) 1).address();
                    int count = ecs_iter_t.count(iterSeg);

                    boolean selfA = flecs_h.ecs_field_is_self(iterSeg, (byte) 0);
                    boolean selfB = flecs_h.ecs_field_is_self(iterSeg, (byte) 1);

                    long strideA = selfA ? sizeA : 0L;
                    long currAddrA = addrA;

                    long strideB = selfB ? sizeB : 0L;
                    long currAddrB = addrB;

                    if (!selfA) viewA.setBaseAddress(addrA);
                    if (!selfB) viewB.setBaseAddress(addrB);

                    for (int i = 0; i < count; i++) {
                        // A view is positioned before the predicate runs, so the predicate reads
                        // the current entity's data.
                        if (selfA) viewA.setBaseAddress(currAddrA);
                        if (selfB) viewB.setBaseAddress(currAddrB);

                        if (pred.test(viewA, viewB)) {
                            // The search stops before ecs_iter_next has returned false, so the
                            // iterator is finished explicitly here. On a normal end of iteration,
                            // ecs_iter_next finishes it.
                            flecs_h.ecs_iter_fini(iterSeg);
                            // The entity id is read from the batch's entity array at the matching
                            // index, after the iterator is finished; the ents segment was taken
                            // before the fini call.
                            return ents.getAtIndex(ValueLayout.JAVA_LONG, i);
                        }
                        currAddrA += strideA;
                        currAddrB += strideB;
                    }
                }
            } finally {
                world.viewCache().exitIteration();
            }
        }
        // 0 means no entity matched, including when the query has no results at all.
        return 0;
    }

    /**
     * Iterates over matching entities and their typed components.
     *
     * @param ca       component class A
     * @param cb       component class B
     * @param cc       component class C
     * @param callback callback to execute for each entity with all three components
     * @param <A>      the first component type
     * @param <B>      the second component type
     * @param <C>      the third component type
     */
    public <A, B, C> void each(Class<A> ca, Class<B> cb, Class<C> cc, Component3Callback<A, B, C> callback) {
        this.checkDestroyed();

        try (Arena tmpArena = Arena.ofConfined()) {
            MemorySegment iterSeg = flecs_h.ecs_query_iter(tmpArena, world.worldSeg(), this.querySeg);
            if (iterSeg.address() == 0) {
                throw new IllegalStateException("ecs_query_iter returned a null iterator");
            }

            Component<A> compA = world.componentRegistry().getComponent(ca);
            Component<B> compB = world.componentRegistry().getComponent(cb);
            Component<C> compC = world.componentRegistry().getComponent(cc);

            long sizeA = compA.size();
            long sizeB = compB.size();
            long sizeC = compC.size();

            while (flecs_h.ecs_iter_next(iterSeg)) {
                // These are kept as segments, not raw addresses, because Component.read takes a
                // segment plus a byte offset.
                MemorySegment addrA = flecs_h.ecs_field_w_size(iterSeg, sizeA, (byte) 0);
                MemorySegment addrB = flecs_h.ecs_field_w_size(iterSeg, sizeB, (byte) 1);
                MemorySegment addrC = flecs_h.ecs_field_w_size(iterSeg, sizeC, (byte) 2);
                int count = ecs_iter_t.count(iterSeg);

                // A result without a table still counts as one match
                if (count == 0 && ecs_iter_t.table(iterSeg).address() == 0) {
                    // With count forced to 1, i is 0 and every read below uses offset 0.
                    count = 1;
                }

                boolean selfA = flecs_h.ecs_field_is_self(iterSeg, (byte) 0);
                boolean selfB = flecs_h.ecs_field_is_self(iterSeg, (byte) 1);
                boolean selfC = flecs_h.ecs_field_is_self(iterSeg, (byte) 2);

                for (int i = 0; i < count; i++) {
                    // A field address of 0 produces a null component for the callback rather than
                    // a read. A self field is read at i * size; for example, sizeA = 8 and i = 3
                    // give offset 24. A shared field always reads offset 0.
                    A a = addrA.address() == 0 ? null : compA.read(addrA, selfA ? i * sizeA : 0);
                    B b = addrB.address() == 0 ? null : compB.read(addrB, selfB ? i * sizeB : 0);
                    C c = addrC.address() == 0 ? null : compC.read(addrC, selfC ? i * sizeC : 0);
                    callback.accept(a, b, c);
                }
            }
        }
    }

    /**
     * Iterates over matching entities, exposes entity ids, and resolves typed components.
     *
     * @param ca       component class A
     * @param cb       component class B
     * @param cc       component class C
     * @param callback callback to execute for each entity with all three components
     * @param <A>      the first component type
     * @param <B>      the second component type
     * @param <C>      the third component type
     */
    public <A, B, C> void each(Class<A> ca, Class<B> cb, Class<C> cc, Component3WithEntityCallback<A, B, C> callback) {
        this.checkDestroyed();

        try (Arena tmpArena = Arena.ofConfined()) {
            MemorySegment iterSeg = flecs_h.ecs_query_iter(tmpArena, world.worldSeg(), this.querySeg);
            if (iterSeg.address() == 0) {
                throw new IllegalStateException("ecs_query_iter returned a null iterator");
            }

            Component<A> compA = world.componentRegistry().getComponent(ca);
            Component<B> compB = world.componentRegistry().getComponent(cb);
            Component<C> compC = world.componentRegistry().getComponent(cc);

            long sizeA = compA.size();
            long sizeB = compB.size();
            long sizeC = compC.size();

            while (flecs_h.ecs_iter_next(iterSeg)) {
                // Entity ids are 64-bit values, one per row, in the same order as the self field
                // columns.
                MemorySegment ents = ecs_iter_t.entities(iterSeg);
                MemorySegment addrA = flecs_h.ecs_field_w_size(iterSeg, sizeA, (byte) 0);
                MemorySegment addrB = flecs_h.ecs_field_w_size(iterSeg, sizeB, (byte) 1);
                MemorySegment addrC = flecs_h.ecs_field_w_size(iterSeg, sizeC, (byte) 2);
                int count = ecs_iter_t.count(iterSeg);

                boolean selfA = flecs_h.ecs_field_is_self(iterSeg, (byte) 0);
                boolean selfB = flecs_h.ecs_field_is_self(iterSeg, (byte) 1);
                boolean selfC = flecs_h.ecs_field_is_self(iterSeg, (byte) 2);

                for (int i = 0; i < count; i++) {
                    long entityId = ents.getAtIndex(ValueLayout.JAVA_LONG, i);
                    A a = addrA.address() == 0 ? null : compA.read(addrA, selfA ? i * sizeA : 0);
                    B b = addrB.address() == 0 ? null : compB.read(addrB, selfB ? i * sizeB : 0);
                    C c = addrC.address() == 0 ? null : compC.read(addrC, selfC ? i * sizeC : 0);
                    callback.accept(entityId, a, b, c);
                }
            }
        }
    }

    /**
     * Iterates over matching entities using Iter context and resolves typed components.
     *
     * <p>This method is similar to {@link #each(Class, Class, Class, Component3Callback)} but provides
     * access to the {@link Iter} object for each iteration batch.</p>
     *
     * @param ca       component class A
     * @param cb       component class B
     * @param cc       component class C
     * @param callback callback to execute for each entity with all three components, receives Iter context
     * @param <A>      the first component type
     * @param <B>      the second component type
     * @param <C>      the third component type
     */
    public <A, B, C> void each(Class<A> ca, Class<B> cb, Class<C> cc, Component3WithIterCallback<A, B, C> callback) {
        this.checkDestroyed();

        try (Arena tmpArena = Arena.ofConfined()) {
            MemorySegment iterSeg = flecs_h.ecs_query_iter(tmpArena, world.worldSeg(), this.querySeg);
            if (iterSeg.address() == 0) {
                throw new IllegalStateException("ecs_query_iter returned a null iterator");
            }

            Component<A> compA = world.componentRegistry().getComponent(ca);
            Component<B> compB = world.componentRegistry().getComponent(cb);
            Component<C> compC = world.componentRegistry().getComponent(cc);

            long sizeA = compA.size();
            long sizeB = compB.size();
            long sizeC = compC.size();

            // The Iter is built before the first ecs_iter_next and re-bound on each batch. The
            // callback always receives the same object, reflecting the current batch.
            Iter it = new Iter(iterSeg, world);

            while (flecs_h.ecs_iter_next(iterSeg)) {
                it.setIterSeg(iterSeg);
                MemorySegment addrA = flecs_h.ecs_field_w_size(iterSeg, sizeA, (byte) 0);
                MemorySegment addrB = flecs_h.ecs_field_w_size(iterSeg, sizeB, (byte) 1);
                MemorySegment addrC = flecs_h.ecs_field_w_size(iterSeg, sizeC, (byte) 2);
                int count = ecs_iter_t.count(iterSeg);

                boolean selfA = flecs_h.ecs_field_is_self(iterSeg, (byte) 0);
                boolean selfB = flecs_h.ecs_field_is_self(iterSeg, (byte) 1);
                boolean selfC = flecs_h.ecs_field_is_self(iterSeg, (byte) 2);

                for (int i = 0; i < count; i++) {
                    A a = addrA.address() == 0 ? null : compA.read(addrA, selfA ? i * sizeA : 0);
                    B b = addrB.address() == 0 ? null : compB.read(addrB, selfB ? i * sizeB : 0);
                    C c = addrC.address() == 0 ? null : compC.read(addrC, selfC ? i * sizeC : 0);
                    callback.accept(it, i, a, b, c);
                }
            }
        }
    }

    /**
     * Finds the first entity matching the predicate and returns it.
     *
     * @param ca   component class A
     * @param cb   component class B
     * @param cc   component class C
     * @param pred predicate to test component triples
     * @param <A>  the first component type
     * @param <B>  the second component type
     * @param <C>  the third component type
     * @return the matching entity id, or 0 if not found
     */
    public <A, B, C> long find(Class<A> ca, Class<B> cb, Class<C> cc,
                               Component3Predicate<A, B, C> pred) {
        this.checkDestroyed();

        try (Arena tmpArena = Arena.ofConfined()) {
            MemorySegment iterSeg = flecs_h.ecs_query_iter(tmpArena, world.worldSeg(), this.querySeg);
            if (iterSeg.address() == 0) {
                throw new IllegalStateException("ecs_query_iter returned a null iterator");
            }

            Component<A> compA = world.componentRegistry().getComponent(ca);
            Component<B> compB = world.componentRegistry().getComponent(cb);
            Component<C> compC = world.componentRegistry().getComponent(cc);

            long sizeA = compA.size();
            long sizeB = compB.size();
            long sizeC = compC.size();

            // The entity array is read only on a match, but it is fetched for each batch so it
            // stays in step with that batch's components.
            while (flecs_h.ecs_iter_next(iterSeg)) {
                MemorySegment ents = ecs_iter_t.entities(iterSeg);
                MemorySegment addrA = flecs_h.ecs_field_w_size(iterSeg, sizeA, (byte) 0);
                MemorySegment addrB = flecs_h.ecs_field_w_size(iterSeg, sizeB, (byte) 1);
                MemorySegment addrC = flecs_h.ecs_field_w_size(iterSeg, sizeC, (byte) 2);
                int count = ecs_iter_t.count(iterSeg);

                boolean selfA = flecs_h.ecs_field_is_self(iterSeg, (byte) 0);
                boolean selfB = flecs_h.ecs_field_is_self(iterSeg, (byte) 1);
                boolean selfC = flecs_h.ecs_field_is_self(iterSeg, (byte) 2);

                for (int i = 0; i < count; i++) {
                    A a = addrA.address() == 0 ? null : compA.read(addrA, selfA ? i * sizeA : 0);
                    B b = addrB.address() == 0 ? null : compB.read(addrB, selfB ? i * sizeB : 0);
                    C c = addrC.address() == 0 ? null : compC.read(addrC, selfC ? i * sizeC : 0);

                    // Components are read and the predicate is tested in order, so the first
                    // matching entity in iteration order wins.
                    if (pred.test(a, b, c)) {
                        // The search ends early, so the iterator is finished before returning,
                        // because ecs_iter_next will not reach its end here.
                        flecs_h.ecs_iter_fini(iterSeg);
                        return ents.getAtIndex(ValueLayout.JAVA_LONG, i);
                    }
                }
            }
        }
        // 0 is returned when every batch was exhausted without a match.
        return 0;
    }

    /**
     * Iterates over matching entities and their typed components using view-based components.
     *
     * @param ca         component class A
     * @param cb         component class B
     * @param cc         component class C
     * @param callbackABC callback to execute for each entity with all three components
     * @param <A>        the first component type
     * @param <B>        the second component type
     * @param <C>        the third component type
     * @param <VA>       the view type for the first component
     * @param <VB>       the view type for the second component
     * @param <VC>       the view type for the third component
     */
    public <A, B, C, VA extends ComponentView, VB extends ComponentView, VC extends ComponentView> void eachView(Class<A> ca, Class<B> cb, Class<C> cc,
                                                                                                                 ComponentView3Callback<VA, VB, VC> callbackABC) {
        this.checkDestroyed();

        try (Arena tmpArena = Arena.ofConfined()) {
            MemorySegment iterSeg = flecs_h.ecs_query_iter(tmpArena, world.worldSeg(), this.querySeg);

            if (iterSeg.address() == 0) {
                throw new IllegalStateException("ecs_query_iter returned a null iterator");
            }

            Component<?> compA = world.componentRegistry().getComponent(ca);
            Component<?> compB = world.componentRegistry().getComponent(cb);
            Component<?> compC = world.componentRegistry().getComponent(cc);

            long sizeA = compA.size();
            long sizeB = compB.size();
            long sizeC = compC.size();

            // Views are acquired inside this bracket. exitIteration runs in finally even if the
            // callback throws.
            world.viewCache().enterIteration();
            try {
                VA viewA = (VA) world.viewCache().acquireComponentMutView(ca);
                VB viewB = (VB) world.viewCache().acquireComponentMutView(cb);
                VC viewC = (VC) world.viewCache().acquireComponentMutView(cc);

                while (flecs_h.ecs_iter_next(iterSeg)) {
                    long addrA = flecs_h.ecs_field_w_size(iterSeg, sizeA, (byte) 0).address();
                    long addrB = flecs_h.ecs_field_w_size(iterSeg, sizeB, (byte) 1).address();
                    long addrC = flecs_h.ecs_field_w_size(iterSeg, sizeC, (byte) 2).address();
                    int count = ecs_iter_t.count(iterSeg);

                    // A result without a table still counts as one match
                    if (count == 0 && ecs_iter_t.table(iterSeg).address() == 0) {
                        count = 1;
                    }

                    boolean selfA = flecs_h.ecs_field_is_self(iterSeg, (byte) 0);
                    boolean selfB = flecs_h.ecs_field_is_self(iterSeg, (byte) 1);
                    boolean selfC = flecs_h.ecs_field_is_self(iterSeg, (byte) 2);

                    // The strides follow the same rule as in the two-component case: the component
                    // size for a per-entity column, and 0 for a shared value.
                    long strideA = selfA ? sizeA : 0L;
                    long currAddrA = addrA;

                    long strideB = selfB ? sizeB : 0L;
                    long currAddrB = addrB;

                    long strideC = selfC ? sizeC : 0L;
                    long currAddrC = addrC;

                    // Shared fields are pointed at once. Self fields are repositioned inside the
                    // loop.
                    if (!selfA) viewA.setBaseAddress(addrA);
                    if (!selfB) viewB.setBaseAddress(addrB);
                    if (!selfC) viewC.setBaseAddress(addrC);

                    for (int i = 0; i < count; i++) {
                        if (selfA) viewA.setBaseAddress(currAddrA);
                        if (selfB) viewB.setBaseAddress(currAddrB);
                        if (selfC) viewC.setBaseAddress(currAddrC);

                        // This callback gets no entity id; the three views are its only per-entity
                        // input.
                        callbackABC.accept(viewA, viewB, viewC);

                        // Each address moves by its own stride, so columns of different sizes stay
                        // aligned by row; for example, sizes 4, 8 and 12 at i = 2 give offsets 8,
                        // 16 and 24.
                        currAddrA += strideA;
                        currAddrB += strideB;
                        currAddrC += strideC;
                    }
                }
            } finally {
                world.viewCache().exitIteration();
            }
        }
    }
}
