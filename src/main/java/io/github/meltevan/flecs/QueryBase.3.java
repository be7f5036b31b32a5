package io.github.meltevan.flecs;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;

/**
 * Base class for queries with callback-based iteration over their matched entities.
 * <p>
 * The view-based methods acquire one view per query operand through the world's view cache,
 * bind them to the current table's field addresses, and invoke the callback.
 */
public abstract class QueryBase {

    protected final World world;
    protected final MemorySegment querySeg;

    /**
     * Runs the callback once per matched row, passing the entity id and three mutable views. The
     * same three view objects are reused for every row, so the callback must not keep them past
     * its own return.
     */
    @SuppressWarnings("unchecked")
    public <A, B, C, VA extends ComponentView, VB extends ComponentView, VC extends ComponentView> void eachView(
        Class<A> componentClassA, Class<B> componentClassB, Class<C> componentClassC,
        ComponentView3WithEntityCallback<VA, VB, VC> callback) {

        checkDestroyed();
        // The iterator lives in this confined arena and is freed when the method returns, so
        // nothing derived from it may escape the method or be used from another thread.
        try (Arena tmpArena = Arena.ofConfined()) {
            MemorySegment iterSeg = flecs_h.ecs_query_iter(tmpArena, world.worldSeg(), querySeg);
            // A zero address means no iterator was produced. Nothing below could read fields from
            // it, so this fails at once.
            if (iterSeg.address() == 0L) {
                throw new IllegalStateException("ecs_query_iter returned a null iterator");
            }

            Component<?> ca = world.componentRegistry().getComponent(componentClassA);
            Component<?> cb = world.componentRegistry().getComponent(componentClassB);
            Component<?> cc = world.componentRegistry().getComponent(componentClassC);

            // Each size comes from the class given for that position, and the class order must
            // match the query's term order. Field 0 is read with sizeA, field 1 with sizeB, and so
            // on, so swapped classes would step through a column with the wrong size.
            long sizeA = ca.size();
            long sizeB = cb.size();
            long sizeC = cc.size();

            // Views are acquired only inside this iteration scope. The finally block below closes
            // the scope even when the callback throws.
            world.viewCache().enterIteration();
            try {
                VA viewA = (VA) world.viewCache().acquireComponentMutView(componentClassA);
                VB viewB = (VB) world.viewCache().acquireComponentMutView(componentClassB);
                VC viewC = (VC) world.viewCache().acquireComponentMutView(componentClassC);

                while (flecs_h.ecs_iter_next(iterSeg)) {
                    MemorySegment entities = ecs_iter_t.entities(iterSeg);
                    // The generated binding takes the field index as a byte, and 0, 1 and 2 are
                    // the query's first three terms.
                    long baseA = flecs_h.ecs_field_w_size(iterSeg, sizeA, (byte) 0).address();
                    long baseB = flecs_h.ecs_field_w_size(iterSeg, sizeB, (byte) 1).address();
                    long baseC = flecs_h.ecs_field_w_size(iterSeg, sizeC, (byte) 2).address();
                    int count = ecs_iter_t.count(iterSeg);
                    // A field that is not self comes from an entity other than the row being
                    // visited. Its column holds one shared value rather than one value per row.
                    boolean sA = flecs_h.ecs_field_is_self(iterSeg, (byte) 0);
                    boolean sB = flecs_h.ecs_field_is_self(iterSeg, (byte) 1);
                    boolean sC = flecs_h.ecs_field_is_self(iterSeg, (byte) 2);
                    // A stride of 0 keeps a shared field on the same address for every row. For
                    // example, with sizeA = 12 a self field visits base, base + 12, base + 24,
                    // while a shared field stays at base.
                    long strideA = sA ? sizeA : 0;
                    long strideB = sB ? sizeB : 0;
                    long strideC = sC ? sizeC : 0;
                    long a = baseA, b = baseB, c = baseC;
                    // Shared fields are bound once per table here. Only self fields are rebound
                    // inside the row loop.
                    if (!sA) {
                        viewA.setBaseAddress(baseA);
                    }
                    if (!sB) {
                        viewB.setBaseAddress(baseB);
                    }
                    if (!sC) {
                        viewC.setBaseAddress(baseC);
                    }
                    for (int r = 0; r < count; r++) {
                        long entityId = entities.getAtIndex(ValueLayout.JAVA_LONG, r);
                        // Self views are moved to the current row before each call. Without this,
                        // every row would see the first row's data.
                        if (sA) {
                            viewA.setBaseAddress(a);
                        }
                        if (sB) {
                            viewB.setBaseAddress(b);
                        }
                        if (sC) {
                            viewC.setBaseAddress(c);
                        }
                        callback.accept(entityId, viewA, viewB, viewC);
                        a += strideA;
                        b += strideB;
                        c += strideC;
                    }
                }
            } finally {
                // This must stay paired with enterIteration above, or the view cache would stay in
                // iteration state after an exception.
                world.viewCache().exitIteration();
            }
        }
    }

    /**
     * Same traversal as the entity variant, but it passes an Iter wrapper and the row index within
     * the current table batch instead of an entity id.
     */
    @SuppressWarnings("unchecked")
    public <A, B, C, VA extends ComponentView, VB extends ComponentView, VC extends ComponentView> void eachView(
        Class<A> componentClassA, Class<B> componentClassB, Class<C> componentClassC,
        ComponentView3WithIterCallback<VA, VB, VC> callback) {

        checkDestroyed();
        try (Arena tmpArena = Arena.ofConfined()) {
            MemorySegment iterSeg = flecs_h.ecs_query_iter(tmpArena, world.worldSeg(), querySeg);
            if (iterSeg.address() == 0L) {
                throw new IllegalStateException("ecs_query_iter returned a null iterator");
            }

            Component<?> ca = world.componentRegistry().getComponent(componentClassA);
            Component<?> cb = world.componentRegistry().getComponent(componentClassB);
            Component<?> cc = world.componentRegistry().getComponent(componentClassC);

            long sizeA = ca.size();
            long sizeB = cb.size();
            long sizeC = cc.size();

            world.viewCache().enterIteration();
            try {
                VA viewA = (VA) world.viewCache().acquireComponentMutView(componentClassA);
                VB viewB = (VB) world.viewCache().acquireComponentMutView(componentClassB);
                VC viewC = (VC) world.viewCache().acquireComponentMutView(componentClassC);
                // A single Iter is created for the whole run and repointed after each successful
                // ecs_iter_next. It is valid only during the callback.
                Iter iter = new Iter(iterSeg, world);

                while (flecs_h.ecs_iter_next(iterSeg)) {
                    iter.setIterSeg(iterSeg);
                    long baseA = flecs_h.ecs_field_w_size(iterSeg, sizeA, (byte) 0).address();
                    long baseB = flecs_h.ecs_field_w_size(iterSeg, sizeB, (byte) 1).address();
                    long baseC = flecs_h.ecs_field_w_size(iterSeg, sizeC, (byte) 2).address();
                    int count = ecs_iter_t.count(iterSeg);
                    boolean sA = flecs_h.ecs_field_is_self(iterSeg, (byte) 0);
                    boolean sB = flecs_h.ecs_field_is_self(iterSeg, (byte) 1);
                    boolean sC = flecs_h.ecs_field_is_self(iterSeg, (byte) 2);
                    long strideA = sA ? sizeA : 0;
                    long strideB = sB ? sizeB : 0;
                    long strideC = sC ? sizeC : 0;
                    long a = baseA, b = baseB, c = baseC;
                    if (!sA) {
                        viewA.setBaseAddress(baseA);
                    }
                    if (!sB) {
                        viewB.setBaseAddress(baseB);
                    }
                    if (!sC) {
                        viewC.setBaseAddress(baseC);
                    }
                    for (int r = 0; r < count; r++) {
                        if (sA) {
                            viewA.setBaseAddress(a);
                        }
                        if (sB) {
                            viewB.setBaseAddress(b);
                        }
                        if (sC) {
                            viewC.setBaseAddress(c);
                        }
                        callback.accept(iter, r, viewA, viewB, viewC);
                        a += strideA;
                        b += strideB;
                        c += strideC;
                    }
                }
            } finally {
                world.viewCache().exitIteration();
            }
        }
    }

    /**
     * Returns the id of the first row whose views satisfy the predicate, or 0 when no row matches.
     * Rows are visited in the order the query yields its tables.
     */
    @SuppressWarnings("unchecked")
    public <A, B, C, VA extends ComponentView, VB extends ComponentView, VC extends ComponentView> long findView(
        Class<A> componentClassA, Class<B> componentClassB, Class<C> componentClassC,
        ComponentView3Predicate<VA, VB, VC> predicate) {

        checkDestroyed();
        try (Arena tmpArena = Arena.ofConfined()) {
            MemorySegment iterSeg = flecs_h.ecs_query_iter(tmpArena, world.worldSeg(), querySeg);
            if (iterSeg.address() == 0L) {
                throw new IllegalStateException("ecs_query_iter returned a null iterator");
            }

            Component<?> ca = world.componentRegistry().getComponent(componentClassA);
            Component<?> cb = world.componentRegistry().getComponent(componentClassB);
            Component<?> cc = world.componentRegistry().getComponent(componentClassC);

            long sizeA = ca.size();
            long sizeB = cb.size();
            long sizeC = cc.size();

            world.viewCache().enterIteration();
            try {
                VA viewA = (VA) world.viewCache().acquireComponentMutView(componentClassA);
                VB viewB = (VB) world.viewCache().acquireComponentMutView(componentClassB);
                VC viewC = (VC) world.viewCache().acquireComponentMutView(componentClassC);

                while (flecs_h.ecs_iter_next(iterSeg)) {
                    MemorySegment entities = ecs_iter_t.entities(iterSeg);
                    long baseA = flecs_h.ecs_field_w_size(iterSeg, sizeA, (byte) 0).address();
                    long baseB = flecs_h.ecs_field_w_size(iterSeg, sizeB, (byte) 1).address();
                    long baseC = flecs_h.ecs_field_w_size(iterSeg, sizeC, (byte) 2).address();
                    int count = ecs_iter_t.count(iterSeg);
                    boolean sA = flecs_h.ecs_field_is_self(iterSeg, (byte) 0);
                    boolean sB = flecs_h.ecs_field_is_self(iterSeg, (byte) 1);
                    boolean sC = flecs_h.ecs_field_is_self(iterSeg, (byte) 2);
                    long strideA = sA ? sizeA : 0;
                    long strideB = sB ? sizeB : 0;
                    long strideC = sC ? sizeC : 0;
                    long a = baseA, b = baseB, c = baseC;
                    if (!sA) {
                        viewA.setBaseAddress(baseA);
                    }
                    if (!sB) {
                        viewB.setBaseAddress(baseB);
                    }
                    if (!sC) {
                        viewC.setBaseAddress(baseC);
                    }
                    for (int r = 0; r < count; r++) {
                        if (sA) {
                            viewA.setBaseAddress(a);
                        }
                        if (sB) {
                            viewB.setBaseAddress(b);
                        }
                        if (sC) {
                            viewC.setBaseAddress(c);
                        }
                        if (predicate.test(viewA, viewB, viewC)) {
                            // Stopping early leaves the iterator unfinished, so it is finalized
                            // before returning. When ecs_iter_next returns false, flecs cleans up
                            // the iterator itself.
                            flecs_h.ecs_iter_fini(iterSeg);
                            return entities.getAtIndex(ValueLayout.JAVA_LONG, r);
                        }
                        a += strideA;
                        b += strideB;
                        c += strideC;
                    }
                }
            } finally {
                world.viewCache().exitIteration();
            }
        }
        // Reached only after every table was visited without a match.
        return 0L;
    }

    /**
     * Runs the callback once per matched row with the four component values read from native
     * memory. Each value is read fresh for every row.
     */
    public <A, B, C, D> void each(Class<A> componentClassA, Class<B> componentClassB, Class<C> componentClassC,
        Class<D> componentClassD, Component4Callback<A, B, C, D> callback) {
        checkDestroyed();
        try (Arena tempArena = Arena.ofConfined()) {
            MemorySegment iterSeg = flecs_h.ecs_query_iter(tempArena, world.worldSeg(), querySeg);

            if (iterSeg.address() == 0L) {
                throw new IllegalStateException("ecs_query_iter returned a null iterator");
            }

            // Préparation unique des composants
            Component<A> c0 = world.componentRegistry().getComponent(componentClassA);
            // Sizes and readers are looked up once before iterating, because they do not change
            // between tables.
            Component<B> c1 = world.componentRegistry().getComponent(componentClassB);
            Component<C> c2 = world.componentRegistry().getComponent(componentClassC);
            Component<D> c3 = world.componentRegistry().getComponent(componentClassD);

            long s0 = c0.size(), s1 = c1.size(), s2 = c2.size(), s3 = c3.size();

            while (flecs_h.ecs_iter_next(iterSeg)) {
                // Accès aux données (appels FFM)
                MemorySegment d0 = flecs_h.ecs_field_w_size(iterSeg, s0, (byte) 0);
                MemorySegment d1 = flecs_h.ecs_field_w_size(iterSeg, s1, (byte) 1);
                MemorySegment d2 = flecs_h.ecs_field_w_size(iterSeg, s2, (byte) 2);
                MemorySegment d3 = flecs_h.ecs_field_w_size(iterSeg, s3, (byte) 3);

                int count = ecs_iter_t.count(iterSeg);

                // Sans table, le résultat compte tout de même pour une ligne
                if (count == 0 && ecs_iter_t.table(iterSeg).address() == 0L) {
                    // With count forced to 1, the loop runs once with index 0, so every self field
                    // is read at offset 0.
                    count = 1;
                }

                // A field that is not self holds one value shared by all rows of this batch, so it
                // is always read at offset 0.
                boolean i0 = flecs_h.ecs_field_is_self(iterSeg, (byte) 0);
                boolean i1 = flecs_h.ecs_field_is_self(iterSeg, (byte) 1);
                boolean i2 = flecs_h.ecs_field_is_self(iterSeg, (byte) 2);
                boolean i3 = flecs_h.ecs_field_is_self(iterSeg, (byte) 3);

                // The offset is the row index times the component size when the field is self. For
                // example, s0 = 8 at row 3 gives 24. A field whose data address is 0 reaches the
                // callback as null instead of being read.
                for (int i = 0; i < count; i++) {
                    // On utilise directement les segments cachés
                    A v0 = d0.address() == 0L ? null : c0.read(d0, (i0 ? i : 0) * s0);
                    B v1 = d1.address() == 0L ? null : c1.read(d1, (i1 ? i : 0) * s1);
                    C v2 = d2.address() == 0L ? null : c2.read(d2, (i2 ? i : 0) * s2);
                    D v3 = d3.address() == 0L ? null : c3.read(d3, (i3 ? i : 0) * s3);

                    callback.accept(v0, v1, v2, v3);
                }
            }
        }
    }

    /**
     * Same as the plain four-component each, but it also passes each row's entity id, taken from
     * the table's entity array.
     */
    public <A, B, C, D> void each(Class<A> componentClassA, Class<B> componentClassB, Class<C> componentClassC,
        Class<D> componentClassD, Component4WithEntityCallback<A, B, C, D> callback) {
        checkDestroyed();
        try (Arena tempArena = Arena.ofConfined()) {
            MemorySegment iterSeg = flecs_h.ecs_query_iter(tempArena, world.worldSeg(), querySeg);

            if (iterSeg.address() == 0L) {
                throw new IllegalStateException("ecs_query_iter returned a null iterator");
            }

            // Préparation unique des composants
            Component<A> c0 = world.componentRegistry().getComponent(componentClassA);
            Component<B> c1 = world.componentRegistry().getComponent(componentClassB);
            Component<C> c2 = world.componentRegistry().getComponent(componentClassC);
            Component<D> c3 = world.componentRegistry().getComponent(componentClassD);

            long s0 = c0.size(), s1 = c1.size(), s2 = c2.size(), s3 = c3.size();

            while (flecs_h.ecs_iter_next(iterSeg)) {
                // Accès aux entités de la table
                MemorySegment entities = ecs_iter_t.entities(iterSeg);

                // Accès aux données (appels FFM)
                MemorySegment d0 = flecs_h.ecs_field_w_size(iterSeg, s0, (byte) 0);
                MemorySegment d1 = flecs_h.ecs_field_w_size(iterSeg, s1, (byte) 1);
                MemorySegment d2 = flecs_h.ecs_field_w_size(iterSeg, s2, (byte) 2);
                MemorySegment d3 = flecs_h.ecs_field_w_size(iterSeg, s3, (byte) 3);

                int count = ecs_iter_t.count(iterSeg);

                boolean i0 = flecs_h.ecs_field_is_self(iterSeg, (byte) 0);
                boolean i1 = flecs_h.ecs_field_is_self(iterSeg, (byte) 1);
                boolean i2 = flecs_h.ecs_field_is_self(iterSeg, (byte) 2);
                boolean i3 = flecs_h.ecs_field_is_self(iterSeg, (byte) 3);

                for (int i = 0; i < count; i++) {
                    // The entity array is indexed by the same row as the field data, so the id and
                    // the values belong to the same entity.
                    long entityId = entities.getAtIndex(ValueLayout.JAVA_LONG, i);

                    // On utilise directement les segments cachés
                    A v0 = d0.address() == 0L ? null : c0.read(d0, (i0 ? i : 0) * s0);
                    B v1 = d1.address() == 0L ? null : c1.read(d1, (i1 ? i : 0) * s1);
                    C v2 = d2.address() == 0L ? null : c2.read(d2, (i2 ? i : 0) * s2);
                    D v3 = d3.address() == 0L ? null : c3.read(d3, (i3 ? i : 0) * s3);

                    callback.accept(entityId, v0, v1, v2, v3);
                }
            }
        }
    }

    /**
     * Same as the plain four-component each, but it passes a reused Iter wrapper and the row index
     * instead of an entity id.
     */
    public <A, B, C, D> void each(Class<A> componentClassA, Class<B> componentClassB, Class<C> componentClassC,
        Class<D> componentClassD, Component4WithIterCallback<A, B, C, D> callback) {
        checkDestroyed();
        try (Arena tempArena = Arena.ofConfined()) {
            MemorySegment iterSeg = flecs_h.ecs_query_iter(tempArena, world.worldSeg(), querySeg);

            if (iterSeg.address() == 0L) {
                throw new IllegalStateException("ecs_query_iter returned a null iterator");
            }

            // Préparation unique des composants
            Component<A> c0 = world.componentRegistry().getComponent(componentClassA);
            Component<B> c1 = world.componentRegistry().getComponent(componentClassB);
            Component<C> c2 = world.componentRegistry().getComponent(componentClassC);
            Component<D> c3 = world.componentRegistry().getComponent(componentClassD);

            long s0 = c0.size(), s1 = c1.size(), s2 = c2.size(), s3 = c3.size();

            // Allocation unique de l'Iter
            Iter iter = new Iter(iterSeg, world);

            // The Iter created above is repointed at the start of each batch, so a callback sees
            // the current table through it.
            while (flecs_h.ecs_iter_next(iterSeg)) {
                // Mise à jour du wrapper Iter (évite une allocation par itération)
                iter.setIterSeg(iterSeg);

                // Accès aux données (appels FFM)
                MemorySegment d0 = flecs_h.ecs_field_w_size(iterSeg, s0, (byte) 0);
                MemorySegment d1 = flecs_h.ecs_field_w_size(iterSeg, s1, (byte) 1);
                MemorySegment d2 = flecs_h.ecs_field_w_size(iterSeg, s2, (byte) 2);
                MemorySegment d3 = flecs_h.ecs_field_w_size(iterSeg, s3, (byte) 3);

                int count = ecs_iter_t.count(iterSeg);

                boolean i0 = flecs_h.ecs_field_is_self(iterSeg, (byte) 0);
                boolean i1 = flecs_h.ecs_field_is_self(iterSeg, (byte) 1);
                boolean i2 = flecs_h.ecs_field_is_self(iterSeg, (byte) 2);
                boolean i3 = flecs_h.ecs_field_is_self(iterSeg, (byte) 3);

                for (int i = 0; i < count; i++) {
                    // On utilise directement les segments cachés
                    A v0 = d0.address() == 0L ? null : c0.read(d0, (i0 ? i : 0) * s0);
                    B v1 = d1.address() == 0L ? null : c1.read(d1, (i1 ? i : 0) * s1);
                    C v2 = d2.address() == 0L ? null : c2.read(d2, (i2 ? i : 0) * s2);
                    D v3 = d3.address() == 0L ? null : c3.read(d3, (i3 ? i : 0) * s3);

                    callback.accept(iter, i, v0, v1, v2, v3);
                }
            }
        }
    }

    /**
     * Returns the id of the first row whose four values satisfy the predicate, or 0 when none
     * does.
     */
    public <A, B, C, D> long find(Class<A> componentClassA, Class<B> componentClassB, Class<C> componentClassC,
        Class<D> componentClassD, Component4Predicate<A, B, C, D> predicate) {
        checkDestroyed();
        try (Arena tempArena = Arena.ofConfined()) {
            MemorySegment iterSeg = flecs_h.ecs_query_iter(tempArena, world.worldSeg(), querySeg);

            if (iterSeg.address() == 0L) {
                throw new IllegalStateException("ecs_query_iter returned a null iterator");
            }

            // Préparation unique des composants
            Component<A> c0 = world.componentRegistry().getComponent(componentClassA);
            Component<B> c1 = world.componentRegistry().getComponent(componentClassB);
            Component<C> c2 = world.componentRegistry().getComponent(componentClassC);
            Component<D> c3 = world.componentRegistry().getComponent(componentClassD);

            long s0 = c0.size(), s1 = c1.size(), s2 = c2.size(), s3 = c3.size();

            while (flecs_h.ecs_iter_next(iterSeg)) {
                // Accès aux entités de la table
                MemorySegment entities = ecs_iter_t.entities(iterSeg);

                // Accès aux données (appels FFM)
                MemorySegment d0 = flecs_h.ecs_field_w_size(iterSeg, s0, (byte) 0);
                MemorySegment d1 = flecs_h.ecs_field_w_size(iterSeg, s1, (byte) 1);
                MemorySegment d2 = flecs_h.ecs_field_w_size(iterSeg, s2, (byte) 2);
                MemorySegment d3 = flecs_h.ecs_field_w_size(iterSeg, s3, (byte) 3);

                int count = ecs_iter_t.count(iterSeg);

                boolean i0 = flecs_h.ecs_field_is_self(iterSeg, (byte) 0);
                boolean i1 = flecs_h.ecs_field_is_self(iterSeg, (byte) 1);
                boolean i2 = flecs_h.ecs_field_is_self(iterSeg, (byte) 2);
                boolean i3 = flecs_h.ecs_field_is_self(iterSeg, (byte) 3);

                for (int i = 0; i < count; i++) {
                    // On utilise directement les segments cachés
                    A v0 = d0.address() == 0L ? null : c0.read(d0, (i0 ? i : 0) * s0);
                    B v1 = d1.address() == 0L ? null : c1.read(d1, (i1 ? i : 0) * s1);
                    C v2 = d2.address() == 0L ? null : c2.read(d2, (i2 ? i : 0) * s2);
                    D v3 = d3.address() == 0L ? null : c3.read(d3, (i3 ? i : 0) * s3);

                    if (predicate.test(v0, v1, v2, v3)) {
                        // Finalizes the iterator before the early return, because it has not been
                        // run to exhaustion.
                        flecs_h.ecs_iter_fini(iterSeg);
                        return entities.getAtIndex(ValueLayout.JAVA_LONG, i);
                    }
                }
            }

            // 0 signals that no matching row was found.
            return 0;
        }
    }
}
