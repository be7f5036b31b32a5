package io.github.meltevan.flecs;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;

/**
 * Shared state for queries: the owning world and the native query handle. Every public operation
 * calls checkDestroyed first, so a destroyed query fails before any native call.
 */
public abstract class QueryBase {
    protected final World world;
    protected final MemorySegment querySeg;

    /**
     * Returns the first entity, in iteration order, whose eleven component values satisfy the
     * predicate. Values are produced by Component.read, so the predicate works on read values
     * rather than on live storage.
     */
    public <A, B, C, D, E, F, G, H, I, J, K> long find(final Class<A> componentClassA, final Class<B> componentClassB, final Class<C> componentClassC, final Class<D> componentClassD, final Class<E> componentClassE, final Class<F> componentClassF, final Class<G> componentClassG, final Class<H> componentClassH, final Class<I> componentClassI, final Class<J> componentClassJ, final Class<K> componentClassK, final Component11Predicate<A, B, C, D, E, F, G, H, I, J, K> predicate) {
        this.checkDestroyed();
        // The iterator struct lives in this confined arena. It is freed when the try block exits,
        // and it must not be used from another thread or after the method returns.
        try (Arena tmpArena = Arena.ofConfined()) {
            MemorySegment iterSeg = flecs_h.ecs_query_iter(tmpArena, this.world.worldSeg(), this.querySeg);
            // A zero address is treated as an iterator that cannot be used, before any component
            // lookup is done.
            if (iterSeg.address() == 0L) {
                throw new IllegalStateException("ecs_query_iter returned a null iterator");
            }
            final Component<A> componentA = this.world.componentRegistry().getComponent(componentClassA);
            final Component<B> componentB = this.world.componentRegistry().getComponent(componentClassB);
            final Component<C> componentC = this.world.componentRegistry().getComponent(componentClassC);
            final Component<D> componentD = this.world.componentRegistry().getComponent(componentClassD);
            final Component<E> componentE = this.world.componentRegistry().getComponent(componentClassE);
            final Component<F> componentF = this.world.componentRegistry().getComponent(componentClassF);
            final Component<G> componentG = this.world.componentRegistry().getComponent(componentClassG);
            final Component<H> componentH = this.world.componentRegistry().getComponent(componentClassH);
            final Component<I> componentI = this.world.componentRegistry().getComponent(componentClassI);
            final Component<J> componentJ = this.world.componentRegistry().getComponent(componentClassJ);
            final Component<K> componentK = this.world.componentRegistry().getComponent(componentClassK);
            // Sizes are fetched once because they are the same for every result and entity. They
            // serve as the element stride and as the size passed to ecs_field_w_size.
            final long sizeA = componentA.size();
            final long sizeB = componentB.size();
            final long sizeC = componentC.size();
            final long sizeD = componentD.size();
            final long sizeE = componentE.size();
            final long sizeF = componentF.size();
            final long sizeG = componentG.size();
            final long sizeH = componentH.size();
            final long sizeI = componentI.size();
            final long sizeJ = componentJ.size();
            final long sizeK = componentK.size();
            // A result whose count is 0 is skipped here. Unlike eachView, a result without a table
            // never reaches the predicate.
            while (flecs_h.ecs_iter_next(iterSeg)) {
                MemorySegment entities = ecs_iter_t.entities(iterSeg);
                // Field indices follow the order of the class arguments. componentClassA must be
                // the query's term 0, B term 1, and so on up to K at term 10. A different order
                // reads memory with the wrong component's size and layout.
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
                int count = ecs_iter_t.count(iterSeg);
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
                for (int i = 0; i < count; i++) {
                    // A field that is not owned by the entity holds a single shared value, so the
                    // offset stays 0 for every entity in the result. An owned field is an array
                    // indexed by entity. For example, with sizeA 8 and i 3, the offset is 24. A
                    // zero field pointer makes the predicate receive null for that argument.
                    A componentInstanceA = fieldA.address() == 0L ? null : componentA.read(fieldA, (isSelfA ? i : 0) * sizeA);
                    B componentInstanceB = fieldB.address() == 0L ? null : componentB.read(fieldB, (isSelfB ? i : 0) * sizeB);
                    C componentInstanceC = fieldC.address() == 0L ? null : componentC.read(fieldC, (isSelfC ? i : 0) * sizeC);
                    D componentInstanceD = fieldD.address() == 0L ? null : componentD.read(fieldD, (isSelfD ? i : 0) * sizeD);
                    E componentInstanceE = fieldE.address() == 0L ? null : componentE.read(fieldE, (isSelfE ? i : 0) * sizeE);
                    F componentInstanceF = fieldF.address() == 0L ? null : componentF.read(fieldF, (isSelfF ? i : 0) * sizeF);
                    G componentInstanceG = fieldG.address() == 0L ? null : componentG.read(fieldG, (isSelfG ? i : 0) * sizeG);
                    H componentInstanceH = fieldH.address() == 0L ? null : componentH.read(fieldH, (isSelfH ? i : 0) * sizeH);
                    I componentInstanceI = fieldI.address() == 0L ? null : componentI.read(fieldI, (isSelfI ? i : 0) * sizeI);
                    J componentInstanceJ = fieldJ.address() == 0L ? null : componentJ.read(fieldJ, (isSelfJ ? i : 0) * sizeJ);
                    K componentInstanceK = fieldK.address() == 0L ? null : componentK.read(fieldK, (isSelfK ? i : 0) * sizeK);
                    if (predicate.test(componentInstanceA, componentInstanceB, componentInstanceC, componentInstanceD, componentInstanceE, componentInstanceF, componentInstanceG, componentInstanceH, componentInstanceI, componentInstanceJ, componentInstanceK)) {
                        // Stopping before ecs_iter_next returns false leaves the iterator open, so
                        // it is finished explicitly here. A loop that runs until ecs_iter_next
                        // returns false never calls ecs_iter_fini.
                        flecs_h.ecs_iter_fini(iterSeg);
                        // Entity ids are 64-bit values, and index i matches the component offsets
                        // computed above for the same entity.
                        return entities.getAtIndex(ValueLayout.JAVA_LONG, i);
                    }
                }
            }

            // 0 signals that no entity satisfied the predicate, including when the query matches
            // nothing.
            return 0L;
        }
    }

    /**
     * Calls the callback once per matched entity, with eleven views pointing directly at component
     * storage addresses. Class arguments must follow the query's term order, as in find.
     */
    public <A, B, C, D, E, F, G, H, I, J, K, VA extends ComponentView, VB extends ComponentView, VC extends ComponentView, VD extends ComponentView, VE extends ComponentView, VF extends ComponentView, VG extends ComponentView, VH extends ComponentView, VI extends ComponentView, VJ extends ComponentView, VK extends ComponentView> void eachView(final Class<A> componentClassA, final Class<B> componentClassB, final Class<C> componentClassC, final Class<D> componentClassD, final Class<E> componentClassE, final Class<F> componentClassF, final Class<G> componentClassG, final Class<H> componentClassH, final Class<I> componentClassI, final Class<J> componentClassJ, final Class<K> componentClassK, final ComponentView11Callback<VA, VB, VC, VD, VE, VF, VG, VH, VI, VJ, VK> callback) {
        this.checkDestroyed();
        try (Arena tmpArena = Arena.ofConfined()) {
            MemorySegment iterSeg = flecs_h.ecs_query_iter(tmpArena, this.world.worldSeg(), this.querySeg);
            if (iterSeg.address() == 0L) {
                throw new IllegalStateException("ecs_query_iter returned a null iterator");
            }

            final Component<?> componentA = this.world.componentRegistry().getComponent(componentClassA);
            final Component<?> componentB = this.world.componentRegistry().getComponent(componentClassB);
            final Component<?> componentC = this.world.componentRegistry().getComponent(componentClassC);
            final Component<?> componentD = this.world.componentRegistry().getComponent(componentClassD);
            final Component<?> componentE = this.world.componentRegistry().getComponent(componentClassE);
            final Component<?> componentF = this.world.componentRegistry().getComponent(componentClassF);
            final Component<?> componentG = this.world.componentRegistry().getComponent(componentClassG);
            final Component<?> componentH = this.world.componentRegistry().getComponent(componentClassH);
            final Component<?> componentI = this.world.componentRegistry().getComponent(componentClassI);
            final Component<?> componentJ = this.world.componentRegistry().getComponent(componentClassJ);
            final Component<?> componentK = this.world.componentRegistry().getComponent(componentClassK);

            final long sizeA = componentA.size();
            final long sizeB = componentB.size();
            final long sizeC = componentC.size();
            final long sizeD = componentD.size();
            final long sizeE = componentE.size();
            final long sizeF = componentF.size();
            final long sizeG = componentG.size();
            final long sizeH = componentH.size();
            final long sizeI = componentI.size();
            final long sizeJ = componentJ.size();
            final long sizeK = componentK.size();

            // Views are acquired only between enterIteration and exitIteration. They are not used
            // after exitIteration.
            this.world.viewCache().enterIteration();
            try {
                // This cast is unchecked. If VA does not match the view type the cache returns for
                // componentClassA, nothing fails here. The ClassCastException surfaces where the
                // callback uses the view.
                @SuppressWarnings("unchecked")
                final VA componentViewA = (VA) this.world.viewCache().acquireComponentMutView(componentClassA);
                @SuppressWarnings("unchecked")
                final VB componentViewB = (VB) this.world.viewCache().acquireComponentMutView(componentClassB);
                @SuppressWarnings("unchecked")
                final VC componentViewC = (VC) this.world.viewCache().acquireComponentMutView(componentClassC);
                @SuppressWarnings("unchecked")
                final VD componentViewD = (VD) this.world.viewCache().acquireComponentMutView(componentClassD);
                @SuppressWarnings("unchecked")
                final VE componentViewE = (VE) this.world.viewCache().acquireComponentMutView(componentClassE);
                @SuppressWarnings("unchecked")
                final VF componentViewF = (VF) this.world.viewCache().acquireComponentMutView(componentClassF);
                @SuppressWarnings("unchecked")
                final VG componentViewG = (VG) this.world.viewCache().acquireComponentMutView(componentClassG);
                @SuppressWarnings("unchecked")
                final VH componentViewH = (VH) this.world.viewCache().acquireComponentMutView(componentClassH);
                @SuppressWarnings("unchecked")
                final VI componentViewI = (VI) this.world.viewCache().acquireComponentMutView(componentClassI);
                @SuppressWarnings("unchecked")
                final VJ componentViewJ = (VJ) this.world.viewCache().acquireComponentMutView(componentClassJ);
                @SuppressWarnings("unchecked")
                final VK componentViewK = (VK) this.world.viewCache().acquireComponentMutView(componentClassK);

                while (flecs_h.ecs_iter_next(iterSeg)) {
                    // Base addresses are taken per result because each result can come from a
                    // different table with its own storage.
                    final long baseA = flecs_h.ecs_field_w_size(iterSeg, sizeA, (byte) 0).address();
                    final long baseB = flecs_h.ecs_field_w_size(iterSeg, sizeB, (byte) 1).address();
                    final long baseC = flecs_h.ecs_field_w_size(iterSeg, sizeC, (byte) 2).address();
                    final long baseD = flecs_h.ecs_field_w_size(iterSeg, sizeD, (byte) 3).address();
                    final long baseE = flecs_h.ecs_field_w_size(iterSeg, sizeE, (byte) 4).address();
                    final long baseF = flecs_h.ecs_field_w_size(iterSeg, sizeF, (byte) 5).address();
                    final long baseG = flecs_h.ecs_field_w_size(iterSeg, sizeG, (byte) 6).address();
                    final long baseH = flecs_h.ecs_field_w_size(iterSeg, sizeH, (byte) 7).address();
                    final long baseI = flecs_h.ecs_field_w_size(iterSeg, sizeI, (byte) 8).address();
                    final long baseJ = flecs_h.ecs_field_w_size(iterSeg, sizeJ, (byte) 9).address();
                    final long baseK = flecs_h.ecs_field_w_size(iterSeg, sizeK, (byte) 10).address();

                    int count = ecs_iter_t.count(iterSeg);
                    // A result without a table has no entities but is still visited once
                    if (count == 0 && ecs_iter_t.table(iterSeg).address() == 0L) {
                        count = 1;
                    }

                    final boolean isSelfA = flecs_h.ecs_field_is_self(iterSeg, (byte) 0);
                    final boolean isSelfB = flecs_h.ecs_field_is_self(iterSeg, (byte) 1);
                    final boolean isSelfC = flecs_h.ecs_field_is_self(iterSeg, (byte) 2);
                    final boolean isSelfD = flecs_h.ecs_field_is_self(iterSeg, (byte) 3);
                    final boolean isSelfE = flecs_h.ecs_field_is_self(iterSeg, (byte) 4);
                    final boolean isSelfF = flecs_h.ecs_field_is_self(iterSeg, (byte) 5);
                    final boolean isSelfG = flecs_h.ecs_field_is_self(iterSeg, (byte) 6);
                    final boolean isSelfH = flecs_h.ecs_field_is_self(iterSeg, (byte) 7);
                    final boolean isSelfI = flecs_h.ecs_field_is_self(iterSeg, (byte) 8);
                    final boolean isSelfJ = flecs_h.ecs_field_is_self(iterSeg, (byte) 9);
                    final boolean isSelfK = flecs_h.ecs_field_is_self(iterSeg, (byte) 10);

                    // A shared field has stride 0, so its view is pointed once per result and
                    // every entity sees the same value. An owned field advances by the component
                    // size per entity. For example, with size 12, entity i=2 reads at baseA + 24.
                    final long strideA = isSelfA ? sizeA : 0L;
                    long currentA = baseA;
                    if (!isSelfA) {
                        componentViewA.setBaseAddress(baseA);
                    }
                    final long strideB = isSelfB ? sizeB : 0L;
                    long currentB = baseB;
                    if (!isSelfB) {
                        componentViewB.setBaseAddress(baseB);
                    }
                    final long strideC = isSelfC ? sizeC : 0L;
                    long currentC = baseC;
                    if (!isSelfC) {
                        componentViewC.setBaseAddress(baseC);
                    }
                    final long strideD = isSelfD ? sizeD : 0L;
                    long currentD = baseD;
                    if (!isSelfD) {
                        componentViewD.setBaseAddress(baseD);
                    }
                    final long strideE = isSelfE ? sizeE : 0L;
                    long currentE = baseE;
                    if (!isSelfE) {
                        componentViewE.setBaseAddress(baseE);
                    }
                    final long strideF = isSelfF ? sizeF : 0L;
                    long currentF = baseF;
                    if (!isSelfF) {
                        componentViewF.setBaseAddress(baseF);
                    }
                    final long strideG = isSelfG ? sizeG : 0L;
                    long currentG = baseG;
                    if (!isSelfG) {
                        componentViewG.setBaseAddress(baseG);
                    }
                    final long strideH = isSelfH ? sizeH : 0L;
                    long currentH = baseH;
                    if (!isSelfH) {
                        componentViewH.setBaseAddress(baseH);
                    }
                    final long strideI = isSelfI ? sizeI : 0L;
                    long currentI = baseI;
                    if (!isSelfI) {
                        componentViewI.setBaseAddress(baseI);
                    }
                    final long strideJ = isSelfJ ? sizeJ : 0L;
                    long currentJ = baseJ;
                    if (!isSelfJ) {
                        componentViewJ.setBaseAddress(baseJ);
                    }
                    final long strideK = isSelfK ? sizeK : 0L;
                    long currentK = baseK;
                    if (!isSelfK) {
                        componentViewK.setBaseAddress(baseK);
                    }

                    for (int i = 0; i < count; i++) {
                        // Views are reused cursors, not copies. Each owned view is repointed at
                        // the current entity's element before the callback runs.
                        if (isSelfA) {
                            componentViewA.setBaseAddress(currentA);
                        }
                        if (isSelfB) {
                            componentViewB.setBaseAddress(currentB);
                        }
                        if (isSelfC) {
                            componentViewC.setBaseAddress(currentC);
                        }
                        if (isSelfD) {
                            componentViewD.setBaseAddress(currentD);
                        }
                        if (isSelfE) {
                            componentViewE.setBaseAddress(currentE);
                        }
                        if (isSelfF) {
                            componentViewF.setBaseAddress(currentF);
                        }
                        if (isSelfG) {
                            componentViewG.setBaseAddress(currentG);
                        }
                        if (isSelfH) {
                            componentViewH.setBaseAddress(currentH);
                        }
                        if (isSelfI) {
                            componentViewI.setBaseAddress(currentI);
                        }
                        if (isSelfJ) {
                            componentViewJ.setBaseAddress(currentJ);
                        }
                        if (isSelfK) {
                            componentViewK.setBaseAddress(currentK);
                        }
                        // The same view objects are repointed on the next entity and the next
                        // result. A callback that keeps a view past its return sees other data
                        // later.
                        callback.accept(componentViewA, componentViewB, componentViewC, componentViewD, componentViewE, componentViewF, componentViewG, componentViewH, componentViewI, componentViewJ, componentViewK);
                        // The cursors advance after the callback, so entity i always sees base + i
                        // * stride.
                        currentA += strideA;
                        currentB += strideB;
                        currentC += strideC;
                        currentD += strideD;
                        currentE += strideE;
                        currentF += strideF;
                        currentG += strideG;
                        currentH += strideH;
                        currentI += strideI;
                        currentJ += strideJ;
                        currentK += strideK;
                    }
                }
            } finally {
                // Runs even when the callback throws, so enterIteration and exitIteration always
                // stay paired.
                this.world.viewCache().exitIteration();
            }
        }
    }
}
