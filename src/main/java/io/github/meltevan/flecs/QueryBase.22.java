package io.github.meltevan.flecs;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;

/**
 * Base for queries over a native query handle. Every iteration starts a fresh iterator on querySeg
 * within world.
 */
public abstract class QueryBase {
    protected final World world;
    protected final MemorySegment querySeg;

    /**
     * Returns the id of the first entity whose eleven component views satisfy the predicate, or 0
     * if there is none. Views are positioned over native memory, so the component data is not
     * copied.
     */
    public <A, B, C, D, E, F, G, H, I, J, K, VA extends ComponentView, VB extends ComponentView, VC extends ComponentView, VD extends ComponentView, VE extends ComponentView, VF extends ComponentView, VG extends ComponentView, VH extends ComponentView, VI extends ComponentView, VJ extends ComponentView, VK extends ComponentView> long findView(Class<A> componentClassA, Class<B> componentClassB, Class<C> componentClassC, Class<D> componentClassD, Class<E> componentClassE, Class<F> componentClassF, Class<G> componentClassG, Class<H> componentClassH, Class<I> componentClassI, Class<J> componentClassJ, Class<K> componentClassK, ComponentView11Predicate<VA, VB, VC, VD, VE, VF, VG, VH, VI, VJ, VK> predicate) {
        this.checkDestroyed();
        // The iterator struct lives in this confined arena. It is freed when the method returns
        // and must not escape this thread or this call.
        try (Arena tmpArena = Arena.ofConfined()) {
            MemorySegment iterSeg = flecs_h.ecs_query_iter(tmpArena, this.world.worldSeg(), this.querySeg);
            // An address of 0 means no iterator was produced, and iterating it would dereference
            // null.
            if (iterSeg.address() == 0) {
                throw new IllegalStateException("ecs_query_iter returned a null iterator");
            }

            Component<?> componentA = this.world.componentRegistry().getComponent(componentClassA);
            Component<?> componentB = this.world.componentRegistry().getComponent(componentClassB);
            Component<?> componentC = this.world.componentRegistry().getComponent(componentClassC);
            Component<?> componentD = this.world.componentRegistry().getComponent(componentClassD);
            Component<?> componentE = this.world.componentRegistry().getComponent(componentClassE);
            Component<?> componentF = this.world.componentRegistry().getComponent(componentClassF);
            Component<?> componentG = this.world.componentRegistry().getComponent(componentClassG);
            Component<?> componentH = this.world.componentRegistry().getComponent(componentClassH);
            Component<?> componentI = this.world.componentRegistry().getComponent(componentClassI);
            Component<?> componentJ = this.world.componentRegistry().getComponent(componentClassJ);
            Component<?> componentK = this.world.componentRegistry().getComponent(componentClassK);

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

            // Views are acquired only after enterIteration. The finally block pairs it with
            // exitIteration, which runs on every exit path: an early return, a thrown predicate,
            // or a failed native call.
            this.world.viewCache().enterIteration();
            try {
                // Each view is a single object that is repositioned for every row. A predicate
                // must not keep a view beyond its call, because the view will point at another
                // entity's data on the next row.
                @SuppressWarnings("unchecked") VA componentViewA = (VA) this.world.viewCache().acquireComponentMutView(componentClassA);
                @SuppressWarnings("unchecked") VB componentViewB = (VB) this.world.viewCache().acquireComponentMutView(componentClassB);
                @SuppressWarnings("unchecked") VC componentViewC = (VC) this.world.viewCache().acquireComponentMutView(componentClassC);
                @SuppressWarnings("unchecked") VD componentViewD = (VD) this.world.viewCache().acquireComponentMutView(componentClassD);
                @SuppressWarnings("unchecked") VE componentViewE = (VE) this.world.viewCache().acquireComponentMutView(componentClassE);
                @SuppressWarnings("unchecked") VF componentViewF = (VF) this.world.viewCache().acquireComponentMutView(componentClassF);
                @SuppressWarnings("unchecked") VG componentViewG = (VG) this.world.viewCache().acquireComponentMutView(componentClassG);
                @SuppressWarnings("unchecked") VH componentViewH = (VH) this.world.viewCache().acquireComponentMutView(componentClassH);
                @SuppressWarnings("unchecked") VI componentViewI = (VI) this.world.viewCache().acquireComponentMutView(componentClassI);
                @SuppressWarnings("unchecked") VJ componentViewJ = (VJ) this.world.viewCache().acquireComponentMutView(componentClassJ);
                @SuppressWarnings("unchecked") VK componentViewK = (VK) this.world.viewCache().acquireComponentMutView(componentClassK);

                while (flecs_h.ecs_iter_next(iterSeg)) {
                    MemorySegment entities = ecs_iter_t.entities(iterSeg);
                    // Field indices follow the argument order: class A is field 0 and class K is
                    // field 10. The classes must therefore be passed in the same order as the
                    // query's terms, or the memory will be read with the wrong size and layout.
                    long baseA = flecs_h.ecs_field_w_size(iterSeg, sizeA, (byte) 0).address();
                    long baseB = flecs_h.ecs_field_w_size(iterSeg, sizeB, (byte) 1).address();
                    long baseC = flecs_h.ecs_field_w_size(iterSeg, sizeC, (byte) 2).address();
                    long baseD = flecs_h.ecs_field_w_size(iterSeg, sizeD, (byte) 3).address();
                    long baseE = flecs_h.ecs_field_w_size(iterSeg, sizeE, (byte) 4).address();
                    long baseF = flecs_h.ecs_field_w_size(iterSeg, sizeF, (byte) 5).address();
                    long baseG = flecs_h.ecs_field_w_size(iterSeg, sizeG, (byte) 6).address();
                    long baseH = flecs_h.ecs_field_w_size(iterSeg, sizeH, (byte) 7).address();
                    long baseI = flecs_h.ecs_field_w_size(iterSeg, sizeI, (byte) 8).address();
                    long baseJ = flecs_h.ecs_field_w_size(iterSeg, sizeJ, (byte) 9).address();
                    long baseK = flecs_h.ecs_field_w_size(iterSeg, sizeK, (byte) 10).address();

                    int count = ecs_iter_t.count(iterSeg);

                    // A field that is not self holds one value shared by every row of this result.
                    // In that case no per-row array is available to step through.
                    boolean isSelfA = flecs_h.ecs_field_is_self(iterSeg, (byte) 0);
                    boolean isSelfB = flecs_h.ecs_field_is_self(iterSeg, (byte) 1);
                    boolean isSelfC = flecs_h.ecs_field_is_self(iterSeg, (byte) 2);
                    boolean isSelfD = flecs_h.ecs_field_is_self(iterSeg, (byte) 3);
                    boolean isSelfE = flecs_h.ecs_field_is_self(iterSeg, (byte) 4);
                    boolean isSelfF = flecs_h.ecs_field_is_self(iterSeg, (byte) 5);
                    boolean isSelfG = flecs_h.ecs_field_is_self(iterSeg, (byte) 6);
                    boolean isSelfH = flecs_h.ecs_field_is_self(iterSeg, (byte) 7);
                    boolean isSelfI = flecs_h.ecs_field_is_self(iterSeg, (byte) 8);
                    boolean isSelfJ = flecs_h.ecs_field_is_self(iterSeg, (byte) 9);
                    boolean isSelfK = flecs_h.ecs_field_is_self(iterSeg, (byte) 10);

                    // Self fields advance one component size per row, while shared fields use a
                    // step of 0 and keep pointing at the single value. For example, with sizeA = 8
                    // and a self field, the view moves to base, base+8, base+16 and so on. A
                    // shared field stays at base for every row of this result.
                    long stepA = isSelfA ? sizeA : 0;
                    long cursorA = baseA;
                    if (!isSelfA) componentViewA.setBaseAddress(baseA);
                    long stepB = isSelfB ? sizeB : 0;
                    long cursorB = baseB;
                    if (!isSelfB) componentViewB.setBaseAddress(baseB);
                    long stepC = isSelfC ? sizeC : 0;
                    long cursorC = baseC;
                    if (!isSelfC) componentViewC.setBaseAddress(baseC);
                    long stepD = isSelfD ? sizeD : 0;
                    long cursorD = baseD;
                    if (!isSelfD) componentViewD.setBaseAddress(baseD);
                    long stepE = isSelfE ? sizeE : 0;
                    long cursorE = baseE;
                    if (!isSelfE) componentViewE.setBaseAddress(baseE);
                    long stepF = isSelfF ? sizeF : 0;
                    long cursorF = baseF;
                    if (!isSelfF) componentViewF.setBaseAddress(baseF);
                    long stepG = isSelfG ? sizeG : 0;
                    long cursorG = baseG;
                    if (!isSelfG) componentViewG.setBaseAddress(baseG);
                    long stepH = isSelfH ? sizeH : 0;
                    long cursorH = baseH;
                    if (!isSelfH) componentViewH.setBaseAddress(baseH);
                    long stepI = isSelfI ? sizeI : 0;
                    long cursorI = baseI;
                    if (!isSelfI) componentViewI.setBaseAddress(baseI);
                    long stepJ = isSelfJ ? sizeJ : 0;
                    long cursorJ = baseJ;
                    if (!isSelfJ) componentViewJ.setBaseAddress(baseJ);
                    long stepK = isSelfK ? sizeK : 0;
                    long cursorK = baseK;
                    if (!isSelfK) componentViewK.setBaseAddress(baseK);

                    // Only self fields are repositioned for each row. Shared fields were set once
                    // above and are valid for the whole result.
                    for (int i = 0; i < count; i++) {
                        if (isSelfA) componentViewA.setBaseAddress(cursorA);
                        if (isSelfB) componentViewB.setBaseAddress(cursorB);
                        if (isSelfC) componentViewC.setBaseAddress(cursorC);
                        if (isSelfD) componentViewD.setBaseAddress(cursorD);
                        if (isSelfE) componentViewE.setBaseAddress(cursorE);
                        if (isSelfF) componentViewF.setBaseAddress(cursorF);
                        if (isSelfG) componentViewG.setBaseAddress(cursorG);
                        if (isSelfH) componentViewH.setBaseAddress(cursorH);
                        if (isSelfI) componentViewI.setBaseAddress(cursorI);
                        if (isSelfJ) componentViewJ.setBaseAddress(cursorJ);
                        if (isSelfK) componentViewK.setBaseAddress(cursorK);

                        if (predicate.test(componentViewA, componentViewB, componentViewC, componentViewD, componentViewE, componentViewF, componentViewG, componentViewH, componentViewI, componentViewJ, componentViewK)) {
                            // Leaving before ecs_iter_next has returned false means the iterator
                            // was not run to its end, so it is finalized here before returning.
                            flecs_h.ecs_iter_fini(iterSeg);
                            // Entity ids are read as 64-bit values at row i of the entities array
                            // of the current result.
                            return entities.getAtIndex(ValueLayout.JAVA_LONG, i);
                        }

                        cursorA += stepA;
                        cursorB += stepB;
                        cursorC += stepC;
                        cursorD += stepD;
                        cursorE += stepE;
                        cursorF += stepF;
                        cursorG += stepG;
                        cursorH += stepH;
                        cursorI += stepI;
                        cursorJ += stepJ;
                        cursorK += stepK;
                    }
                }
            } finally {
                this.world.viewCache().exitIteration();
            }
        }

        // 0 is returned when no row satisfied the predicate, including when the query matches
        // nothing.
        return 0;
    }

    @SuppressWarnings("unchecked")
    public <A, B, C, D, E, F, G, H, I, J, K, L> void each(Class<A> componentClassA, Class<B> componentClassB, Class<C> componentClassC, Class<D> componentClassD, Class<E> componentClassE, Class<F> componentClassF, Class<G> componentClassG, Class<H> componentClassH, Class<I> componentClassI, Class<J> componentClassJ, Class<K> componentClassK, Class<L> componentClassL, Component12Callback<A, B, C, D, E, F, G, H, I, J, K, L> callback) {
        this.checkDestroyed();
        // The iterator is allocated in this confined arena and is released when each returns.
        try (Arena tmpArena = Arena.ofConfined()) {
            MemorySegment iterSeg = flecs_h.ecs_query_iter(tmpArena, this.world.worldSeg(), this.querySeg);
            if (iterSeg.address() == 0) {
                throw new IllegalStateException("ecs_query_iter returned a null iterator");
            }

            // These unchecked casts rely on the registry returning the Component registered for
            // exactly that class.
            Component<A> componentA = (Component<A>) this.world.componentRegistry().getComponent(componentClassA);
            Component<B> componentB = (Component<B>) this.world.componentRegistry().getComponent(componentClassB);
            Component<C> componentC = (Component<C>) this.world.componentRegistry().getComponent(componentClassC);
            Component<D> componentD = (Component<D>) this.world.componentRegistry().getComponent(componentClassD);
            Component<E> componentE = (Component<E>) this.world.componentRegistry().getComponent(componentClassE);
            Component<F> componentF = (Component<F>) this.world.componentRegistry().getComponent(componentClassF);
            Component<G> componentG = (Component<G>) this.world.componentRegistry().getComponent(componentClassG);
            Component<H> componentH = (Component<H>) this.world.componentRegistry().getComponent(componentClassH);
            Component<I> componentI = (Component<I>) this.world.componentRegistry().getComponent(componentClassI);
            Component<J> componentJ = (Component<J>) this.world.componentRegistry().getComponent(componentClassJ);
            Component<K> componentK = (Component<K>) this.world.componentRegistry().getComponent(componentClassK);
            Component<L> componentL = (Component<L>) this.world.componentRegistry().getComponent(componentClassL);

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

            // This loop runs until ecs_iter_next returns false, which ends the iteration. Because
            // of that, no explicit ecs_iter_fini is needed on this path.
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
                MemorySegment fieldK = flecs_h.ecs_field_w_size(iterSeg, sizeK, (byte) 10);
                MemorySegment fieldL = flecs_h.ecs_field_w_size(iterSeg, sizeL, (byte) 11);
                // count is the number of rows in this result and is 0 for a result with no table.
                int count = ecs_iter_t.count(iterSeg);

                // A result without a table (e.g. only singleton fields) still yields one invocation
                if (count == 0 && ecs_iter_t.table(iterSeg).address() == 0) {
                    count = 1;
                }

                // These flags choose, for each field, between the per-row offset and offset 0 used
                // in the reads below.
                boolean isSelfA = flecs_h.ecs_field_is_self(iterSeg, (byte) 0);
                boolean isSelfB = flecs_h.ecs_field_is_self(iterSeg, (byte) 1);
                boolean isSelfC = flecs_h.ecs_field_is_self(iterSeg, (byte) 2);
                boolean isSelfD = flecs_h.ecs_field_is_self(iterSeg, (byte) 3);
                boolean isSelfE = flecs_h.ecs_field_is_self(iterSeg, (byte) 4);
                boolean isSelfF = flecs_h.ecs_field_is_self(iterSeg, (byte) 5);
                boolean isSelfG = flecs_h.ecs_field_is_self(iterSeg, (byte) 6);
                boolean isSelfH = flecs_h.ecs_field_is_self(iterSeg, (byte) 7);
                boolean isSelfI = flecs_h.ecs_field_is_self(iterSeg, (byte) 8);
                boolean isSelfJ = flecs_h.ecs_field_is_self(iterSeg, (byte) 9);
                boolean isSelfK = flecs_h.ecs_field_is_self(iterSeg, (byte) 10);
                boolean isSelfL = flecs_h.ecs_field_is_self(iterSeg, (byte) 11);

                for (int i = 0; i < count; i++) {
                    // A field with address 0 is passed to the callback as null rather than read.
                    // For self fields the byte offset is i * size, so row 3 with a 12-byte
                    // component reads at offset 36. Shared fields always read at offset 0. Because
                    // size is a long, the product is computed in long arithmetic.
                    A componentInstanceA = fieldA.address() == 0 ? null : componentA.read(fieldA, (isSelfA ? i : 0) * sizeA);
                    B componentInstanceB = fieldB.address() == 0 ? null : componentB.read(fieldB, (isSelfB ? i : 0) * sizeB);
                    C componentInstanceC = fieldC.address() == 0 ? null : componentC.read(fieldC, (isSelfC ? i : 0) * sizeC);
                    D componentInstanceD = fieldD.address() == 0 ? null : componentD.read(fieldD, (isSelfD ? i : 0) * sizeD);
                    E componentInstanceE = fieldE.address() == 0 ? null : componentE.read(fieldE, (isSelfE ? i : 0) * sizeE);
                    F componentInstanceF = fieldF.address() == 0 ? null : componentF.read(fieldF, (isSelfF ? i : 0) * sizeF);
                    G componentInstanceG = fieldG.address() == 0 ? null : componentG.read(fieldG, (isSelfG ? i : 0) * sizeG);
                    H componentInstanceH = fieldH.address() == 0 ? null : componentH.read(fieldH, (isSelfH ? i : 0) * sizeH);
                    I componentInstanceI = fieldI.address() == 0 ? null : componentI.read(fieldI, (isSelfI ? i : 0) * sizeI);
                    J componentInstanceJ = fieldJ.address() == 0 ? null : componentJ.read(fieldJ, (isSelfJ ? i : 0) * sizeJ);
                    K componentInstanceK = fieldK.address() == 0 ? null : componentK.read(fieldK, (isSelfK ? i : 0) * sizeK);
                    L componentInstanceL = fieldL.address() == 0 ? null : componentL.read(fieldL, (isSelfL ? i : 0) * sizeL);

                    callback.accept(componentInstanceA, componentInstanceB, componentInstanceC, componentInstanceD, componentInstanceE, componentInstanceF, componentInstanceG, componentInstanceH, componentInstanceI, componentInstanceJ, componentInstanceK, componentInstanceL);
                }
            }
        }
    }

}
