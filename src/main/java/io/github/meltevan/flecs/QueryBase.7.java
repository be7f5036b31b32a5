package io.github.meltevan.flecs;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;

/**
 * Base for compiled queries. It holds the owning world and the native query handle, and offers
 * six-component iteration that either reads values into objects or maps reusable views onto native
 * rows.
 */
public abstract class QueryBase {

    protected final World world;
    protected final MemorySegment querySeg;

    /**
     * Returns the first matching entity for which the predicate holds, or 0 if no row matches. The
     * six classes must follow the query's term order, because the class at position n is read
     * through field index n.
     */
    public <A, B, C, D, E, F> long find(
            Class<A> componentClassA, Class<B> componentClassB, Class<C> componentClassC,
            Class<D> componentClassD, Class<E> componentClassE, Class<F> componentClassF,
            Component6Predicate<A, B, C, D, E, F> predicate) {

        // Checked before any native call, so a destroyed query handle is never passed to
        // ecs_query_iter.
        checkDestroyed();

        // The iterator struct lives in this confined arena. It is freed when the block exits, so
        // it must not escape this method or be touched from another thread.
        try (Arena tmpArena = Arena.ofConfined()) {
            MemorySegment iterSeg = flecs_h.ecs_query_iter(tmpArena, world.worldSeg(), querySeg);
            if (iterSeg.address() == 0) {
                throw new IllegalStateException("ecs_query_iter returned a null iterator");
            }

            // Lookups and sizes are resolved once, before iteration, rather than once per table
            // batch.
            Component<A> ca = world.componentRegistry().getComponent(componentClassA);
            Component<B> cb = world.componentRegistry().getComponent(componentClassB);
            Component<C> cc = world.componentRegistry().getComponent(componentClassC);
            Component<D> cd = world.componentRegistry().getComponent(componentClassD);
            Component<E> ce = world.componentRegistry().getComponent(componentClassE);
            Component<F> cf = world.componentRegistry().getComponent(componentClassF);

            long sa = ca.size(), sb = cb.size(), sc = cc.size();
            long sd = cd.size(), se = ce.size(), sf = cf.size();

            while (flecs_h.ecs_iter_next(iterSeg)) {
                MemorySegment entities = ecs_iter_t.entities(iterSeg);
                // Field index equals term position. A zero address means the term has no data in
                // this batch, and that term is handed to the predicate as null.
                MemorySegment fa = flecs_h.ecs_field_w_size(iterSeg, sa, (byte) 0);
                MemorySegment fb = flecs_h.ecs_field_w_size(iterSeg, sb, (byte) 1);
                MemorySegment fc = flecs_h.ecs_field_w_size(iterSeg, sc, (byte) 2);
                MemorySegment fd = flecs_h.ecs_field_w_size(iterSeg, sd, (byte) 3);
                MemorySegment fe = flecs_h.ecs_field_w_size(iterSeg, se, (byte) 4);
                MemorySegment ff = flecs_h.ecs_field_w_size(iterSeg, sf, (byte) 5);
                int count = ecs_iter_t.count(iterSeg);

                // A non-self field has one value shared by every row in the batch, such as one
                // matched on another entity. It must be read at offset 0, not per row.
                boolean self0 = flecs_h.ecs_field_is_self(iterSeg, (byte) 0);
                boolean self1 = flecs_h.ecs_field_is_self(iterSeg, (byte) 1);
                boolean self2 = flecs_h.ecs_field_is_self(iterSeg, (byte) 2);
                boolean self3 = flecs_h.ecs_field_is_self(iterSeg, (byte) 3);
                boolean self4 = flecs_h.ecs_field_is_self(iterSeg, (byte) 4);
                boolean self5 = flecs_h.ecs_field_is_self(iterSeg, (byte) 5);

                for (int i = 0; i < count; i++) {
                    // For a self field, row i sits at i * size. For example, with a 12-byte
                    // component, row 3 is read at offset 36.
                    A a = (fa.address() == 0) ? null : ca.read(fa, self0 ? i * sa : 0);
                    B b = (fb.address() == 0) ? null : cb.read(fb, self1 ? i * sb : 0);
                    C c = (fc.address() == 0) ? null : cc.read(fc, self2 ? i * sc : 0);
                    D d = (fd.address() == 0) ? null : cd.read(fd, self3 ? i * sd : 0);
                    E e = (fe.address() == 0) ? null : ce.read(fe, self4 ? i * se : 0);
                    F f = (ff.address() == 0) ? null : cf.read(ff, self5 ? i * sf : 0);

                    if (predicate.test(a, b, c, d, e, f)) {
                        // Returning here abandons the iterator mid-way, so it is finished
                        // explicitly. Iterations that run to the end rely on ecs_iter_next
                        // returning false instead.
                        flecs_h.ecs_iter_fini(iterSeg);
                        return entities.getAtIndex(ValueLayout.JAVA_LONG, i);
                    }
                }
            }

            // 0 is the "not found" result, so callers cannot tell it apart from a match on entity
            // id 0.
            return 0L;
        }
    }

    /**
     * Calls the callback once per matched row with mutable views. The same six view objects are
     * re-pointed for every row, so a callback must not keep a view after it returns.
     */
    public <A, B, C, D, E, F,
            VA extends ComponentView, VB extends ComponentView, VC extends ComponentView,
            VD extends ComponentView, VE extends ComponentView, VF extends ComponentView>
    void eachView(Class<A> componentClassA, Class<B> componentClassB, Class<C> componentClassC,
                  Class<D> componentClassD, Class<E> componentClassE, Class<F> componentClassF,
                  ComponentView6Callback<VA, VB, VC, VD, VE, VF> callback) {
        checkDestroyed();

        try (Arena tmpArena = Arena.ofConfined()) {
            MemorySegment iterSeg = flecs_h.ecs_query_iter(tmpArena, world.worldSeg(), querySeg);
            if (iterSeg.address() == 0) {
                throw new IllegalStateException("ecs_query_iter returned a null iterator");
            }

            Component<?> ca = world.componentRegistry().getComponent(componentClassA);
            Component<?> cb = world.componentRegistry().getComponent(componentClassB);
            Component<?> cc = world.componentRegistry().getComponent(componentClassC);
            Component<?> cd = world.componentRegistry().getComponent(componentClassD);
            Component<?> ce = world.componentRegistry().getComponent(componentClassE);
            Component<?> cf = world.componentRegistry().getComponent(componentClassF);

            long sa = ca.size(), sb = cb.size(), sc = cc.size();
            long sd = cd.size(), se = ce.size(), sf = cf.size();

            // Paired with exitIteration in the finally block, so the cache's iteration state is
            // restored even when the callback throws.
            world.viewCache().enterIteration();
            try {
                // The cast is unchecked. If VA does not match the view the cache returns for
                // componentClassA, the ClassCastException surfaces inside the callback, not here.
                VA viewA = (VA) world.viewCache().acquireComponentMutView(componentClassA);
                VB viewB = (VB) world.viewCache().acquireComponentMutView(componentClassB);
                VC viewC = (VC) world.viewCache().acquireComponentMutView(componentClassC);
                VD viewD = (VD) world.viewCache().acquireComponentMutView(componentClassD);
                VE viewE = (VE) world.viewCache().acquireComponentMutView(componentClassE);
                VF viewF = (VF) world.viewCache().acquireComponentMutView(componentClassF);

                while (flecs_h.ecs_iter_next(iterSeg)) {
                    // These are raw native addresses for the current batch. They are valid only
                    // until the next ecs_iter_next call.
                    long baseA = flecs_h.ecs_field_w_size(iterSeg, sa, (byte) 0).address();
                    long baseB = flecs_h.ecs_field_w_size(iterSeg, sb, (byte) 1).address();
                    long baseC = flecs_h.ecs_field_w_size(iterSeg, sc, (byte) 2).address();
                    long baseD = flecs_h.ecs_field_w_size(iterSeg, sd, (byte) 3).address();
                    long baseE = flecs_h.ecs_field_w_size(iterSeg, se, (byte) 4).address();
                    long baseF = flecs_h.ecs_field_w_size(iterSeg, sf, (byte) 5).address();
                    int count = ecs_iter_t.count(iterSeg);

                    // Results without a table (e.g. singleton-only queries) still invoke the callback once
                    if (count == 0 && ecs_iter_t.table(iterSeg).address() == 0) count = 1;

                    boolean self0 = flecs_h.ecs_field_is_self(iterSeg, (byte) 0);
                    boolean self1 = flecs_h.ecs_field_is_self(iterSeg, (byte) 1);
                    boolean self2 = flecs_h.ecs_field_is_self(iterSeg, (byte) 2);
                    boolean self3 = flecs_h.ecs_field_is_self(iterSeg, (byte) 3);
                    boolean self4 = flecs_h.ecs_field_is_self(iterSeg, (byte) 4);
                    boolean self5 = flecs_h.ecs_field_is_self(iterSeg, (byte) 5);

                    // A shared field gets step 0 and is pointed once per batch. A self field is
                    // re-pointed for each row inside the loop below.
                    long stepA = self0 ? sa : 0;
                    long cursorA = baseA;
                    if (!self0) viewA.setBaseAddress(baseA);

                    long stepB = self1 ? sb : 0;
                    long cursorB = baseB;
                    if (!self1) viewB.setBaseAddress(baseB);

                    long stepC = self2 ? sc : 0;
                    long cursorC = baseC;
                    if (!self2) viewC.setBaseAddress(baseC);

                    long stepD = self3 ? sd : 0;
                    long cursorD = baseD;
                    if (!self3) viewD.setBaseAddress(baseD);

                    long stepE = self4 ? se : 0;
                    long cursorE = baseE;
                    if (!self4) viewE.setBaseAddress(baseE);

                    long stepF = self5 ? sf : 0;
                    long cursorF = baseF;
                    if (!self5) viewF.setBaseAddress(baseF);

                    // The cursor equals base + i * size. For example, base 0x1000 with an 8-byte
                    // component puts row 2 at 0x1010.
                    for (int i = 0; i < count; i++) {
                        if (self0) viewA.setBaseAddress(cursorA);
                        if (self1) viewB.setBaseAddress(cursorB);
                        if (self2) viewC.setBaseAddress(cursorC);
                        if (self3) viewD.setBaseAddress(cursorD);
                        if (self4) viewE.setBaseAddress(cursorE);
                        if (self5) viewF.setBaseAddress(cursorF);

                        // The views point at row i only for the duration of this call. They are
                        // moved before the next row.
                        callback.accept(viewA, viewB, viewC, viewD, viewE, viewF);

                        cursorA += stepA;
                        cursorB += stepB;
                        cursorC += stepC;
                        cursorD += stepD;
                        cursorE += stepE;
                        cursorF += stepF;
                    }
                }
            } finally {
                world.viewCache().exitIteration();
            }
        }
    }

    /**
     * Same as the view iteration above, but also passes each row's entity id. Unlike that variant,
     * a batch with count 0 makes no callback here.
     */
    public <A, B, C, D, E, F,
            VA extends ComponentView, VB extends ComponentView, VC extends ComponentView,
            VD extends ComponentView, VE extends ComponentView, VF extends ComponentView>
    void eachView(Class<A> componentClassA, Class<B> componentClassB, Class<C> componentClassC,
                  Class<D> componentClassD, Class<E> componentClassE, Class<F> componentClassF,
                  ComponentView6WithEntityCallback<VA, VB, VC, VD, VE, VF> callback) {
        checkDestroyed();

        try (Arena tmpArena = Arena.ofConfined()) {
            MemorySegment iterSeg = flecs_h.ecs_query_iter(tmpArena, world.worldSeg(), querySeg);
            if (iterSeg.address() == 0) {
                throw new IllegalStateException("ecs_query_iter returned a null iterator");
            }

            Component<?> ca = world.componentRegistry().getComponent(componentClassA);
            Component<?> cb = world.componentRegistry().getComponent(componentClassB);
            Component<?> cc = world.componentRegistry().getComponent(componentClassC);
            Component<?> cd = world.componentRegistry().getComponent(componentClassD);
            Component<?> ce = world.componentRegistry().getComponent(componentClassE);
            Component<?> cf = world.componentRegistry().getComponent(componentClassF);

            long sa = ca.size(), sb = cb.size(), sc = cc.size();
            long sd = cd.size(), se = ce.size(), sf = cf.size();

            world.viewCache().enterIteration();
            try {
                VA viewA = (VA) world.viewCache().acquireComponentMutView(componentClassA);
                VB viewB = (VB) world.viewCache().acquireComponentMutView(componentClassB);
                VC viewC = (VC) world.viewCache().acquireComponentMutView(componentClassC);
                VD viewD = (VD) world.viewCache().acquireComponentMutView(componentClassD);
                VE viewE = (VE) world.viewCache().acquireComponentMutView(componentClassE);
                VF viewF = (VF) world.viewCache().acquireComponentMutView(componentClassF);

                while (flecs_h.ecs_iter_next(iterSeg)) {
                    // This is the entity id array for the current batch, indexed by the same row
                    // number as the field cursors.
                    MemorySegment entities = ecs_iter_t.entities(iterSeg);
                    long baseA = flecs_h.ecs_field_w_size(iterSeg, sa, (byte) 0).address();
                    long baseB = flecs_h.ecs_field_w_size(iterSeg, sb, (byte) 1).address();
                    long baseC = flecs_h.ecs_field_w_size(iterSeg, sc, (byte) 2).address();
                    long baseD = flecs_h.ecs_field_w_size(iterSeg, sd, (byte) 3).address();
                    long baseE = flecs_h.ecs_field_w_size(iterSeg, se, (byte) 4).address();
                    long baseF = flecs_h.ecs_field_w_size(iterSeg, sf, (byte) 5).address();
                    int count = ecs_iter_t.count(iterSeg);

                    boolean self0 = flecs_h.ecs_field_is_self(iterSeg, (byte) 0);
                    boolean self1 = flecs_h.ecs_field_is_self(iterSeg, (byte) 1);
                    boolean self2 = flecs_h.ecs_field_is_self(iterSeg, (byte) 2);
                    boolean self3 = flecs_h.ecs_field_is_self(iterSeg, (byte) 3);
                    boolean self4 = flecs_h.ecs_field_is_self(iterSeg, (byte) 4);
                    boolean self5 = flecs_h.ecs_field_is_self(iterSeg, (byte) 5);

                    long stepA = self0 ? sa : 0;
                    long cursorA = baseA;
                    if (!self0) viewA.setBaseAddress(baseA);

                    long stepB = self1 ? sb : 0;
                    long cursorB = baseB;
                    if (!self1) viewB.setBaseAddress(baseB);

                    long stepC = self2 ? sc : 0;
                    long cursorC = baseC;
                    if (!self2) viewC.setBaseAddress(baseC);

                    long stepD = self3 ? sd : 0;
                    long cursorD = baseD;
                    if (!self3) viewD.setBaseAddress(baseD);

                    long stepE = self4 ? se : 0;
                    long cursorE = baseE;
                    if (!self4) viewE.setBaseAddress(baseE);

                    long stepF = self5 ? sf : 0;
                    long cursorF = baseF;
                    if (!self5) viewF.setBaseAddress(baseF);

                    for (int i = 0; i < count; i++) {
                        // This is read from the same index i that the cursors are at, so the id
                        // and the views describe the same row.
                        long entityId = entities.getAtIndex(ValueLayout.JAVA_LONG, i);

                        if (self0) viewA.setBaseAddress(cursorA);
                        if (self1) viewB.setBaseAddress(cursorB);
                        if (self2) viewC.setBaseAddress(cursorC);
                        if (self3) viewD.setBaseAddress(cursorD);
                        if (self4) viewE.setBaseAddress(cursorE);
                        if (self5) viewF.setBaseAddress(cursorF);

                        callback.accept(entityId, viewA, viewB, viewC, viewD, viewE, viewF);

                        cursorA += stepA;
                        cursorB += stepB;
                        cursorC += stepC;
                        cursorD += stepD;
                        cursorE += stepE;
                        cursorF += stepF;
                    }
                }
            } finally {
                world.viewCache().exitIteration();
            }
        }
    }

    /**
     * Same as the view iteration, but also passes an Iter wrapper and the row index, so the
     * callback can reach batch-level data.
     */
    public <A, B, C, D, E, F,
            VA extends ComponentView, VB extends ComponentView, VC extends ComponentView,
            VD extends ComponentView, VE extends ComponentView, VF extends ComponentView>
    void eachView(Class<A> componentClassA, Class<B> componentClassB, Class<C> componentClassC,
                  Class<D> componentClassD, Class<E> componentClassE, Class<F> componentClassF,
                  ComponentView6WithIterCallback<VA, VB, VC, VD, VE, VF> callback) {
        checkDestroyed();

        try (Arena tmpArena = Arena.ofConfined()) {
            MemorySegment iterSeg = flecs_h.ecs_query_iter(tmpArena, world.worldSeg(), querySeg);
            if (iterSeg.address() == 0) throw new IllegalStateException("ecs_query_iter returned a null iterator");

            Component<?> ca = world.componentRegistry().getComponent(componentClassA);
            Component<?> cb = world.componentRegistry().getComponent(componentClassB);
            Component<?> cc = world.componentRegistry().getComponent(componentClassC);
            Component<?> cd = world.componentRegistry().getComponent(componentClassD);
            Component<?> ce = world.componentRegistry().getComponent(componentClassE);
            Component<?> cf = world.componentRegistry().getComponent(componentClassF);

            long sa = ca.size(), sb = cb.size(), sc = cc.size(), sd = cd.size(), se = ce.size(), sf = cf.size();

            world.viewCache().enterIteration();
            try {
                VA viewA = (VA) world.viewCache().acquireComponentMutView(componentClassA);
                VB viewB = (VB) world.viewCache().acquireComponentMutView(componentClassB);
                VC viewC = (VC) world.viewCache().acquireComponentMutView(componentClassC);
                VD viewD = (VD) world.viewCache().acquireComponentMutView(componentClassD);
                VE viewE = (VE) world.viewCache().acquireComponentMutView(componentClassE);
                VF viewF = (VF) world.viewCache().acquireComponentMutView(componentClassF);
                // A single Iter is created per call and re-pointed at each batch. Callbacks must
                // not hold it beyond the call that received it.
                Iter iter = new Iter(iterSeg, world);

                while (flecs_h.ecs_iter_next(iterSeg)) {
                    // Refreshed after every successful ecs_iter_next, so Iter reads the batch
                    // whose fields are computed below.
                    iter.setIterSeg(iterSeg);

                    long baseA = flecs_h.ecs_field_w_size(iterSeg, sa, (byte) 0).address();
                    long baseB = flecs_h.ecs_field_w_size(iterSeg, sb, (byte) 1).address();
                    long baseC = flecs_h.ecs_field_w_size(iterSeg, sc, (byte) 2).address();
                    long baseD = flecs_h.ecs_field_w_size(iterSeg, sd, (byte) 3).address();
                    long baseE = flecs_h.ecs_field_w_size(iterSeg, se, (byte) 4).address();
                    long baseF = flecs_h.ecs_field_w_size(iterSeg, sf, (byte) 5).address();
                    int count = ecs_iter_t.count(iterSeg);

                    boolean self0 = flecs_h.ecs_field_is_self(iterSeg, (byte) 0);
                    boolean self1 = flecs_h.ecs_field_is_self(iterSeg, (byte) 1);
                    boolean self2 = flecs_h.ecs_field_is_self(iterSeg, (byte) 2);
                    boolean self3 = flecs_h.ecs_field_is_self(iterSeg, (byte) 3);
                    boolean self4 = flecs_h.ecs_field_is_self(iterSeg, (byte) 4);
                    boolean self5 = flecs_h.ecs_field_is_self(iterSeg, (byte) 5);

                    long stepA = self0 ? sa : 0, cursorA = baseA;
                    if (!self0) viewA.setBaseAddress(baseA);

                    long stepB = self1 ? sb : 0, cursorB = baseB;
                    if (!self1) viewB.setBaseAddress(baseB);

                    long stepC = self2 ? sc : 0, cursorC = baseC;
                    if (!self2) viewC.setBaseAddress(baseC);

                    long stepD = self3 ? sd : 0, cursorD = baseD;
                    if (!self3) viewD.setBaseAddress(baseD);

                    long stepE = self4 ? se : 0, cursorE = baseE;
                    if (!self4) viewE.setBaseAddress(baseE);

                    long stepF = self5 ? sf : 0, cursorF = baseF;
                    if (!self5) viewF.setBaseAddress(baseF);

                    for (int i = 0; i < count; i++) {
                        if (self0) viewA.setBaseAddress(cursorA);
                        if (self1) viewB.setBaseAddress(cursorB);
                        if (self2) viewC.setBaseAddress(cursorC);
                        if (self3) viewD.setBaseAddress(cursorD);
                        if (self4) viewE.setBaseAddress(cursorE);
                        if (self5) viewF.setBaseAddress(cursorF);

                        // i is the row within the current batch, not a running index across the
                        // whole query.
                        callback.accept(iter, i, viewA, viewB, viewC, viewD, viewE, viewF);
                        cursorA += stepA;
                        cursorB += stepB;
                        cursorC += stepC;
                        cursorD += stepD;
                        cursorE += stepE;
                        cursorF += stepF;
                    }
                }
            } finally {
                world.viewCache().exitIteration();
            }
        }
    }
}
