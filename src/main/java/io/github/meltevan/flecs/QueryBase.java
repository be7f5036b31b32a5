package io.github.meltevan.flecs;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;

/**
 * Base for query wrappers. Every iteration method opens a fresh native iterator, walks it batch by
 * batch (one batch per matched table), and visits each row of the batch.
 */
public abstract class QueryBase {
    protected final World world;
    protected final MemorySegment querySeg;

    protected QueryBase(World world, MemorySegment querySeg) {
        this.world = world;
        this.querySeg = querySeg;
    }

    /**
     * Every public method calls this before any native call, so a destroyed query is rejected
     * before its handles are used.
     */
    protected abstract void checkDestroyed();

    /**
     * Visits every matched row with a Java copy of the first term's component. A null reaches the
     * callback when the field has no data in that batch.
     */
    public <A> void each(Class<A> componentClassA, Component1Callback<A> callback) {
        this.checkDestroyed();

        // The iterator struct is allocated in this confined arena and freed when it closes. The
        // iterator, and anything wrapping it, is valid only inside this method and on this thread.
        try (Arena tmpArena = Arena.ofConfined()) {
            MemorySegment iterSeg = flecs_h.ecs_query_iter(tmpArena, this.world.worldSeg(), this.querySeg);

            // A zero address means no iterator was produced, and every later native call would
            // dereference it.
            if (iterSeg.address() == 0L) {
                throw new IllegalStateException("ecs_query_iter returned a null iterator");
            }

            Component<A> componentA = this.world.componentRegistry().getComponent(componentClassA);

            // The size comes from the registered Java class, not from the query. componentClassA
            // must be the type of the query's first term, or rows are read with the wrong stride.
            long sizeA = componentA.size();

            while (flecs_h.ecs_iter_next(iterSeg)) {
                // Field index 0 is the query's first term. Index 1 is the second.
                MemorySegment fieldA = flecs_h.ecs_field_w_size(iterSeg, sizeA, (byte) 0);

                int count = ecs_iter_t.count(iterSeg);
                // A match without a table (e.g. a singleton-only query) still yields one result
                if (count == 0 && ecs_iter_t.table(iterSeg).address() == 0L) {
                    count = 1;
                }

                // A non-self field is matched on another entity (shared or singleton data). Its
                // pointer then holds a single value instead of one value per row.
                boolean isSelfA = flecs_h.ecs_field_is_self(iterSeg, (byte) 0);

                for (int i = 0; i < count; ++i) {
                    // The byte offset is the row times the size for owned data. For example, sizeA
                    // 12 and i 3 read at offset 36. Shared data is always read at offset 0.
                    A componentInstanceA = (fieldA.address() == 0) ? null : componentA.read(fieldA, (isSelfA ? i : 0) * sizeA);
                    callback.accept(componentInstanceA);
                }
            }
        }
    }

    /**
     * Same walk as the plain each, but also passes the id of the row's entity.
     */
    public <A> void each(Class<A> componentClassA, Component1WithEntityCallback<A> callback) {
        this.checkDestroyed();

        try (Arena tmpArena = Arena.ofConfined()) {
            MemorySegment iterSeg = flecs_h.ecs_query_iter(tmpArena, this.world.worldSeg(), this.querySeg);

            if (iterSeg.address() == 0L) {
                throw new IllegalStateException("ecs_query_iter returned a null iterator");
            }

            Component<A> componentA = this.world.componentRegistry().getComponent(componentClassA);

            long sizeA = componentA.size();

            while (flecs_h.ecs_iter_next(iterSeg)) {
                MemorySegment entities = ecs_iter_t.entities(iterSeg);
                MemorySegment fieldA = flecs_h.ecs_field_w_size(iterSeg, sizeA, (byte) 0);
                int count = ecs_iter_t.count(iterSeg);

                boolean isSelfA = flecs_h.ecs_field_is_self(iterSeg, (byte) 0);

                for (int i = 0; i < count; ++i) {
                    // The entities array is parallel to the field data, so index i is the entity
                    // owning row i.
                    long entityId = entities.getAtIndex(ValueLayout.JAVA_LONG, i);
                    A componentInstanceA = (fieldA.address() == 0) ? null : componentA.read(fieldA, (isSelfA ? i : 0) * sizeA);
                    callback.accept(entityId, componentInstanceA);
                }
            }
        }
    }

    public <A> void each(Class<A> componentClassA, Component1WithIterCallback<A> callback) {
        this.checkDestroyed();

        try (Arena tmpArena = Arena.ofConfined()) {
            MemorySegment iterSeg = flecs_h.ecs_query_iter(tmpArena, this.world.worldSeg(), this.querySeg);

            if (iterSeg.address() == 0L) {
                throw new IllegalStateException("ecs_query_iter returned a null iterator");
            }

            Component<A> componentA = this.world.componentRegistry().getComponent(componentClassA);

            long sizeA = componentA.size();

            // One Iter is created for the whole walk and re-pointed each batch. Callbacks must not
            // keep it after this method returns, because its segment is freed with the arena.
            Iter iter = new Iter(iterSeg, this.world);

            while (flecs_h.ecs_iter_next(iterSeg)) {
                // Refreshed after each ecs_iter_next and before any callback sees the new batch.
                iter.setIterSeg(iterSeg);

                MemorySegment fieldA = flecs_h.ecs_field_w_size(iterSeg, sizeA, (byte) 0);

                int count = ecs_iter_t.count(iterSeg);

                boolean isSelfA = flecs_h.ecs_field_is_self(iterSeg, (byte) 0);

                for (int i = 0; i < count; ++i) {
                    A componentInstanceA = (fieldA.address() == 0) ? null : componentA.read(fieldA, (isSelfA ? i : 0) * sizeA);
                    // i is the row index inside the current batch, not a running count across
                    // batches.
                    callback.accept(iter, i, componentInstanceA);
                }
            }
        }
    }

    /**
     * Returns the entity of the first row, in iteration order, whose component satisfies the
     * predicate, or 0L when none does.
     */
    public <A> long find(Class<A> componentClassA, Component1Predicate<A> predicate) {
        this.checkDestroyed();

        try (Arena tmpArena = Arena.ofConfined()) {
            MemorySegment iterSeg = flecs_h.ecs_query_iter(tmpArena, this.world.worldSeg(), this.querySeg);

            if (iterSeg.address() == 0L) {
                throw new IllegalStateException("ecs_query_iter returned a null iterator");
            }

            Component<A> componentA = this.world.componentRegistry().getComponent(componentClassA);
            long sizeA = componentA.size();

            while (flecs_h.ecs_iter_next(iterSeg)) {
                MemorySegment entities = ecs_iter_t.entities(iterSeg);
                MemorySegment fieldA = flecs_h.ecs_field_w_size(iterSeg, sizeA, (byte) 0);
                int count = ecs_iter_t.count(iterSeg);
                boolean isSelfA = flecs_h.ecs_field_is_self(iterSeg, (byte) 0);

                for (int i = 0; i < count; i++) {
                    A componentInstanceA = (fieldA.address() == 0) ? null : componentA.read(fieldA, (isSelfA ? i : 0) * sizeA);
                    if (predicate.test(componentInstanceA)) {
                        // Stopping early: the iterator has to be released explicitly
                        flecs_h.ecs_iter_fini(iterSeg);
                        return entities.getAtIndex(ValueLayout.JAVA_LONG, i);
                    }
                }
            }
        }
        // Reached only when ecs_iter_next returned false. An exhausted iterator has already been
        // released by flecs, so no ecs_iter_fini is needed here.
        return 0L;
    }

    /**
     * Instead of copying each component, one mutable view is re-pointed at each row's native
     * memory. A callback that stores the view will later see other rows' data, and writes through
     * it go straight to the component storage.
     */
    public <A, VA extends ComponentView> void eachView(Class<A> componentClassA, ComponentView1Callback<VA> callback) {
        this.checkDestroyed();

        try (Arena tmpArena = Arena.ofConfined()) {
            MemorySegment iterSeg = flecs_h.ecs_query_iter(tmpArena, this.world.worldSeg(), this.querySeg);

            if (iterSeg.address() == 0L) {
                throw new IllegalStateException("ecs_query_iter returned a null iterator");
            }

            Component<?> componentA = this.world.componentRegistry().getComponent(componentClassA);

            long sizeA = componentA.size();

            // Paired with exitIteration in the finally block, so the cache stays balanced even if
            // the callback throws.
            this.world.viewCache().enterIteration();
            try {
                @SuppressWarnings("unchecked")
                VA componentViewA = (VA) this.world.viewCache().acquireComponentMutView(componentClassA);

                while (flecs_h.ecs_iter_next(iterSeg)) {
                    // Only the raw address is kept. The view reads relative to whatever base it is
                    // given.
                    long baseA = flecs_h.ecs_field_w_size(iterSeg, sizeA, (byte) 0).address();

                    int count = ecs_iter_t.count(iterSeg);
                    if (count == 0 && ecs_iter_t.table(iterSeg).address() == 0L) {
                        count = 1;
                    }

                    boolean isSelfA = flecs_h.ecs_field_is_self(iterSeg, (byte) 0);

                    // Shared (non-self) fields keep the same address for every row
                    long stepA = isSelfA ? sizeA : 0L;

                    long cursorA = baseA;
                    // Shared data has one address for the whole batch, so the view is positioned
                    // once, before the row loop.
                    if (!isSelfA) {
                        componentViewA.setBaseAddress(baseA);
                    }

                    for (int i = 0; i < count; ++i) {
                        // For example, with base 0x1000 and sizeA 8, rows 0, 1 and 2 see 0x1000,
                        // 0x1008 and 0x1010.
                        if (isSelfA) {
                            componentViewA.setBaseAddress(cursorA);
                        }

                        callback.accept(componentViewA);

                        // The cursor advances only after the callback, so the callback sees the
                        // current row.
                        cursorA += stepA;
                    }
                }
            } finally {
                this.world.viewCache().exitIteration();
            }
        }
    }

    public <A, VA extends ComponentView> void eachView(Class<A> componentClassA,
                                                       ComponentView1WithEntityCallback<VA> callback) {
        this.checkDestroyed();

        try (Arena tmpArena = Arena.ofConfined()) {
            MemorySegment iterSeg = flecs_h.ecs_query_iter(tmpArena, this.world.worldSeg(), this.querySeg);

            if (iterSeg.address() == 0L) {
                throw new IllegalStateException("ecs_query_iter returned a null iterator");
            }

            Component<?> componentA = this.world.componentRegistry().getComponent(componentClassA);

            long sizeA = componentA.size();

            this.world.viewCache().enterIteration();
            try {
                @SuppressWarnings("unchecked")
                VA componentViewA = (VA) this.world.viewCache().acquireComponentMutView(componentClassA);

                while (flecs_h.ecs_iter_next(iterSeg)) {
                    MemorySegment entities = ecs_iter_t.entities(iterSeg);

                    long baseA = flecs_h.ecs_field_w_size(iterSeg, sizeA, (byte) 0).address();

                    int count = ecs_iter_t.count(iterSeg);

                    boolean isSelfA = flecs_h.ecs_field_is_self(iterSeg, (byte) 0);

                    long stepA = isSelfA ? sizeA : 0L;

                    long cursorA = baseA;
                    if (!isSelfA) {
                        componentViewA.setBaseAddress(baseA);
                    }

                    for (int i = 0; i < count; ++i) {
                        // Read per row from the same batch whose data the view points at.
                        long entityId = entities.getAtIndex(ValueLayout.JAVA_LONG, i);

                        if (isSelfA) {
                            componentViewA.setBaseAddress(cursorA);
                        }

                        callback.accept(entityId, componentViewA);

                        cursorA += stepA;
                    }
                }
            } finally {
                this.world.viewCache().exitIteration();
            }
        }
    }

    public <A, VA extends ComponentView> void eachView(Class<A> componentClassA,
                                                       ComponentView1WithIterCallback<VA> callback) {
        this.checkDestroyed();

        try (Arena tmpArena = Arena.ofConfined()) {
            MemorySegment iterSeg = flecs_h.ecs_query_iter(tmpArena, this.world.worldSeg(), this.querySeg);

            if (iterSeg.address() == 0L) {
                throw new IllegalStateException("ecs_query_iter returned a null iterator");
            }

            Component<?> componentA = this.world.componentRegistry().getComponent(componentClassA);

            long sizeA = componentA.size();

            this.world.viewCache().enterIteration();

            try {
                @SuppressWarnings("unchecked")
                VA componentViewA = (VA) this.world.viewCache().acquireComponentMutView(componentClassA);

                Iter iter = new Iter(iterSeg, this.world);

                while (flecs_h.ecs_iter_next(iterSeg)) {
                    iter.setIterSeg(iterSeg);

                    long baseA = flecs_h.ecs_field_w_size(iterSeg, sizeA, (byte) 0).address();

                    int count = ecs_iter_t.count(iterSeg);

                    boolean isSelfA = flecs_h.ecs_field_is_self(iterSeg, (byte) 0);

                    long stepA = isSelfA ? sizeA : 0L;

                    long cursorA = baseA;
                    if (!isSelfA) {
                        componentViewA.setBaseAddress(baseA);
                    }

                    for (int i = 0; i < count; ++i) {
                        if (isSelfA) {
                            componentViewA.setBaseAddress(cursorA);
                        }

                        // The Iter, the row index and the view all describe the same row for the
                        // duration of this call.
                        callback.accept(iter, i, componentViewA);

                        cursorA += stepA;
                    }
                }
            } finally {
                this.world.viewCache().exitIteration();
            }
        }
    }

    public <A, VA extends ComponentView>
    long findView(Class<A> componentClassA, ComponentView1Predicate<VA> predicate) {
        this.checkDestroyed();

        try (Arena tmpArena = Arena.ofConfined()) {
            MemorySegment iterSeg = flecs_h.ecs_query_iter(tmpArena, this.world.worldSeg(), this.querySeg);
            if (iterSeg.address() == 0L) {
                throw new IllegalStateException("ecs_query_iter returned a null iterator");
            }

            Component<?> componentA = this.world.componentRegistry().getComponent(componentClassA);
            long sizeA = componentA.size();

            this.world.viewCache().enterIteration();

            try {
                @SuppressWarnings("unchecked")
                VA componentViewA = (VA) this.world.viewCache().acquireComponentMutView(componentClassA);

                while (flecs_h.ecs_iter_next(iterSeg)) {
                    MemorySegment entities = ecs_iter_t.entities(iterSeg);
                    long baseA = flecs_h.ecs_field_w_size(iterSeg, sizeA, (byte) 0).address();
                    int count = ecs_iter_t.count(iterSeg);
                    boolean isSelfA = flecs_h.ecs_field_is_self(iterSeg, (byte) 0);
                    long stepA = isSelfA ? sizeA : 0L;
                    long cursorA = baseA;
                    if (!isSelfA) componentViewA.setBaseAddress(baseA);

                    for (int i = 0; i < count; i++) {
                        if (isSelfA) componentViewA.setBaseAddress(cursorA);

                        if (predicate.test(componentViewA)) {
                            // Returning from inside the try still runs exitIteration in the
                            // finally block. The cursor is left unadvanced, because no later row
                            // is read.
                            flecs_h.ecs_iter_fini(iterSeg);
                            return entities.getAtIndex(ValueLayout.JAVA_LONG, i);
                        }
                        cursorA += stepA;
                    }
                }
            } finally {
                this.world.viewCache().exitIteration();
            }
        }

        // 0L signals that no row satisfied the predicate.
        return 0L;
    }

    /**
     * Two-component form. componentClassA and componentClassB must match the query's first and
     * second terms, in that order.
     */
    public <A, B> void each(Class<A> componentClassA,
                            Class<B> componentClassB, Component2Callback<A, B> callback) {
        this.checkDestroyed();

        try (Arena tmpArena = Arena.ofConfined()) {
            MemorySegment iterSeg = flecs_h.ecs_query_iter(tmpArena, this.world.worldSeg(), this.querySeg);

            if (iterSeg.address() == 0L) {
                throw new IllegalStateException("ecs_query_iter returned a null iterator");
            }

            Component<A> componentA = this.world.componentRegistry().getComponent(componentClassA);
            Component<B> componentB = this.world.componentRegistry().getComponent(componentClassB);

            long sizeA = componentA.size();
            long sizeB = componentB.size();

            while (flecs_h.ecs_iter_next(iterSeg)) {
                MemorySegment fieldA = flecs_h.ecs_field_w_size(iterSeg, sizeA, (byte) 0);
                // Each field is looked up with its own class size. A size that does not match the
                // term's type misreads every row after the first.
                MemorySegment fieldB = flecs_h.ecs_field_w_size(iterSeg, sizeB, (byte) 1);

                int count = ecs_iter_t.count(iterSeg);
                if (count == 0 && ecs_iter_t.table(iterSeg).address() == 0L) {
                    count = 1;
                }

                boolean isSelfA = flecs_h.ecs_field_is_self(iterSeg, (byte) 0);
                boolean isSelfB = flecs_h.ecs_field_is_self(iterSeg, (byte) 1);

                for (int i = 0; i < count; ++i) {
                    A componentInstanceA = (fieldA.address() == 0) ? null : componentA.read(fieldA, (isSelfA ? i : 0) * sizeA);
                    // Each field carries its own self flag. A can be owned per row while B is
                    // shared, so A moves by sizeA per row and B stays at offset 0.
                    B componentInstanceB = (fieldB.address() == 0) ? null : componentB.read(fieldB, (isSelfB ? i : 0) * sizeB);

                    callback.accept(componentInstanceA, componentInstanceB);
                }
            }
        }
    }

    public <A, B> void each(Class<A> componentClassA,
                            Class<B> componentClassB, Component2WithEntityCallback<A, B> callback) {
        this.checkDestroyed();

        try (Arena tmpArena = Arena.ofConfined()) {
            MemorySegment iterSeg = flecs_h.ecs_query_iter(tmpArena, this.world.worldSeg(), this.querySeg);

            if (iterSeg.address() == 0L) {
                throw new IllegalStateException("ecs_query_iter returned a null iterator");
            }

            Component<A> componentA = this.world.componentRegistry().getComponent(componentClassA);
            Component<B> componentB = this.world.componentRegistry().getComponent(componentClassB);

            long sizeA = componentA.size();
            long sizeB = componentB.size();

            while (flecs_h.ecs_iter_next(iterSeg)) {
                MemorySegment entities = ecs_iter_t.entities(iterSeg);
                MemorySegment fieldA = flecs_h.ecs_field_w_size(iterSeg, sizeA, (byte) 0);
                MemorySegment fieldB = flecs_h.ecs_field_w_size(iterSeg, sizeB, (byte) 1);

                int count = ecs_iter_t.count(iterSeg);

                boolean isSelfA = flecs_h.ecs_field_is_self(iterSeg, (byte) 0);
                boolean isSelfB = flecs_h.ecs_field_is_self(iterSeg, (byte) 1);

                for (int i = 0; i < count; ++i) {
                    long entityId = entities.getAtIndex(ValueLayout.JAVA_LONG, i);
                    A componentInstanceA = (fieldA.address() == 0) ? null : componentA.read(fieldA, (isSelfA ? i : 0) * sizeA);
                    B componentInstanceB = (fieldB.address() == 0) ? null : componentB.read(fieldB, (isSelfB ? i : 0) * sizeB);
                    callback.accept(entityId, componentInstanceA, componentInstanceB);
                }
            }
        }
    }

    public <A, B> void each(Class<A> componentClassA,
                            Class<B> componentClassB, Component2WithIterCallback<A, B> callback) {
        this.checkDestroyed();

        try (Arena tmpArena = Arena.ofConfined()) {
            MemorySegment iterSeg = flecs_h.ecs_query_iter(tmpArena, this.world.worldSeg(), this.querySeg);

            if (iterSeg.address() == 0L) {
                throw new IllegalStateException("ecs_query_iter returned a null iterator");
            }

            Component<A> componentA = this.world.componentRegistry().getComponent(componentClassA);
            Component<B> componentB = this.world.componentRegistry().getComponent(componentClassB);

            long sizeA = componentA.size();
            long sizeB = componentB.size();

            Iter iter = new Iter(iterSeg, this.world);

            while (flecs_h.ecs_iter_next(iterSeg)) {
                iter.setIterSeg(iterSeg);
                MemorySegment fieldA = flecs_h.ecs_field_w_size(iterSeg, sizeA, (byte) 0);
                MemorySegment fieldB = flecs_h.ecs_field_w_size(iterSeg, sizeB, (byte) 1);

                int count = ecs_iter_t.count(iterSeg);

                boolean isSelfA = flecs_h.ecs_field_is_self(iterSeg, (byte) 0);
                boolean isSelfB = flecs_h.ecs_field_is_self(iterSeg, (byte) 1);

                for (int i = 0; i < count; ++i) {
                    A componentInstanceA = (fieldA.address() == 0) ? null : componentA.read(fieldA, (isSelfA ? i : 0) * sizeA);
                    B componentInstanceB = (fieldB.address() == 0) ? null : componentB.read(fieldB, (isSelfB ? i : 0) * sizeB);
                    callback.accept(iter, i, componentInstanceA, componentInstanceB);
                }
            }
        }
    }

    public <A, B>
    long find(Class<A> componentClassA, Class<B> componentClassB, Component2Predicate<A, B> predicate) {
        this.checkDestroyed();

        try (Arena tmpArena = Arena.ofConfined()) {
            MemorySegment iterSeg = flecs_h.ecs_query_iter(tmpArena, this.world.worldSeg(), this.querySeg);
            if (iterSeg.address() == 0L) {
                throw new IllegalStateException("ecs_query_iter returned a null iterator");
            }

            Component<A> componentA = this.world.componentRegistry().getComponent(componentClassA);
            Component<B> componentB = this.world.componentRegistry().getComponent(componentClassB);
            long sizeA = componentA.size();
            long sizeB = componentB.size();

            while (flecs_h.ecs_iter_next(iterSeg)) {
                MemorySegment entities = ecs_iter_t.entities(iterSeg);
                MemorySegment fieldA = flecs_h.ecs_field_w_size(iterSeg, sizeA, (byte) 0);
                MemorySegment fieldB = flecs_h.ecs_field_w_size(iterSeg, sizeB, (byte) 1);
                int count = ecs_iter_t.count(iterSeg);

                boolean isSelfA = flecs_h.ecs_field_is_self(iterSeg, (byte) 0);
                boolean isSelfB = flecs_h.ecs_field_is_self(iterSeg, (byte) 1);

                for (int i = 0; i < count; i++) {
                    A componentInstanceA = (fieldA.address() == 0) ? null : componentA.read(fieldA, (isSelfA ? i : 0) * sizeA);
                    B componentInstanceB = (fieldB.address() == 0) ? null : componentB.read(fieldB, (isSelfB ? i : 0) * sizeB);

                    // Both values are read before the test, so the predicate sees a matching pair
                    // from the same row.
                    if (predicate.test(componentInstanceA, componentInstanceB)) {
                        flecs_h.ecs_iter_fini(iterSeg);
                        return entities.getAtIndex(ValueLayout.JAVA_LONG, i);
                    }
                }
            }
        }

        return 0L;
    }

    /**
     * Two views, each re-pointed independently per row. Both are the same objects on every call,
     * so neither may be kept past the callback.
     */
    public <A, B,
            VA extends ComponentView,
            VB extends ComponentView> void eachView(Class<A> componentClassA,
                                                    Class<B> componentClassB, ComponentView2Callback<VA, VB> callback) {
        this.checkDestroyed();

        try (Arena tmpArena = Arena.ofConfined()) {
            MemorySegment iterSeg = flecs_h.ecs_query_iter(tmpArena, this.world.worldSeg(), this.querySeg);

            if (iterSeg.address() == 0L) {
                throw new IllegalStateException("ecs_query_iter returned a null iterator");
            }

            // Only the sizes are needed here. The views do the actual reads.
            Component<?> componentA = this.world.componentRegistry().getComponent(componentClassA);
            Component<?> componentB = this.world.componentRegistry().getComponent(componentClassB);

            long sizeA = componentA.size();
            long sizeB = componentB.size();

            this.world.viewCache().enterIteration();
            try {
                @SuppressWarnings("unchecked")
                VA componentViewA = (VA) this.world.viewCache().acquireComponentMutView(componentClassA);
                @SuppressWarnings("unchecked")
                VB componentViewB = (VB) this.world.viewCache().acquireComponentMutView(componentClassB);

                while (flecs_h.ecs_iter_next(iterSeg)) {
                    long baseA = flecs_h.ecs_field_w_size(iterSeg, sizeA, (byte) 0).address();
                    long baseB = flecs_h.ecs_field_w_size(iterSeg, sizeB, (byte) 1).address();

                    int count = ecs_iter_t.count(iterSeg);
                    if (count == 0 && ecs_iter_t.table(iterSeg).address() == 0L) {
                        count = 1;
                    }

                    boolean isSelfA = flecs_h.ecs_field_is_self(iterSeg, (byte) 0);
                    boolean isSelfB = flecs_h.ecs_field_is_self(iterSeg, (byte) 1);

                    long stepA = isSelfA ? sizeA : 0L;
                    long cursorA = baseA;
                    if (!isSelfA) componentViewA.setBaseAddress(baseA);

                    long stepB = isSelfB ? sizeB : 0L;
                    long cursorB = baseB;
                    if (!isSelfB) componentViewB.setBaseAddress(baseB);

                    for (int i = 0; i < count; ++i) {
                        // Owned fields move to this row's address. Shared ones keep the base set
                        // before the loop, because their step is 0.
                        if (isSelfA) componentViewA.setBaseAddress(cursorA);
                        if (isSelfB) componentViewB.setBaseAddress(cursorB);

                        callback.accept(componentViewA, componentViewB);

                        // Both cursors advance after the callback. A shared field's step of 0
                        // keeps it on its single value.
                        cursorA += stepA;
                        cursorB += stepB;
                    }
                }
            } finally {
                this.world.viewCache().exitIteration();
            }
        }
    }

}
