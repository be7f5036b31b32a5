package io.github.meltevan.flecs;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;

/**
 * Base for queries: holds the owning world and the native query handle, and walks the query's
 * results table by table, row by row.
 */
public abstract class QueryBase {

    protected final World world;
    protected final MemorySegment querySeg;

    /**
     * Finds the first entity in the query that matches a predicate over seven components.
     *
     * @param <A> the type of component A
     * @param <B> the type of component B
     * @param <C> the type of component C
     * @param <D> the type of component D
     * @param <E> the type of component E
     * @param <F> the type of component F
     * @param <G> the type of component G
     * @param componentClassA the class of component A
     * @param componentClassB the class of component B
     * @param componentClassC the class of component C
     * @param componentClassD the class of component D
     * @param componentClassE the class of component E
     * @param componentClassF the class of component F
     * @param componentClassG the class of component G
     * @param predicate the 7-component predicate
     * @return the entity ID, or 0 if not found
     */
    public <A, B, C, D, E, F, G> long find(Class<A> componentClassA, Class<B> componentClassB, Class<C> componentClassC, Class<D> componentClassD, Class<E> componentClassE, Class<F> componentClassF, Class<G> componentClassG, Component7Predicate<A, B, C, D, E, F, G> predicate) {
        // Runs before any native call so a destroyed query handle is never passed to
        // ecs_query_iter.
        this.checkDestroyed();

        // The iterator struct is allocated in this confined arena, so it lives only until the try
        // block closes and is used only on this thread.
        try (Arena tmpArena = Arena.ofConfined()) {
            MemorySegment iterSeg = flecs_h.ecs_query_iter(tmpArena, this.world.worldSeg(), this.querySeg);
            // A zero address means no iterator was produced; nothing can be iterated.
            if (iterSeg.address() == 0) throw new IllegalStateException("ecs_query_iter returned a null iterator");

            // The classes must come in the order of the query's terms: field n is read with the
            // size and reader of the nth class, so a swapped class reads the wrong bytes.
            var compA = this.world.componentRegistry().<A>getComponent(componentClassA);
            var compB = this.world.componentRegistry().<B>getComponent(componentClassB);
            var compC = this.world.componentRegistry().<C>getComponent(componentClassC);
            var compD = this.world.componentRegistry().<D>getComponent(componentClassD);
            var compE = this.world.componentRegistry().<E>getComponent(componentClassE);
            var compF = this.world.componentRegistry().<F>getComponent(componentClassF);
            var compG = this.world.componentRegistry().<G>getComponent(componentClassG);

            // Sizes are looked up once and reused for every table the iterator visits.
            final long lSize = compA.size(), rSize = compB.size(), lSize2 = compC.size(), rSize2 = compD.size(), lSize3 = compE.size(), rSize3 = compF.size(), lSize4 = compG.size();

            while (flecs_h.ecs_iter_next(iterSeg)) {
                MemorySegment entities = ecs_iter_t.entities(iterSeg);
                MemorySegment fieldA = flecs_h.ecs_field_w_size(iterSeg, lSize, (byte) 0);
                MemorySegment fieldB = flecs_h.ecs_field_w_size(iterSeg, rSize, (byte) 1);
                MemorySegment fieldC = flecs_h.ecs_field_w_size(iterSeg, lSize2, (byte) 2);
                MemorySegment fieldD = flecs_h.ecs_field_w_size(iterSeg, rSize2, (byte) 3);
                MemorySegment fieldE = flecs_h.ecs_field_w_size(iterSeg, lSize3, (byte) 4);
                MemorySegment fieldF = flecs_h.ecs_field_w_size(iterSeg, rSize3, (byte) 5);
                MemorySegment fieldG = flecs_h.ecs_field_w_size(iterSeg, lSize4, (byte) 6);
                int count = ecs_iter_t.count(iterSeg);
                // A field that is not self belongs to another entity, so one value is shared by
                // every row of this result and is always read at offset 0.
                boolean isSelfA = flecs_h.ecs_field_is_self(iterSeg, (byte) 0);
                boolean isSelfB = flecs_h.ecs_field_is_self(iterSeg, (byte) 1);
                boolean isSelfC = flecs_h.ecs_field_is_self(iterSeg, (byte) 2);
                boolean isSelfD = flecs_h.ecs_field_is_self(iterSeg, (byte) 3);
                boolean isSelfE = flecs_h.ecs_field_is_self(iterSeg, (byte) 4);
                boolean isSelfF = flecs_h.ecs_field_is_self(iterSeg, (byte) 5);
                boolean isSelfG = flecs_h.ecs_field_is_self(iterSeg, (byte) 6);

                for (int i = 0; i < count; i++) {
                    // A field with no data, at address 0, is passed to the predicate as null. The
                    // offset is computed in long: with lSize 12 and i 3, the offset is 36; a
                    // non-self field reads at 0.
                    A valA = fieldA.address() == 0 ? null : compA.read(fieldA, (isSelfA ? i : 0) * lSize);
                    B valB = fieldB.address() == 0 ? null : compB.read(fieldB, (isSelfB ? i : 0) * rSize);
                    C valC = fieldC.address() == 0 ? null : compC.read(fieldC, (isSelfC ? i : 0) * lSize2);
                    D valD = fieldD.address() == 0 ? null : compD.read(fieldD, (isSelfD ? i : 0) * rSize2);
                    E valE = fieldE.address() == 0 ? null : compE.read(fieldE, (isSelfE ? i : 0) * lSize3);
                    F valF = fieldF.address() == 0 ? null : compF.read(fieldF, (isSelfF ? i : 0) * rSize3);
                    G valG = fieldG.address() == 0 ? null : compG.read(fieldG, (isSelfG ? i : 0) * lSize4);

                    // Returns the first match in iteration order, tables first and then rows;
                    // later matches are never tested.
                    if (predicate.test(valA, valB, valC, valD, valE, valF, valG)) {
                        // Iteration stops early here, so the iterator is finished explicitly; when
                        // the loop runs to the end, ecs_iter_next finishes it on returning false.
                        flecs_h.ecs_iter_fini(iterSeg);
                        return entities.getAtIndex(ValueLayout.JAVA_LONG, i);
                    }
                }
            }
        }
        // 0 is returned both when no entity passes the predicate and when the query has no
        // results.
        return 0L;
    }

    /**
     * Executes a callback for each matching entity using 7-component views (view-mode iteration).
     *
     * @param <A> component A
     * @param <B> component B
     * @param <C> component C
     * @param <D> component D
     * @param <E> component E
     * @param <F> component F
     * @param <G> component G
     * @param <VA> view type for component A
     * @param <VB> view type for component B
     * @param <VC> view type for component C
     * @param <VD> view type for component D
     * @param <VE> view type for component E
     * @param <VF> view type for component F
     * @param <VG> view type for component G
     * @param componentClassA class of component A
     * @param componentClassB class of component B
     * @param componentClassC class of component C
     * @param componentClassD class of component D
     * @param componentClassE class of component E
     * @param componentClassF class of component F
     * @param componentClassG class of component G
     * @param callback the view callback
     */
    @SuppressWarnings("unchecked")
    public <A, B, C, D, E, F, G, VA extends ComponentView, VB extends ComponentView, VC extends ComponentView, VD extends ComponentView, VE extends ComponentView, VF extends ComponentView, VG extends ComponentView> void eachView(
            Class<A> componentClassA, Class<B> componentClassB, Class<C> componentClassC,
            Class<D> componentClassD, Class<E> componentClassE, Class<F> componentClassF,
            Class<G> componentClassG, ComponentView7Callback<VA, VB, VC, VD, VE, VF, VG> callback) {
        this.checkDestroyed();

        try (Arena tmpArena = Arena.ofConfined()) {
            var iterSeg = flecs_h.ecs_query_iter(tmpArena, this.world.worldSeg(), this.querySeg);
            if (iterSeg.address() == 0) throw new IllegalStateException("ecs_query_iter returned a null iterator");

            var compA = this.world.componentRegistry().getComponent(componentClassA);
            var compB = this.world.componentRegistry().getComponent(componentClassB);
            var compC = this.world.componentRegistry().getComponent(componentClassC);
            var compD = this.world.componentRegistry().getComponent(componentClassD);
            var compE = this.world.componentRegistry().getComponent(componentClassE);
            var compF = this.world.componentRegistry().getComponent(componentClassF);
            var compG = this.world.componentRegistry().getComponent(componentClassG);

            final long sizeA = compA.size(), sizeB = compB.size(), sizeC = compC.size(),
                    sizeD = compD.size(), sizeE = compE.size(), sizeF = compF.size(),
                    sizeG = compG.size();

            // Views are acquired only after entering iteration, and exitIteration runs in the
            // finally block, so the cache leaves iteration even when the callback throws.
            this.world.viewCache().enterIteration();
            try {
                // The cast is unchecked: a view type that does not match what the cache returns
                // for this class fails only where the callback uses it.
                VA viewA = (VA) this.world.viewCache().acquireComponentMutView(componentClassA);
                VB viewB = (VB) this.world.viewCache().acquireComponentMutView(componentClassB);
                VC viewC = (VC) this.world.viewCache().acquireComponentMutView(componentClassC);
                VD viewD = (VD) this.world.viewCache().acquireComponentMutView(componentClassD);
                VE viewE = (VE) this.world.viewCache().acquireComponentMutView(componentClassE);
                VF viewF = (VF) this.world.viewCache().acquireComponentMutView(componentClassF);
                VG viewG = (VG) this.world.viewCache().acquireComponentMutView(componentClassG);

                while (flecs_h.ecs_iter_next(iterSeg)) {
                    long baseA = flecs_h.ecs_field_w_size(iterSeg, sizeA, (byte) 0).address();
                    long baseB = flecs_h.ecs_field_w_size(iterSeg, sizeB, (byte) 1).address();
                    long baseC = flecs_h.ecs_field_w_size(iterSeg, sizeC, (byte) 2).address();
                    long baseD = flecs_h.ecs_field_w_size(iterSeg, sizeD, (byte) 3).address();
                    long baseE = flecs_h.ecs_field_w_size(iterSeg, sizeE, (byte) 4).address();
                    long baseF = flecs_h.ecs_field_w_size(iterSeg, sizeF, (byte) 5).address();
                    long baseG = flecs_h.ecs_field_w_size(iterSeg, sizeG, (byte) 6).address();
                    int count = ecs_iter_t.count(iterSeg);
                    // A result without a table and without entities still runs the callback once
                    if (count == 0 && ecs_iter_t.table(iterSeg).address() == 0L) {
                        count = 1;
                    }
                    boolean isSelfA = flecs_h.ecs_field_is_self(iterSeg, (byte) 0);
                    boolean isSelfB = flecs_h.ecs_field_is_self(iterSeg, (byte) 1);
                    boolean isSelfC = flecs_h.ecs_field_is_self(iterSeg, (byte) 2);
                    boolean isSelfD = flecs_h.ecs_field_is_self(iterSeg, (byte) 3);
                    boolean isSelfE = flecs_h.ecs_field_is_self(iterSeg, (byte) 4);
                    boolean isSelfF = flecs_h.ecs_field_is_self(iterSeg, (byte) 5);
                    boolean isSelfG = flecs_h.ecs_field_is_self(iterSeg, (byte) 6);

                    // A self field steps by its size per row; a non-self field steps by 0 and is
                    // pointed once per result at its single shared value. With sizeA 8 and baseA
                    // 0x1000, rows see 0x1000, 0x1008, 0x1010.
                    long incrA = isSelfA ? sizeA : 0L;
                    long addrA = baseA; if (!isSelfA) viewA.setBaseAddress(baseA);
                    long incrB = isSelfB ? sizeB : 0L;
                    long addrB = baseB; if (!isSelfB) viewB.setBaseAddress(baseB);
                    long incrC = isSelfC ? sizeC : 0L;
                    long addrC = baseC; if (!isSelfC) viewC.setBaseAddress(baseC);
                    long incrD = isSelfD ? sizeD : 0L;
                    long addrD = baseD; if (!isSelfD) viewD.setBaseAddress(baseD);
                    long incrE = isSelfE ? sizeE : 0L;
                    long addrE = baseE; if (!isSelfE) viewE.setBaseAddress(baseE);
                    long incrF = isSelfF ? sizeF : 0L;
                    long addrF = baseF; if (!isSelfF) viewF.setBaseAddress(baseF);
                    long incrG = isSelfG ? sizeG : 0L;
                    long addrG = baseG; if (!isSelfG) viewG.setBaseAddress(baseG);

                    for (int i = 0; i < count; i++) {
                        // The same view objects are repointed before every call, so a view kept
                        // past the callback shows a later entity's data.
                        if (isSelfA) viewA.setBaseAddress(addrA);
                        if (isSelfB) viewB.setBaseAddress(addrB);
                        if (isSelfC) viewC.setBaseAddress(addrC);
                        if (isSelfD) viewD.setBaseAddress(addrD);
                        if (isSelfE) viewE.setBaseAddress(addrE);
                        if (isSelfF) viewF.setBaseAddress(addrF);
                        if (isSelfG) viewG.setBaseAddress(addrG);
                        callback.accept(viewA, viewB, viewC, viewD, viewE, viewF, viewG);
                        // Addresses advance after the callback, so row i sees base plus i times
                        // the size.
                        addrA += incrA;
                        addrB += incrB;
                        addrC += incrC;
                        addrD += incrD;
                        addrE += incrE;
                        addrF += incrF;
                        addrG += incrG;
                    }
                }
            } finally {
                // Paired with enterIteration above; it must run once for each entry.
                this.world.viewCache().exitIteration();
            }
        }
    }

    /**
     * Executes a callback for each matching entity using 7-component views, with entity ID.
     *
     * @param <A> component A
     * @param <B> component B
     * @param <C> component C
     * @param <D> component D
     * @param <E> component E
     * @param <F> component F
     * @param <G> component G
     * @param <VA> view type for component A
     * @param <VB> view type for component B
     * @param <VC> view type for component C
     * @param <VD> view type for component D
     * @param <VE> view type for component E
     * @param <VF> view type for component F
     * @param <VG> view type for component G
     * @param componentClassA class of component A
     * @param componentClassB class of component B
     * @param componentClassC class of component C
     * @param componentClassD class of component D
     * @param componentClassE class of component E
     * @param componentClassF class of component F
     * @param componentClassG class of component G
     * @param callback the view callback with entity ID
     */
    @SuppressWarnings("unchecked")
    public <A, B, C, D, E, F, G, VA extends ComponentView, VB extends ComponentView, VC extends ComponentView, VD extends ComponentView, VE extends ComponentView, VF extends ComponentView, VG extends ComponentView> void eachView(
            Class<A> componentClassA, Class<B> componentClassB, Class<C> componentClassC,
            Class<D> componentClassD, Class<E> componentClassE, Class<F> componentClassF,
            Class<G> componentClassG, ComponentView7WithEntityCallback<VA, VB, VC, VD, VE, VF, VG> callback) {
        this.checkDestroyed();

        try (Arena tmpArena = Arena.ofConfined()) {
            var iterSeg = flecs_h.ecs_query_iter(tmpArena, this.world.worldSeg(), this.querySeg);
            if (iterSeg.address() == 0) throw new IllegalStateException("ecs_query_iter returned a null iterator");

            var compA = this.world.componentRegistry().getComponent(componentClassA);
            var compB = this.world.componentRegistry().getComponent(componentClassB);
            var compC = this.world.componentRegistry().getComponent(componentClassC);
            var compD = this.world.componentRegistry().getComponent(componentClassD);
            var compE = this.world.componentRegistry().getComponent(componentClassE);
            var compF = this.world.componentRegistry().getComponent(componentClassF);
            var compG = this.world.componentRegistry().getComponent(componentClassG);

            final long sizeA = compA.size(), sizeB = compB.size(), sizeC = compC.size(),
                    sizeD = compD.size(), sizeE = compE.size(), sizeF = compF.size(),
                    sizeG = compG.size();

            this.world.viewCache().enterIteration();
            try {
                VA viewA = (VA) this.world.viewCache().acquireComponentMutView(componentClassA);
                VB viewB = (VB) this.world.viewCache().acquireComponentMutView(componentClassB);
                VC viewC = (VC) this.world.viewCache().acquireComponentMutView(componentClassC);
                VD viewD = (VD) this.world.viewCache().acquireComponentMutView(componentClassD);
                VE viewE = (VE) this.world.viewCache().acquireComponentMutView(componentClassE);
                VF viewF = (VF) this.world.viewCache().acquireComponentMutView(componentClassF);
                VG viewG = (VG) this.world.viewCache().acquireComponentMutView(componentClassG);

                while (flecs_h.ecs_iter_next(iterSeg)) {
                    // Row i of this array is the entity whose self fields sit at base plus i times
                    // the size.
                    MemorySegment entities = ecs_iter_t.entities(iterSeg);
                    long baseA = flecs_h.ecs_field_w_size(iterSeg, sizeA, (byte) 0).address();
                    long baseB = flecs_h.ecs_field_w_size(iterSeg, sizeB, (byte) 1).address();
                    long baseC = flecs_h.ecs_field_w_size(iterSeg, sizeC, (byte) 2).address();
                    long baseD = flecs_h.ecs_field_w_size(iterSeg, sizeD, (byte) 3).address();
                    long baseE = flecs_h.ecs_field_w_size(iterSeg, sizeE, (byte) 4).address();
                    long baseF = flecs_h.ecs_field_w_size(iterSeg, sizeF, (byte) 5).address();
                    long baseG = flecs_h.ecs_field_w_size(iterSeg, sizeG, (byte) 6).address();
                    // A result with count 0 calls the callback zero times here.
                    int count = ecs_iter_t.count(iterSeg);
                    boolean isSelfA = flecs_h.ecs_field_is_self(iterSeg, (byte) 0);
                    boolean isSelfB = flecs_h.ecs_field_is_self(iterSeg, (byte) 1);
                    boolean isSelfC = flecs_h.ecs_field_is_self(iterSeg, (byte) 2);
                    boolean isSelfD = flecs_h.ecs_field_is_self(iterSeg, (byte) 3);
                    boolean isSelfE = flecs_h.ecs_field_is_self(iterSeg, (byte) 4);
                    boolean isSelfF = flecs_h.ecs_field_is_self(iterSeg, (byte) 5);
                    boolean isSelfG = flecs_h.ecs_field_is_self(iterSeg, (byte) 6);

                    long incrA = isSelfA ? sizeA : 0L;
                    long addrA = baseA; if (!isSelfA) viewA.setBaseAddress(baseA);
                    long incrB = isSelfB ? sizeB : 0L;
                    long addrB = baseB; if (!isSelfB) viewB.setBaseAddress(baseB);
                    long incrC = isSelfC ? sizeC : 0L;
                    long addrC = baseC; if (!isSelfC) viewC.setBaseAddress(baseC);
                    long incrD = isSelfD ? sizeD : 0L;
                    long addrD = baseD; if (!isSelfD) viewD.setBaseAddress(baseD);
                    long incrE = isSelfE ? sizeE : 0L;
                    long addrE = baseE; if (!isSelfE) viewE.setBaseAddress(baseE);
                    long incrF = isSelfF ? sizeF : 0L;
                    long addrF = baseF; if (!isSelfF) viewF.setBaseAddress(baseF);
                    long incrG = isSelfG ? sizeG : 0L;
                    long addrG = baseG; if (!isSelfG) viewG.setBaseAddress(baseG);

                    for (int i = 0; i < count; i++) {
                        // Entity ids are 64-bit values read from row i of the result's entity
                        // array.
                        long entityId = entities.getAtIndex(ValueLayout.JAVA_LONG, i);
                        if (isSelfA) viewA.setBaseAddress(addrA);
                        if (isSelfB) viewB.setBaseAddress(addrB);
                        if (isSelfC) viewC.setBaseAddress(addrC);
                        if (isSelfD) viewD.setBaseAddress(addrD);
                        if (isSelfE) viewE.setBaseAddress(addrE);
                        if (isSelfF) viewF.setBaseAddress(addrF);
                        if (isSelfG) viewG.setBaseAddress(addrG);
                        callback.accept(entityId, viewA, viewB, viewC, viewD, viewE, viewF, viewG);
                        addrA += incrA;
                        addrB += incrB;
                        addrC += incrC;
                        addrD += incrD;
                        addrE += incrE;
                        addrF += incrF;
                        addrG += incrG;
                    }
                }
            } finally {
                this.world.viewCache().exitIteration();
            }
        }
    }

}
