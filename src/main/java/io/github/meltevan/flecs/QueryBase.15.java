package io.github.meltevan.flecs;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;

/**
 * Base for queries that walk the matched tables through a Flecs iterator. Every walk first calls
 * checkDestroyed, and each iterator struct lives only as long as the confined arena of the call
 * that made it.
 */
public abstract class QueryBase {

    protected final World world;

    /**
     * Native query handle. It is passed to ecs_query_iter on every walk, so a fresh iterator is
     * built per call.
     */
    protected final MemorySegment querySeg;
    /**
     * Calls the callback once per matched entity. The nine views are reused for every entity and
     * re-pointed between calls, so a view holds the current row only during its own callback. The
     * classes must be given in the same order as the query terms, because term N is read from
     * field index N.
     */
    public <A, B, C, D, E, F, G, H, I, VA extends ComponentView, VB extends ComponentView,
            VC extends ComponentView, VD extends ComponentView, VE extends ComponentView,
            VF extends ComponentView, VG extends ComponentView, VH extends ComponentView,
            VI extends ComponentView>
    void eachView(Class<A> clsA, Class<B> clsB, Class<C> clsC, Class<D> clsD,
                  Class<E> clsE, Class<F> clsF, Class<G> clsG, Class<H> clsH,
                  Class<I> clsI, ComponentView9WithIterCallback<VA, VB, VC, VD, VE, VF, VG, VH, VI> callback) {
        checkDestroyed();
        // The iterator struct is allocated in this arena and freed when the try block exits, so it
        // must not outlive this method.
        try (Arena tmpArena = Arena.ofConfined()) {
            MemorySegment iterSeg = flecs_h.ecs_query_iter(tmpArena, world.worldSeg(), querySeg);
            if (iterSeg.address() == 0) throw new IllegalStateException("ecs_query_iter returned a null iterator");

            Component<?> compA = world.componentRegistry().getComponent(clsA);
            Component<?> compB = world.componentRegistry().getComponent(clsB);
            Component<?> compC = world.componentRegistry().getComponent(clsC);
            Component<?> compD = world.componentRegistry().getComponent(clsD);
            Component<?> compE = world.componentRegistry().getComponent(clsE);
            Component<?> compF = world.componentRegistry().getComponent(clsF);
            Component<?> compG = world.componentRegistry().getComponent(clsG);
            Component<?> compH = world.componentRegistry().getComponent(clsH);
            Component<?> compI = world.componentRegistry().getComponent(clsI);

            long sizeA = compA.size();
            long sizeB = compB.size();
            long sizeC = compC.size();
            long sizeD = compD.size();
            long sizeE = compE.size();
            long sizeF = compF.size();
            long sizeG = compG.size();
            long sizeH = compH.size();
            long sizeI = compI.size();

            // enterIteration and exitIteration are paired through the finally block, so the view
            // cache leaves iteration mode even when the callback throws.
            world.viewCache().enterIteration();
            try {
                // These casts to type variables are unchecked. A view of the wrong type fails only
                // where the caller uses it.
                VA va = (VA) world.viewCache().acquireComponentMutView(clsA);
                VB vb = (VB) world.viewCache().acquireComponentMutView(clsB);
                VC vc = (VC) world.viewCache().acquireComponentMutView(clsC);
                VD vd = (VD) world.viewCache().acquireComponentMutView(clsD);
                VE ve = (VE) world.viewCache().acquireComponentMutView(clsE);
                VF vf = (VF) world.viewCache().acquireComponentMutView(clsF);
                VG vg = (VG) world.viewCache().acquireComponentMutView(clsG);
                VH vh = (VH) world.viewCache().acquireComponentMutView(clsH);
                VI vi = (VI) world.viewCache().acquireComponentMutView(clsI);

                // One Iter is shared by all callbacks. setIterSeg re-binds it to the current table
                // on each pass.
                Iter iter = new Iter(iterSeg, world);

                while (flecs_h.ecs_iter_next(iterSeg)) {
                    iter.setIterSeg(iterSeg);

                    // The base address of each field's column for the current table. The stored
                    // size must match the native element size for the stride arithmetic to land on
                    // element boundaries.
                    long aBase = flecs_h.ecs_field_w_size(iterSeg, sizeA, (byte) 0).address();
                    long bBase = flecs_h.ecs_field_w_size(iterSeg, sizeB, (byte) 1).address();
                    long cBase = flecs_h.ecs_field_w_size(iterSeg, sizeC, (byte) 2).address();
                    long dBase = flecs_h.ecs_field_w_size(iterSeg, sizeD, (byte) 3).address();
                    long eBase = flecs_h.ecs_field_w_size(iterSeg, sizeE, (byte) 4).address();
                    long fBase = flecs_h.ecs_field_w_size(iterSeg, sizeF, (byte) 5).address();
                    long gBase = flecs_h.ecs_field_w_size(iterSeg, sizeG, (byte) 6).address();
                    long hBase = flecs_h.ecs_field_w_size(iterSeg, sizeH, (byte) 7).address();
                    long iBase = flecs_h.ecs_field_w_size(iterSeg, sizeI, (byte) 8).address();

                    int count = ecs_iter_t.count(iterSeg);

                    // ecs_field_is_self is false when the field does not come from the matched
                    // entity itself. Such a field has a single element that every row in the table
                    // shares.
                    boolean isSetA = flecs_h.ecs_field_is_self(iterSeg, (byte) 0);
                    boolean isSetB = flecs_h.ecs_field_is_self(iterSeg, (byte) 1);
                    boolean isSetC = flecs_h.ecs_field_is_self(iterSeg, (byte) 2);
                    boolean isSetD = flecs_h.ecs_field_is_self(iterSeg, (byte) 3);
                    boolean isSetE = flecs_h.ecs_field_is_self(iterSeg, (byte) 4);
                    boolean isSetF = flecs_h.ecs_field_is_self(iterSeg, (byte) 5);
                    boolean isSetG = flecs_h.ecs_field_is_self(iterSeg, (byte) 6);
                    boolean isSetH = flecs_h.ecs_field_is_self(iterSeg, (byte) 7);
                    boolean isSetI = flecs_h.ecs_field_is_self(iterSeg, (byte) 8);

                    // A shared field steps by 0, so every row sees the same element. Example: with
                    // sizeA = 12 and an owned field, row 2 is read at aBase + 24. With a shared
                    // field, it is read at aBase.
                    long aStride = isSetA ? sizeA : 0L;
                    long bStride = isSetB ? sizeB : 0L;
                    long cStride = isSetC ? sizeC : 0L;
                    long dStride = isSetD ? sizeD : 0L;
                    long eStride = isSetE ? sizeE : 0L;
                    long fStride = isSetF ? sizeF : 0L;
                    long gStride = isSetG ? sizeG : 0L;
                    long hStride = isSetH ? sizeH : 0L;
                    long iStride = isSetI ? sizeI : 0L;

                    // Shared fields never move within a table, so they are pointed once here
                    // instead of once per row.
                    if (!isSetA) va.setBaseAddress(aBase);
                    if (!isSetB) vb.setBaseAddress(bBase);
                    if (!isSetC) vc.setBaseAddress(cBase);
                    if (!isSetD) vd.setBaseAddress(dBase);
                    if (!isSetE) ve.setBaseAddress(eBase);
                    if (!isSetF) vf.setBaseAddress(fBase);
                    if (!isSetG) vg.setBaseAddress(gBase);
                    if (!isSetH) vh.setBaseAddress(hBase);
                    if (!isSetI) vi.setBaseAddress(iBase);

                    // Owned fields are re-pointed before each callback because the base advances
                    // after it.
                    for (int i = 0; i < count; i++) {
                        if (isSetA) va.setBaseAddress(aBase);
                        if (isSetB) vb.setBaseAddress(bBase);
                        if (isSetC) vc.setBaseAddress(cBase);
                        if (isSetD) vd.setBaseAddress(dBase);
                        if (isSetE) ve.setBaseAddress(eBase);
                        if (isSetF) vf.setBaseAddress(fBase);
                        if (isSetG) vg.setBaseAddress(gBase);
                        if (isSetH) vh.setBaseAddress(hBase);
                        if (isSetI) vi.setBaseAddress(iBase);

                        callback.accept(iter, i, va, vb, vc, vd, ve, vf, vg, vh, vi);

                        // The advance happens after the callback, so row i reads at base + i *
                        // size.
                        aBase += aStride;
                        bBase += bStride;
                        cBase += cStride;
                        dBase += dStride;
                        eBase += eStride;
                        fBase += fStride;
                        gBase += gStride;
                        hBase += hStride;
                        iBase += iStride;
                    }
                }
            } finally {
                // This runs on every exit path, including an exception from the callback.
                world.viewCache().exitIteration();
            }
        }
    }

    /**
     * Returns the id of the first entity for which the predicate is true, or 0 when none is. It
     * has the same view reuse and term order rules as eachView.
     */
    public <A, B, C, D, E, F, G, H, I, VA extends ComponentView, VB extends ComponentView,
            VC extends ComponentView, VD extends ComponentView, VE extends ComponentView,
            VF extends ComponentView, VG extends ComponentView, VH extends ComponentView,
            VI extends ComponentView>
    long findView(Class<A> clsA, Class<B> clsB, Class<C> clsC, Class<D> clsD,
                  Class<E> clsE, Class<F> clsF, Class<G> clsG, Class<H> clsH,
                  Class<I> clsI, ComponentView9Predicate<VA, VB, VC, VD, VE, VF, VG, VH, VI> predicate) {
        checkDestroyed();
        try (Arena tmpArena = Arena.ofConfined()) {
            MemorySegment iterSeg = flecs_h.ecs_query_iter(tmpArena, world.worldSeg(), querySeg);
            if (iterSeg.address() == 0) throw new IllegalStateException("ecs_query_iter returned a null iterator");

            Component<?> compA = world.componentRegistry().getComponent(clsA);
            Component<?> compB = world.componentRegistry().getComponent(clsB);
            Component<?> compC = world.componentRegistry().getComponent(clsC);
            Component<?> compD = world.componentRegistry().getComponent(clsD);
            Component<?> compE = world.componentRegistry().getComponent(clsE);
            Component<?> compF = world.componentRegistry().getComponent(clsF);
            Component<?> compG = world.componentRegistry().getComponent(clsG);
            Component<?> compH = world.componentRegistry().getComponent(clsH);
            Component<?> compI = world.componentRegistry().getComponent(clsI);

            long sizeA = compA.size();
            long sizeB = compB.size();
            long sizeC = compC.size();
            long sizeD = compD.size();
            long sizeE = compE.size();
            long sizeF = compF.size();
            long sizeG = compG.size();
            long sizeH = compH.size();
            long sizeI = compI.size();

            world.viewCache().enterIteration();
            try {
                VA va = (VA) world.viewCache().acquireComponentMutView(clsA);
                VB vb = (VB) world.viewCache().acquireComponentMutView(clsB);
                VC vc = (VC) world.viewCache().acquireComponentMutView(clsC);
                VD vd = (VD) world.viewCache().acquireComponentMutView(clsD);
                VE ve = (VE) world.viewCache().acquireComponentMutView(clsE);
                VF vf = (VF) world.viewCache().acquireComponentMutView(clsF);
                VG vg = (VG) world.viewCache().acquireComponentMutView(clsG);
                VH vh = (VH) world.viewCache().acquireComponentMutView(clsH);
                VI vi = (VI) world.viewCache().acquireComponentMutView(clsI);

                while (flecs_h.ecs_iter_next(iterSeg)) {
                    // Entity ids for the current table, one per row and indexed like the field
                    // columns.
                    MemorySegment entities = ecs_iter_t.entities(iterSeg);

                    long aBase = flecs_h.ecs_field_w_size(iterSeg, sizeA, (byte) 0).address();
                    long bBase = flecs_h.ecs_field_w_size(iterSeg, sizeB, (byte) 1).address();
                    long cBase = flecs_h.ecs_field_w_size(iterSeg, sizeC, (byte) 2).address();
                    long dBase = flecs_h.ecs_field_w_size(iterSeg, sizeD, (byte) 3).address();
                    long eBase = flecs_h.ecs_field_w_size(iterSeg, sizeE, (byte) 4).address();
                    long fBase = flecs_h.ecs_field_w_size(iterSeg, sizeF, (byte) 5).address();
                    long gBase = flecs_h.ecs_field_w_size(iterSeg, sizeG, (byte) 6).address();
                    long hBase = flecs_h.ecs_field_w_size(iterSeg, sizeH, (byte) 7).address();
                    long iBase = flecs_h.ecs_field_w_size(iterSeg, sizeI, (byte) 8).address();

                    int count = ecs_iter_t.count(iterSeg);

                    boolean isSetA = flecs_h.ecs_field_is_self(iterSeg, (byte) 0);
                    boolean isSetB = flecs_h.ecs_field_is_self(iterSeg, (byte) 1);
                    boolean isSetC = flecs_h.ecs_field_is_self(iterSeg, (byte) 2);
                    boolean isSetD = flecs_h.ecs_field_is_self(iterSeg, (byte) 3);
                    boolean isSetE = flecs_h.ecs_field_is_self(iterSeg, (byte) 4);
                    boolean isSetF = flecs_h.ecs_field_is_self(iterSeg, (byte) 5);
                    boolean isSetG = flecs_h.ecs_field_is_self(iterSeg, (byte) 6);
                    boolean isSetH = flecs_h.ecs_field_is_self(iterSeg, (byte) 7);
                    boolean isSetI = flecs_h.ecs_field_is_self(iterSeg, (byte) 8);

                    long aStride = isSetA ? sizeA : 0L;
                    long bStride = isSetB ? sizeB : 0L;
                    long cStride = isSetC ? sizeC : 0L;
                    long dStride = isSetD ? sizeD : 0L;
                    long eStride = isSetE ? sizeE : 0L;
                    long fStride = isSetF ? sizeF : 0L;
                    long gStride = isSetG ? sizeG : 0L;
                    long hStride = isSetH ? sizeH : 0L;
                    long iStride = isSetI ? sizeI : 0L;

                    if (!isSetA) va.setBaseAddress(aBase);
                    if (!isSetB) vb.setBaseAddress(bBase);
                    if (!isSetC) vc.setBaseAddress(cBase);
                    if (!isSetD) vd.setBaseAddress(dBase);
                    if (!isSetE) ve.setBaseAddress(eBase);
                    if (!isSetF) vf.setBaseAddress(fBase);
                    if (!isSetG) vg.setBaseAddress(gBase);
                    if (!isSetH) vh.setBaseAddress(hBase);
                    if (!isSetI) vi.setBaseAddress(iBase);

                    for (int i = 0; i < count; i++) {
                        if (isSetA) va.setBaseAddress(aBase);
                        if (isSetB) vb.setBaseAddress(bBase);
                        if (isSetC) vc.setBaseAddress(cBase);
                        if (isSetD) vd.setBaseAddress(dBase);
                        if (isSetE) ve.setBaseAddress(eBase);
                        if (isSetF) vf.setBaseAddress(fBase);
                        if (isSetG) vg.setBaseAddress(gBase);
                        if (isSetH) vh.setBaseAddress(hBase);
                        if (isSetI) vi.setBaseAddress(iBase);

                        if (predicate.test(va, vb, vc, vd, ve, vf, vg, vh, vi)) {
                            // Stopping before ecs_iter_next returns false leaves the iterator
                            // unfinished, so it is finalised before the early return. The finally
                            // block still restores the view cache.
                            flecs_h.ecs_iter_fini(iterSeg);
                            // The id is read before the arena closes, while the entity array is
                            // still readable.
                            return entities.getAtIndex(ValueLayout.JAVA_LONG, i);
                        }

                        aBase += aStride;
                        bBase += bStride;
                        cBase += cStride;
                        dBase += dStride;
                        eBase += eStride;
                        fBase += fStride;
                        gBase += gStride;
                        hBase += hStride;
                        iBase += iStride;
                    }
                }
            } finally {
                world.viewCache().exitIteration();
            }
        }
        // 0 is the result when no entity matched, including when the query matched no tables.
        return 0L;
    }

    /**
     * Calls the callback once per matched row with component values from compX.read instead of
     * views. It does not use the view cache. The classes must follow the query term order, field
     * indices 0 to 9.
     */
    public <A, B, C, D, E, F, G, H, I, J> void each(Class<A> clsA, Class<B> clsB, Class<C> clsC, Class<D> clsD, Class<E> clsE, Class<F> clsF, Class<G> clsG, Class<H> clsH, Class<I> clsI, Class<J> clsJ, Component10Callback<A, B, C, D, E, F, G, H, I, J> callback) {
        checkDestroyed();
        try (Arena tmpArena = Arena.ofConfined()) {
            MemorySegment iterSeg = flecs_h.ecs_query_iter(tmpArena, world.worldSeg(), querySeg);
            if (iterSeg.address() == 0) {
                throw new IllegalStateException("ecs_query_iter returned a null iterator");
            }

            Component<A> compA = world.componentRegistry().getComponent(clsA);
            Component<B> compB = world.componentRegistry().getComponent(clsB);
            Component<C> compC = world.componentRegistry().getComponent(clsC);
            Component<D> compD = world.componentRegistry().getComponent(clsD);
            Component<E> compE = world.componentRegistry().getComponent(clsE);
            Component<F> compF = world.componentRegistry().getComponent(clsF);
            Component<G> compG = world.componentRegistry().getComponent(clsG);
            Component<H> compH = world.componentRegistry().getComponent(clsH);
            Component<I> compI = world.componentRegistry().getComponent(clsI);
            Component<J> compJ = world.componentRegistry().getComponent(clsJ);

            long sizeA = compA.size();
            long sizeB = compB.size();
            long sizeC = compC.size();
            long sizeD = compD.size();
            long sizeE = compE.size();
            long sizeF = compF.size();
            long sizeG = compG.size();
            long sizeH = compH.size();
            long sizeI = compI.size();
            long sizeJ = compJ.size();

            while (flecs_h.ecs_iter_next(iterSeg)) {
                MemorySegment fieldA = flecs_h.ecs_field_w_size(iterSeg, sizeA, (byte) 0);
                MemorySegment fieldB = flecs_h.ecs_field_w_size(iterSeg, sizeB, (byte) 1);
                MemorySegment fieldC = flecs_h.ecs_field_w_size(iterSeg, sizeC, (byte) 2);
                MemorySegment fieldD = flecs_h.ecs_field_w_size(iterSeg, sizeD, (byte) 3);
                MemorySegment fieldE = flecs_h.ecs_field_w_size(iterSeg, sizeE, (byte) 4);
                MemorySegment fieldF = flecs_h.ecs_field_w_size(iterSeg, sizeF, (byte) 5);
                MemorySegment fieldG = flecs_h.ecs_field_w_size(iterSeg, sizeG, (byte) 6);
                MemorySegment fieldH = flecs_h.ecs_field_w_size(iterSeg, sizeH, (byte) 7);
                MemorySegment fieldI = flecs_h.ecs_field_w_size(iterSeg, sizeI, (byte) 8);
                MemorySegment fieldJ = flecs_h.ecs_field_w_size(iterSeg, sizeJ, (byte) 9);


                // Sizes are looked up once before the loop because they do not change between
                // tables.
                int count = ecs_iter_t.count(iterSeg);

                // A result with no table and a count of 0 still carries field data, so it is
                // visited once, with i = 0.
                if (count == 0 && ecs_iter_t.table(iterSeg).address() == 0) {
                    count = 1;
                }

                // Owned fields are indexed by row. Shared fields always read their single element
                // at offset 0.
                boolean isSetA = flecs_h.ecs_field_is_self(iterSeg, (byte) 0);
                boolean isSetB = flecs_h.ecs_field_is_self(iterSeg, (byte) 1);
                boolean isSetC = flecs_h.ecs_field_is_self(iterSeg, (byte) 2);
                boolean isSetD = flecs_h.ecs_field_is_self(iterSeg, (byte) 3);
                boolean isSetE = flecs_h.ecs_field_is_self(iterSeg, (byte) 4);
                boolean isSetF = flecs_h.ecs_field_is_self(iterSeg, (byte) 5);
                boolean isSetG = flecs_h.ecs_field_is_self(iterSeg, (byte) 6);
                boolean isSetH = flecs_h.ecs_field_is_self(iterSeg, (byte) 7);
                boolean isSetI = flecs_h.ecs_field_is_self(iterSeg, (byte) 8);
                boolean isSetJ = flecs_h.ecs_field_is_self(iterSeg, (byte) 9);

                for (int i = 0; i < count; i++) {
                    // A field with a null address yields null for that argument, so the callback
                    // must accept nulls for any term that can be absent. The offset is in bytes.
                    // Example: i = 3 and sizeA = 8 give offset 24 when the field is owned, and 0
                    // when it is shared.
                    A compInstanceA = fieldA.address() == 0 ? null : compA.read(fieldA, (isSetA ? i : 0) * sizeA);
                    B compInstanceB = fieldB.address() == 0 ? null : compB.read(fieldB, (isSetB ? i : 0) * sizeB);
                    C compInstanceC = fieldC.address() == 0 ? null : compC.read(fieldC, (isSetC ? i : 0) * sizeC);
                    D compInstanceD = fieldD.address() == 0 ? null : compD.read(fieldD, (isSetD ? i : 0) * sizeD);
                    E compInstanceE = fieldE.address() == 0 ? null : compE.read(fieldE, (isSetE ? i : 0) * sizeE);
                    F compInstanceF = fieldF.address() == 0 ? null : compF.read(fieldF, (isSetF ? i : 0) * sizeF);
                    G compInstanceG = fieldG.address() == 0 ? null : compG.read(fieldG, (isSetG ? i : 0) * sizeG);
                    H compInstanceH = fieldH.address() == 0 ? null : compH.read(fieldH, (isSetH ? i : 0) * sizeH);
                    I compInstanceI = fieldI.address() == 0 ? null : compI.read(fieldI, (isSetI ? i : 0) * sizeI);
                    J compInstanceJ = fieldJ.address() == 0 ? null : compJ.read(fieldJ, (isSetJ ? i : 0) * sizeJ);

                    callback.accept(compInstanceA, compInstanceB, compInstanceC, compInstanceD, compInstanceE, compInstanceF, compInstanceG, compInstanceH, compInstanceI, compInstanceJ);
                }
            }
        }
    }
}
