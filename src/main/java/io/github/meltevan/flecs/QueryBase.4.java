package io.github.meltevan.flecs;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;

/**
 * Runs typed iteration over a native Flecs query owned by world. Every method starts a fresh
 * iterator, so calls do not share progress.
 */
public abstract class QueryBase {

    protected final World world;
    protected final MemorySegment querySeg;

    /**
     * Calls the callback once per matched row with four reusable mutable views. Table-less results
     * still produce one row.
     */
    public <A, B, C, D, VA extends ComponentView, VB extends ComponentView, VC extends ComponentView, VD extends ComponentView> void eachView(
            Class<A> classA, Class<B> classB, Class<C> classC, Class<D> classD, ComponentView4Callback<VA, VB, VC, VD> callback) {
        checkDestroyed();
        // The iterator is allocated in this confined arena. It is freed when the try block exits
        // and can be used only from this thread.
        try (Arena tmp = Arena.ofConfined()) {
            MemorySegment it = flecs_h.ecs_query_iter(tmp, world.worldSeg(), querySeg);
            // Fails fast instead of stepping a null iterator.
            if (it.address() == 0) throw new IllegalStateException("ecs_query_iter returned a null iterator");

            Component<?> cA = world.componentRegistry().getComponent(classA);
            Component<?> cB = world.componentRegistry().getComponent(classB);
            Component<?> cC = world.componentRegistry().getComponent(classC);
            Component<?> cD = world.componentRegistry().getComponent(classD);

            long sizeA = cA.size(); long sizeB = cB.size(); long sizeC = cC.size(); long sizeD = cD.size();
            // Views are acquired only inside the enter/exit pair. The finally block below runs
            // exitIteration even when the callback throws or findView returns early.
            world.viewCache().enterIteration();
            try {
                VA viewA = (VA) world.viewCache().acquireComponentMutView(classA);
                VB viewB = (VB) world.viewCache().acquireComponentMutView(classB);
                VC viewC = (VC) world.viewCache().acquireComponentMutView(classC);
                VD viewD = (VD) world.viewCache().acquireComponentMutView(classD);

                while (flecs_h.ecs_iter_next(it)) {
                    // Field indices 0 to 3 follow the query's term order, so classA to classD must
                    // name the query's first four terms in that order. Each size must match its
                    // term's component size.
                    long baseA = flecs_h.ecs_field_w_size(it, sizeA, (byte) 0).address();
                    long baseB = flecs_h.ecs_field_w_size(it, sizeB, (byte) 1).address();
                    long baseC = flecs_h.ecs_field_w_size(it, sizeC, (byte) 2).address();
                    long baseD = flecs_h.ecs_field_w_size(it, sizeD, (byte) 3).address();

                    int count = ecs_iter_t.count(it);
                    // A result without a table (e.g. a singleton match) still yields one row
                    if (count == 0 && ecs_iter_t.table(it).address() == 0) {
                        count = 1;
                    }

                    boolean selfA = flecs_h.ecs_field_is_self(it, (byte) 0);
                    boolean selfB = flecs_h.ecs_field_is_self(it, (byte) 1);
                    boolean selfC = flecs_h.ecs_field_is_self(it, (byte) 2);
                    boolean selfD = flecs_h.ecs_field_is_self(it, (byte) 3);

                    // Self fields advance by the component size each row; a non-self field
                    // (matched on another entity) has stride 0, so every row sees the same value.
                    // With sizeA = 12 and count = 3, a self view visits base, base+12 and base+24,
                    // while a non-self view stays at base.
                    long dA = selfA ? sizeA : 0;
                    long cA2 = baseA;
                    // A non-self address does not change within a result, so its view is
                    // positioned once here rather than on every row.
                    if (!selfA) viewA.setBaseAddress(baseA);
                    long dB = selfB ? sizeB : 0;
                    long cB2 = baseB;
                    if (!selfB) viewB.setBaseAddress(baseB);
                    long dC = selfC ? sizeC : 0;
                    long cC2 = baseC;
                    if (!selfC) viewC.setBaseAddress(baseC);
                    long dD = selfD ? sizeD : 0;
                    long cD2 = baseD;
                    if (!selfD) viewD.setBaseAddress(baseD);

                    for (int i = 0; i < count; i++) {
                        // The same view objects are moved to each row before the callback. A view
                        // kept past the callback will point at whatever row or result comes later.
                        if (selfA) viewA.setBaseAddress(cA2);
                        if (selfB) viewB.setBaseAddress(cB2);
                        if (selfC) viewC.setBaseAddress(cC2);
                        if (selfD) viewD.setBaseAddress(cD2);
                        callback.accept(viewA, viewB, viewC, viewD);
                        cA2 += dA; cB2 += dB; cC2 += dC; cD2 += dD;
                    }
                }
            } finally {
                world.viewCache().exitIteration();
            }
        }
    }

    /**
     * Like the view overload without entity, but it also passes each row's entity id. Only results
     * that have rows are visited.
     */
    public <A, B, C, D, VA extends ComponentView, VB extends ComponentView, VC extends ComponentView, VD extends ComponentView> void eachView(
            Class<A> classA, Class<B> classB, Class<C> classC, Class<D> classD, ComponentView4WithEntityCallback<VA, VB, VC, VD> callback) {
        checkDestroyed();
        try (Arena tmp = Arena.ofConfined()) {
            MemorySegment it = flecs_h.ecs_query_iter(tmp, world.worldSeg(), querySeg);
            if (it.address() == 0) throw new IllegalStateException("ecs_query_iter returned a null iterator");

            Component<?> cA = world.componentRegistry().getComponent(classA);
            Component<?> cB = world.componentRegistry().getComponent(classB);
            Component<?> cC = world.componentRegistry().getComponent(classC);
            Component<?> cD = world.componentRegistry().getComponent(classD);

            long sizeA = cA.size(); long sizeB = cB.size(); long sizeC = cC.size(); long sizeD = cD.size();
            world.viewCache().enterIteration();
            try {
                VA viewA = (VA) world.viewCache().acquireComponentMutView(classA);
                VB viewB = (VB) world.viewCache().acquireComponentMutView(classB);
                VC viewC = (VC) world.viewCache().acquireComponentMutView(classC);
                VD viewD = (VD) world.viewCache().acquireComponentMutView(classD);

                while (flecs_h.ecs_iter_next(it)) {
                    MemorySegment entities = ecs_iter_t.entities(it);
                    long baseA = flecs_h.ecs_field_w_size(it, sizeA, (byte) 0).address();
                    long baseB = flecs_h.ecs_field_w_size(it, sizeB, (byte) 1).address();
                    long baseC = flecs_h.ecs_field_w_size(it, sizeC, (byte) 2).address();
                    long baseD = flecs_h.ecs_field_w_size(it, sizeD, (byte) 3).address();

                    // There is no table-less adjustment here, so a result with count 0 produces no
                    // callbacks. The entity array is indexed per row, so every row needs an
                    // entity.
                    int count = ecs_iter_t.count(it);

                    boolean selfA = flecs_h.ecs_field_is_self(it, (byte) 0);
                    boolean selfB = flecs_h.ecs_field_is_self(it, (byte) 1);
                    boolean selfC = flecs_h.ecs_field_is_self(it, (byte) 2);
                    boolean selfD = flecs_h.ecs_field_is_self(it, (byte) 3);

                    long dA = selfA ? sizeA : 0;
                    long cA2 = baseA;
                    if (!selfA) viewA.setBaseAddress(baseA);
                    long dB = selfB ? sizeB : 0;
                    long cB2 = baseB;
                    if (!selfB) viewB.setBaseAddress(baseB);
                    long dC = selfC ? sizeC : 0;
                    long cC2 = baseC;
                    if (!selfC) viewC.setBaseAddress(baseC);
                    long dD = selfD ? sizeD : 0;
                    long cD2 = baseD;
                    if (!selfD) viewD.setBaseAddress(baseD);

                    for (int i = 0; i < count; i++) {
                        long entity = entities.getAtIndex(ValueLayout.JAVA_LONG, i);
                        if (selfA) viewA.setBaseAddress(cA2);
                        if (selfB) viewB.setBaseAddress(cB2);
                        if (selfC) viewC.setBaseAddress(cC2);
                        if (selfD) viewD.setBaseAddress(cD2);
                        callback.accept(entity, viewA, viewB, viewC, viewD);
                        cA2 += dA; cB2 += dB; cC2 += dC; cD2 += dD;
                    }
                }
            } finally {
                world.viewCache().exitIteration();
            }
        }
    }

    /**
     * Like the other view overloads, but it passes the Iter and the row index instead of the
     * entity id.
     */
    public <A, B, C, D, VA extends ComponentView, VB extends ComponentView, VC extends ComponentView, VD extends ComponentView> void eachView(
            Class<A> classA, Class<B> classB, Class<C> classC, Class<D> classD, ComponentView4WithIterCallback<VA, VB, VC, VD> callback) {
        checkDestroyed();
        try (Arena tmp = Arena.ofConfined()) {
            MemorySegment it = flecs_h.ecs_query_iter(tmp, world.worldSeg(), querySeg);
            if (it.address() == 0) throw new IllegalStateException("ecs_query_iter returned a null iterator");

            Component<?> cA = world.componentRegistry().getComponent(classA);
            Component<?> cB = world.componentRegistry().getComponent(classB);
            Component<?> cC = world.componentRegistry().getComponent(classC);
            Component<?> cD = world.componentRegistry().getComponent(classD);

            long sizeA = cA.size(); long sizeB = cB.size(); long sizeC = cC.size(); long sizeD = cD.size();
            world.viewCache().enterIteration();
            try {
                VA viewA = (VA) world.viewCache().acquireComponentMutView(classA);
                VB viewB = (VB) world.viewCache().acquireComponentMutView(classB);
                VC viewC = (VC) world.viewCache().acquireComponentMutView(classC);
                VD viewD = (VD) world.viewCache().acquireComponentMutView(classD);

                // A single Iter is reused for the whole iteration and re-pointed at the native
                // iterator after each ecs_iter_next.
                Iter iter = new Iter(it, world);
                while (flecs_h.ecs_iter_next(it)) {
                    iter.setIterSeg(it);
                    long baseA = flecs_h.ecs_field_w_size(it, sizeA, (byte) 0).address();
                    long baseB = flecs_h.ecs_field_w_size(it, sizeB, (byte) 1).address();
                    long baseC = flecs_h.ecs_field_w_size(it, sizeC, (byte) 2).address();
                    long baseD = flecs_h.ecs_field_w_size(it, sizeD, (byte) 3).address();

                    // Results with count 0 produce no callbacks here. The callback gets the row
                    // index i, which matches the iterator's current result.
                    int count = ecs_iter_t.count(it);

                    boolean selfA = flecs_h.ecs_field_is_self(it, (byte) 0);
                    boolean selfB = flecs_h.ecs_field_is_self(it, (byte) 1);
                    boolean selfC = flecs_h.ecs_field_is_self(it, (byte) 2);
                    boolean selfD = flecs_h.ecs_field_is_self(it, (byte) 3);

                    long dA = selfA ? sizeA : 0;
                    long cA2 = baseA;
                    if (!selfA) viewA.setBaseAddress(baseA);
                    long dB = selfB ? sizeB : 0;
                    long cB2 = baseB;
                    if (!selfB) viewB.setBaseAddress(baseB);
                    long dC = selfC ? sizeC : 0;
                    long cC2 = baseC;
                    if (!selfC) viewC.setBaseAddress(baseC);
                    long dD = selfD ? sizeD : 0;
                    long cD2 = baseD;
                    if (!selfD) viewD.setBaseAddress(baseD);

                    for (int i = 0; i < count; i++) {
                        if (selfA) viewA.setBaseAddress(cA2);
                        if (selfB) viewB.setBaseAddress(cB2);
                        if (selfC) viewC.setBaseAddress(cC2);
                        if (selfD) viewD.setBaseAddress(cD2);
                        callback.accept(iter, i, viewA, viewB, viewC, viewD);
                        cA2 += dA; cB2 += dB; cC2 += dC; cD2 += dD;
                    }
                }
            } finally {
                world.viewCache().exitIteration();
            }
        }
    }

    /**
     * Searches the matched rows in iteration order and returns the first entity whose views
     * satisfy the predicate, or 0.
     */
    public <A, B, C, D, VA extends ComponentView, VB extends ComponentView, VC extends ComponentView, VD extends ComponentView> long findView(
            Class<A> classA, Class<B> classB, Class<C> classC, Class<D> classD, ComponentView4Predicate<VA, VB, VC, VD> predicate) {
        checkDestroyed();
        try (Arena tmp = Arena.ofConfined()) {
            MemorySegment it = flecs_h.ecs_query_iter(tmp, world.worldSeg(), querySeg);
            if (it.address() == 0) throw new IllegalStateException("ecs_query_iter returned a null iterator");

            Component<?> cA = world.componentRegistry().getComponent(classA);
            Component<?> cB = world.componentRegistry().getComponent(classB);
            Component<?> cC = world.componentRegistry().getComponent(classC);
            Component<?> cD = world.componentRegistry().getComponent(classD);

            long sizeA = cA.size(); long sizeB = cB.size(); long sizeC = cC.size(); long sizeD = cD.size();
            world.viewCache().enterIteration();
            try {
                VA viewA = (VA) world.viewCache().acquireComponentMutView(classA);
                VB viewB = (VB) world.viewCache().acquireComponentMutView(classB);
                VC viewC = (VC) world.viewCache().acquireComponentMutView(classC);
                VD viewD = (VD) world.viewCache().acquireComponentMutView(classD);

                while (flecs_h.ecs_iter_next(it)) {
                    MemorySegment entities = ecs_iter_t.entities(it);
                    long baseA = flecs_h.ecs_field_w_size(it, sizeA, (byte) 0).address();
                    long baseB = flecs_h.ecs_field_w_size(it, sizeB, (byte) 1).address();
                    long baseC = flecs_h.ecs_field_w_size(it, sizeC, (byte) 2).address();
                    long baseD = flecs_h.ecs_field_w_size(it, sizeD, (byte) 3).address();

                    // Results with count 0 are skipped, because the matched entity is read by row
                    // index.
                    int count = ecs_iter_t.count(it);

                    boolean selfA = flecs_h.ecs_field_is_self(it, (byte) 0);
                    boolean selfB = flecs_h.ecs_field_is_self(it, (byte) 1);
                    boolean selfC = flecs_h.ecs_field_is_self(it, (byte) 2);
                    boolean selfD = flecs_h.ecs_field_is_self(it, (byte) 3);

                    long dA = selfA ? sizeA : 0;
                    long cA2 = baseA;
                    if (!selfA) viewA.setBaseAddress(baseA);
                    long dB = selfB ? sizeB : 0;
                    long cB2 = baseB;
                    if (!selfB) viewB.setBaseAddress(baseB);
                    long dC = selfC ? sizeC : 0;
                    long cC2 = baseC;
                    if (!selfC) viewC.setBaseAddress(baseC);
                    long dD = selfD ? sizeD : 0;
                    long cD2 = baseD;
                    if (!selfD) viewD.setBaseAddress(baseD);

                    for (int i = 0; i < count; i++) {
                        if (selfA) viewA.setBaseAddress(cA2);
                        if (selfB) viewB.setBaseAddress(cB2);
                        if (selfC) viewC.setBaseAddress(cC2);
                        if (selfD) viewD.setBaseAddress(cD2);
                        if (predicate.test(viewA, viewB, viewC, viewD)) {
                            // The iterator is abandoned before it is exhausted, so it is finished
                            // here to release its state before returning.
                            flecs_h.ecs_iter_fini(it);
                            // Returns the id of the first row the predicate accepts. Later rows
                            // and results are never visited.
                            return entities.getAtIndex(ValueLayout.JAVA_LONG, i);
                        }
                        cA2 += dA; cB2 += dB; cC2 += dC; cD2 += dD;
                    }
                }
            } finally {
                world.viewCache().exitIteration();
            }
        }
        // Returned when no row in any result satisfies the predicate.
        return 0L;
    }

    /**
     * Reads five component values per row through each Component and passes them to the callback.
     * An absent field is passed as null.
     */
    public <A, B, C, D, E> void each(
            Class<A> classA, Class<B> classB, Class<C> classC,
            Class<D> classD, Class<E> classE, Component5Callback<A, B, C, D, E> callback) {
        checkDestroyed();
        try (Arena tmp = Arena.ofConfined()) {
            MemorySegment it = flecs_h.ecs_query_iter(tmp, world.worldSeg(), querySeg);
            if (it.address() == 0) throw new IllegalStateException("ecs_query_iter returned a null iterator");

            Component<A> cA = world.componentRegistry().getComponent(classA);
            Component<B> cB = world.componentRegistry().getComponent(classB);
            Component<C> cC = world.componentRegistry().getComponent(classC);
            Component<D> cD = world.componentRegistry().getComponent(classD);
            Component<E> cE = world.componentRegistry().getComponent(classE);

            long sizeA = cA.size();
            long sizeB = cB.size();
            long sizeC = cC.size();
            long sizeD = cD.size();
            long sizeE = cE.size();

            while (flecs_h.ecs_iter_next(it)) {
                // Fields 0 to 4 must correspond to classA to classE in the query's term order.
                MemorySegment fieldA = flecs_h.ecs_field_w_size(it, sizeA, (byte) 0);
                MemorySegment fieldB = flecs_h.ecs_field_w_size(it, sizeB, (byte) 1);
                MemorySegment fieldC = flecs_h.ecs_field_w_size(it, sizeC, (byte) 2);
                MemorySegment fieldD = flecs_h.ecs_field_w_size(it, sizeD, (byte) 3);
                MemorySegment fieldE = flecs_h.ecs_field_w_size(it, sizeE, (byte) 4);
                int count = ecs_iter_t.count(it);
                // A result without a table (e.g. a singleton match) still yields one row
                if (count == 0 && ecs_iter_t.table(it).address() == 0) {
                    count = 1;
                }
                boolean selfA = flecs_h.ecs_field_is_self(it, (byte) 0);
                boolean selfB = flecs_h.ecs_field_is_self(it, (byte) 1);
                boolean selfC = flecs_h.ecs_field_is_self(it, (byte) 2);
                boolean selfD = flecs_h.ecs_field_is_self(it, (byte) 3);
                boolean selfE = flecs_h.ecs_field_is_self(it, (byte) 4);

                for (int i = 0; i < count; i++) {
                    // A zero field address gives null instead of a read. The byte offset is i *
                    // size for self fields and 0 otherwise. For example, sizeA = 8 and i = 3 gives
                    // offset 24.
                    A valueA = fieldA.address() == 0 ? null : cA.read(fieldA, (selfA ? i : 0) * sizeA);
                    B valueB = fieldB.address() == 0 ? null : cB.read(fieldB, (selfB ? i : 0) * sizeB);
                    C valueC = fieldC.address() == 0 ? null : cC.read(fieldC, (selfC ? i : 0) * sizeC);
                    D valueD = fieldD.address() == 0 ? null : cD.read(fieldD, (selfD ? i : 0) * sizeD);
                    E valueE = fieldE.address() == 0 ? null : cE.read(fieldE, (selfE ? i : 0) * sizeE);
                    callback.accept(valueA, valueB, valueC, valueD, valueE);
                }
            }
        }
    }

}
