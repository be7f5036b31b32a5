package io.github.meltevan.flecs;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;

import static io.github.meltevan.flecs.flecs_h.ecs_field_is_self;
import static io.github.meltevan.flecs.flecs_h.ecs_field_w_size;
import static io.github.meltevan.flecs.flecs_h.ecs_iter_fini;
import static io.github.meltevan.flecs.flecs_h.ecs_iter_next;
import static io.github.meltevan.flecs.flecs_h.ecs_query_iter;
import static java.lang.foreign.ValueLayout.JAVA_LONG;

/**
 * Base for query wrappers: each call to each or find starts a new native iterator over querySeg
 * and walks it batch by batch, reading the requested components into Java objects.
 */
public abstract class QueryBase {

    // Members

    protected final World world;
    /**
     * Native query handle passed to ecs_query_iter on every call; every method here uses it only
     * after checkDestroyed has passed.
     */
    protected final MemorySegment querySeg;

    // Methods

    /**
     * Executes a callback for each entity that matches the query with twelve specified components.
     *
     * @param <A>                   the type of the first component.
     * @param <B>                   the type of the second component.
     * @param <C>                   the type of the third component.
     * @param <D>                   the type of the fourth component.
     * @param <E>                   the type of the fifth component.
     * @param <F>                   the type of the sixth component.
     * @param <G>                   the type of the seventh component.
     * @param <H>                   the type of the eighth component.
     * @param <I>                   the type of the ninth component.
     * @param <J>                   the type of the tenth component.
     * @param <K>                   the type of the eleventh component.
     * @param <L>                   the type of the twelfth component.
     * @param componentClassA       the Class object for the first component type.
     * @param componentClassB       the Class object for the second component type.
     * @param componentClassC       the Class object for the third component type.
     * @param componentClassD       the Class object for the fourth component type.
     * @param componentClassE       the Class object for the fifth component type.
     * @param componentClassF       the Class object for the sixth component type.
     * @param componentClassG       the Class object for the seventh component type.
     * @param componentClassH       the Class object for the eighth component type.
     * @param componentClassI       the Class object for the ninth component type.
     * @param componentClassJ       the Class object for the tenth component type.
     * @param componentClassK       the Class object for the eleventh component type.
     * @param componentClassL       the Class object for the twelfth component type.
     * @param callback              the consumer function to execute for each matched entity, receiving
     *                              the entity ID and its twelve components.
     */
    @SuppressWarnings("resource")
    public <A, B, C, D, E, F, G, H, I, J, K, L> void each(
            Class<A> componentClassA, Class<B> componentClassB, Class<C> componentClassC,
            Class<D> componentClassD, Class<E> componentClassE, Class<F> componentClassF,
            Class<G> componentClassG, Class<H> componentClassH, Class<I> componentClassI,
            Class<J> componentClassJ, Class<K> componentClassK, Class<L> componentClassL,
            Component12WithEntityCallback<A, B, C, D, E, F, G, H, I, J, K, L> callback) {

        // Runs before any native call so a destroyed query fails here instead of handing a stale
        // querySeg to ecs_query_iter.
        checkDestroyed();

        // The iterator lives in this confined arena and is freed when the try block ends, so
        // iteration and the callback must stay on the calling thread, and no segment read from the
        // iterator may outlive this call.
        try (Arena tmpArena = Arena.ofConfined()) {
            MemorySegment iterSeg = ecs_query_iter(tmpArena, world.worldSeg(), querySeg);

            // An iterator at address 0 cannot be advanced, so fail before doing any registry
            // lookups.
            if (iterSeg.address() == 0L) {
                throw new IllegalStateException("ecs_query_iter returned a null iterator");
            }

            // Lookups are done once per call, not per batch. The Nth class is paired with field
            // index N-1 below, so the classes must be given in the same order as the query's
            // terms, or each field is read with the wrong layout and size.
            Component<A> componentA = world.componentRegistry().getComponent(componentClassA);
            Component<B> componentB = world.componentRegistry().getComponent(componentClassB);
            Component<C> componentC = world.componentRegistry().getComponent(componentClassC);
            Component<D> componentD = world.componentRegistry().getComponent(componentClassD);
            Component<E> componentE = world.componentRegistry().getComponent(componentClassE);
            Component<F> componentF = world.componentRegistry().getComponent(componentClassF);
            Component<G> componentG = world.componentRegistry().getComponent(componentClassG);
            Component<H> componentH = world.componentRegistry().getComponent(componentClassH);
            Component<I> componentI = world.componentRegistry().getComponent(componentClassI);
            Component<J> componentJ = world.componentRegistry().getComponent(componentClassJ);
            Component<K> componentK = world.componentRegistry().getComponent(componentClassK);
            Component<L> componentL = world.componentRegistry().getComponent(componentClassL);

            // Sizes are fixed for the whole call; they serve both as the element size passed to
            // ecs_field_w_size and as the stride when computing read offsets.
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

            // Each successful ecs_iter_next yields one batch of count entities. When it returns
            // false the loop ends and the try block frees the arena.
            while (ecs_iter_next(iterSeg)) {
                // The entity array changes with every batch, so it is re-read from the iterator
                // inside the loop and never cached.
                MemorySegment entities = ecs_iter_t.entities(iterSeg);

                // Field pointers are per batch. A field that has no data in this batch comes back
                // at address 0, and the reads below turn that into a null component.
                MemorySegment fieldA = ecs_field_w_size(iterSeg, sizeA, (byte) 0);
                MemorySegment fieldB = ecs_field_w_size(iterSeg, sizeB, (byte) 1);
                MemorySegment fieldC = ecs_field_w_size(iterSeg, sizeC, (byte) 2);
                MemorySegment fieldD = ecs_field_w_size(iterSeg, sizeD, (byte) 3);
                MemorySegment fieldE = ecs_field_w_size(iterSeg, sizeE, (byte) 4);
                MemorySegment fieldF = ecs_field_w_size(iterSeg, sizeF, (byte) 5);
                MemorySegment fieldG = ecs_field_w_size(iterSeg, sizeG, (byte) 6);
                MemorySegment fieldH = ecs_field_w_size(iterSeg, sizeH, (byte) 7);
                MemorySegment fieldI = ecs_field_w_size(iterSeg, sizeI, (byte) 8);
                MemorySegment fieldJ = ecs_field_w_size(iterSeg, sizeJ, (byte) 9);
                MemorySegment fieldK = ecs_field_w_size(iterSeg, sizeK, (byte) 10);
                MemorySegment fieldL = ecs_field_w_size(iterSeg, sizeL, (byte) 11);

                // The batch may be empty; then the inner loop does nothing and iteration moves on.
                int count = ecs_iter_t.count(iterSeg);

                // A non-self field holds one shared value for the whole batch instead of one value
                // per entity, so the read offset must stay at 0 rather than advance with i.
                boolean isSelfA = ecs_field_is_self(iterSeg, (byte) 0);
                boolean isSelfB = ecs_field_is_self(iterSeg, (byte) 1);
                boolean isSelfC = ecs_field_is_self(iterSeg, (byte) 2);
                boolean isSelfD = ecs_field_is_self(iterSeg, (byte) 3);
                boolean isSelfE = ecs_field_is_self(iterSeg, (byte) 4);
                boolean isSelfF = ecs_field_is_self(iterSeg, (byte) 5);
                boolean isSelfG = ecs_field_is_self(iterSeg, (byte) 6);
                boolean isSelfH = ecs_field_is_self(iterSeg, (byte) 7);
                boolean isSelfI = ecs_field_is_self(iterSeg, (byte) 8);
                boolean isSelfJ = ecs_field_is_self(iterSeg, (byte) 9);
                boolean isSelfK = ecs_field_is_self(iterSeg, (byte) 10);
                boolean isSelfL = ecs_field_is_self(iterSeg, (byte) 11);

                // i indexes both the entity array and, for self fields, each field array, so both
                // stay aligned within the batch.
                for (int i = 0; i < count; i++) {
                    long entityId = entities.getAtIndex(JAVA_LONG, i);

                    // Offset example: with sizeA = 8 and i = 3, a self field is read at byte 24
                    // and a non-self field at byte 0. The int index is promoted to long before the
                    // multiply, so large batches cannot overflow int. A field at address 0 gives
                    // null, so the callback must accept null for any component.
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
                    // Components are read fresh for each entity and passed by value into the
                    // callback, in the same order as the class parameters.
                    callback.accept(entityId, componentInstanceA, componentInstanceB, componentInstanceC, componentInstanceD, componentInstanceE, componentInstanceF, componentInstanceG, componentInstanceH, componentInstanceI, componentInstanceJ, componentInstanceK, componentInstanceL);
                }
            }
        }
    }

    /**
     * Executes a callback for each entity that matches the query with twelve specified components.
     * <p>
     * NOTE: The iterator is REUSED across all batches.
     * If you need to store the iterator beyond the callback scope, make an explicit copy.
     * </p>
     *
     * @param <A>               the type of the first component.
     * @param <B>               the type of the second component.
     * @param <C>               the type of the third component.
     * @param <D>               the type of the fourth component.
     * @param <E>               the type of the fifth component.
     * @param <F>               the type of the sixth component.
     * @param <G>               the type of the seventh component.
     * @param <H>               the type of the eighth component.
     * @param <I>               the type of the ninth component.
     * @param <J>               the type of the tenth component.
     * @param <K>               the type of the eleventh component.
     * @param <L>               the type of the twelfth component.
     * @param componentClassA   the Class object for the first component type.
     * @param componentClassB   the Class object for the second component type.
     * @param componentClassC   the Class object for the third component type.
     * @param componentClassD   the Class object for the fourth component type.
     * @param componentClassE   the Class object for the fifth component type.
     * @param componentClassF   the Class object for the sixth component type.
     * @param componentClassG   the Class object for the seventh component type.
     * @param componentClassH   the Class object for the eighth component type.
     * @param componentClassI   the Class object for the ninth component type.
     * @param componentClassJ   the Class object for the tenth component type.
     * @param componentClassK   the Class object for the eleventh component type.
     * @param componentClassL   the Class object for the twelfth component type.
     * @param callback          the callback to execute for each matched entity.
     */
    @SuppressWarnings("resource")
    public <A, B, C, D, E, F, G, H, I, J, K, L> void each(
            Class<A> componentClassA, Class<B> componentClassB, Class<C> componentClassC,
            Class<D> componentClassD, Class<E> componentClassE, Class<F> componentClassF,
            Class<G> componentClassG, Class<H> componentClassH, Class<I> componentClassI,
            Class<J> componentClassJ, Class<K> componentClassK, Class<L> componentClassL,
            Component12WithIterCallback<A, B, C, D, E, F, G, H, I, J, K, L> callback) {

        // Same setup and reading rules as the entity-callback overload; only the callback shape
        // differs.
        checkDestroyed();

        try (Arena tmpArena = Arena.ofConfined()) {
            MemorySegment iterSeg = ecs_query_iter(tmpArena, world.worldSeg(), querySeg);

            if (iterSeg.address() == 0L) {
                throw new IllegalStateException("ecs_query_iter returned a null iterator");
            }

            Component<A> componentA = world.componentRegistry().getComponent(componentClassA);
            Component<B> componentB = world.componentRegistry().getComponent(componentClassB);
            Component<C> componentC = world.componentRegistry().getComponent(componentClassC);
            Component<D> componentD = world.componentRegistry().getComponent(componentClassD);
            Component<E> componentE = world.componentRegistry().getComponent(componentClassE);
            Component<F> componentF = world.componentRegistry().getComponent(componentClassF);
            Component<G> componentG = world.componentRegistry().getComponent(componentClassG);
            Component<H> componentH = world.componentRegistry().getComponent(componentClassH);
            Component<I> componentI = world.componentRegistry().getComponent(componentClassI);
            Component<J> componentJ = world.componentRegistry().getComponent(componentClassJ);
            Component<K> componentK = world.componentRegistry().getComponent(componentClassK);
            Component<L> componentL = world.componentRegistry().getComponent(componentClassL);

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

            // One Iter wraps the iterator for the whole call and is re-pointed each batch, so a
            // callback holding it sees later batches. After the method returns, its arena memory
            // is gone.
            Iter iter = new Iter(iterSeg, world);

            while (ecs_iter_next(iterSeg)) {
                // Re-bound after every ecs_iter_next so that Iter accessors reflect the current
                // batch before the callback runs.
                iter.setIterSeg(iterSeg);

                MemorySegment fieldA = ecs_field_w_size(iterSeg, sizeA, (byte) 0);
                MemorySegment fieldB = ecs_field_w_size(iterSeg, sizeB, (byte) 1);
                MemorySegment fieldC = ecs_field_w_size(iterSeg, sizeC, (byte) 2);
                MemorySegment fieldD = ecs_field_w_size(iterSeg, sizeD, (byte) 3);
                MemorySegment fieldE = ecs_field_w_size(iterSeg, sizeE, (byte) 4);
                MemorySegment fieldF = ecs_field_w_size(iterSeg, sizeF, (byte) 5);
                MemorySegment fieldG = ecs_field_w_size(iterSeg, sizeG, (byte) 6);
                MemorySegment fieldH = ecs_field_w_size(iterSeg, sizeH, (byte) 7);
                MemorySegment fieldI = ecs_field_w_size(iterSeg, sizeI, (byte) 8);
                MemorySegment fieldJ = ecs_field_w_size(iterSeg, sizeJ, (byte) 9);
                MemorySegment fieldK = ecs_field_w_size(iterSeg, sizeK, (byte) 10);
                MemorySegment fieldL = ecs_field_w_size(iterSeg, sizeL, (byte) 11);

                int count = ecs_iter_t.count(iterSeg);

                boolean isSelfA = ecs_field_is_self(iterSeg, (byte) 0);
                boolean isSelfB = ecs_field_is_self(iterSeg, (byte) 1);
                boolean isSelfC = ecs_field_is_self(iterSeg, (byte) 2);
                boolean isSelfD = ecs_field_is_self(iterSeg, (byte) 3);
                boolean isSelfE = ecs_field_is_self(iterSeg, (byte) 4);
                boolean isSelfF = ecs_field_is_self(iterSeg, (byte) 5);
                boolean isSelfG = ecs_field_is_self(iterSeg, (byte) 6);
                boolean isSelfH = ecs_field_is_self(iterSeg, (byte) 7);
                boolean isSelfI = ecs_field_is_self(iterSeg, (byte) 8);
                boolean isSelfJ = ecs_field_is_self(iterSeg, (byte) 9);
                boolean isSelfK = ecs_field_is_self(iterSeg, (byte) 10);
                boolean isSelfL = ecs_field_is_self(iterSeg, (byte) 11);

                // No entity array is read here; the callback gets the iterator and the row index i
                // and can look up the entity itself.
                for (int i = 0; i < count; i++) {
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
                    // i is the row within the current batch, not a global count; it restarts at 0
                    // with each batch.
                    callback.accept(iter, i, componentInstanceA, componentInstanceB, componentInstanceC, componentInstanceD, componentInstanceE, componentInstanceF, componentInstanceG, componentInstanceH, componentInstanceI, componentInstanceJ, componentInstanceK, componentInstanceL);
                }
            }
        }
    }

    /**
     * Finds first entity matching predicate with twelve components.
     *
     * @param <A>                   the type of the first component
     * @param <B>                   the type of the second component
     * @param <C>                   the type of the third component
     * @param <D>                   the type of the fourth component
     * @param <E>                   the type of the fifth component
     * @param <F>                   the type of the sixth component
     * @param <G>                   the type of the seventh component
     * @param <H>                   the type of the eighth component
     * @param <I>                   the type of the ninth component
     * @param <J>                   the type of the tenth component
     * @param <K>                   the type of the eleventh component
     * @param <L>                   the type of the twelfth component
     * @param componentClassA       the Class object for the first component type
     * @param componentClassB       the Class object for the second component type
     * @param componentClassC       the Class object for the third component type
     * @param componentClassD       the Class object for the fourth component type
     * @param componentClassE       the Class object for the fifth component type
     * @param componentClassF       the Class object for the sixth component type
     * @param componentClassG       the Class object for the seventh component type
     * @param componentClassH       the Class object for the eighth component type
     * @param componentClassI       the Class object for the ninth component type
     * @param componentClassJ       the Class object for the tenth component type
     * @param componentClassK       the Class object for the eleventh component type
     * @param componentClassL       the Class object for the twelfth component type
     * @param predicate             the predicate to test with twelve components
     * @return the entity ID of the first matching entity, or 0 if no match found
     */
    @SuppressWarnings("resource")
    public <A, B, C, D, E, F, G, H, I, J, K, L> long find(Class<A> componentClassA, Class<B> componentClassB, Class<C> componentClassC, Class<D> componentClassD, Class<E> componentClassE, Class<F> componentClassF, Class<G> componentClassG, Class<H> componentClassH, Class<I> componentClassI, Class<J> componentClassJ, Class<K> componentClassK, Class<L> componentClassL, Component12Predicate<A, B, C, D, E, F, G, H, I, J, K, L> predicate) {

        // Same setup and reading rules as each; the predicate gets only the components, not the
        // entity.
        this.checkDestroyed();

        try (Arena tmpArena = Arena.ofConfined()) {
            MemorySegment iterSeg = ecs_query_iter(tmpArena, this.world.worldSeg(), this.querySeg);

            if (iterSeg.address() == 0L) {
                throw new IllegalStateException("ecs_query_iter returned a null iterator");
            }

            Component<A> componentA = this.world.componentRegistry().getComponent(componentClassA);
            Component<B> componentB = this.world.componentRegistry().getComponent(componentClassB);
            Component<C> componentC = this.world.componentRegistry().getComponent(componentClassC);
            Component<D> componentD = this.world.componentRegistry().getComponent(componentClassD);
            Component<E> componentE = this.world.componentRegistry().getComponent(componentClassE);
            Component<F> componentF = this.world.componentRegistry().getComponent(componentClassF);
            Component<G> componentG = this.world.componentRegistry().getComponent(componentClassG);
            Component<H> componentH = this.world.componentRegistry().getComponent(componentClassH);
            Component<I> componentI = this.world.componentRegistry().getComponent(componentClassI);
            Component<J> componentJ = this.world.componentRegistry().getComponent(componentClassJ);
            Component<K> componentK = this.world.componentRegistry().getComponent(componentClassK);
            Component<L> componentL = this.world.componentRegistry().getComponent(componentClassL);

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

            // Batches are visited in iterator order, so "first" means the first match in that
            // order.
            while (ecs_iter_next(iterSeg)) {
                MemorySegment entities = ecs_iter_t.entities(iterSeg);

                MemorySegment fieldA = ecs_field_w_size(iterSeg, sizeA, (byte) 0);
                MemorySegment fieldB = ecs_field_w_size(iterSeg, sizeB, (byte) 1);
                MemorySegment fieldC = ecs_field_w_size(iterSeg, sizeC, (byte) 2);
                MemorySegment fieldD = ecs_field_w_size(iterSeg, sizeD, (byte) 3);
                MemorySegment fieldE = ecs_field_w_size(iterSeg, sizeE, (byte) 4);
                MemorySegment fieldF = ecs_field_w_size(iterSeg, sizeF, (byte) 5);
                MemorySegment fieldG = ecs_field_w_size(iterSeg, sizeG, (byte) 6);
                MemorySegment fieldH = ecs_field_w_size(iterSeg, sizeH, (byte) 7);
                MemorySegment fieldI = ecs_field_w_size(iterSeg, sizeI, (byte) 8);
                MemorySegment fieldJ = ecs_field_w_size(iterSeg, sizeJ, (byte) 9);
                MemorySegment fieldK = ecs_field_w_size(iterSeg, sizeK, (byte) 10);
                MemorySegment fieldL = ecs_field_w_size(iterSeg, sizeL, (byte) 11);

                int count = ecs_iter_t.count(iterSeg);

                boolean isSelfA = ecs_field_is_self(iterSeg, (byte) 0);
                boolean isSelfB = ecs_field_is_self(iterSeg, (byte) 1);
                boolean isSelfC = ecs_field_is_self(iterSeg, (byte) 2);
                boolean isSelfD = ecs_field_is_self(iterSeg, (byte) 3);
                boolean isSelfE = ecs_field_is_self(iterSeg, (byte) 4);
                boolean isSelfF = ecs_field_is_self(iterSeg, (byte) 5);
                boolean isSelfG = ecs_field_is_self(iterSeg, (byte) 6);
                boolean isSelfH = ecs_field_is_self(iterSeg, (byte) 7);
                boolean isSelfI = ecs_field_is_self(iterSeg, (byte) 8);
                boolean isSelfJ = ecs_field_is_self(iterSeg, (byte) 9);
                boolean isSelfK = ecs_field_is_self(iterSeg, (byte) 10);
                boolean isSelfL = ecs_field_is_self(iterSeg, (byte) 11);

                // Every component is read before testing, even if the predicate looks at only some
                // of them; non-self fields and fields at address 0 follow the same rules as in
                // each.
                for (int i = 0; i < count; i++) {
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
                    // The entity ID is read only on a match, after the predicate has accepted this
                    // row's components.
                    if (predicate.test(componentInstanceA, componentInstanceB, componentInstanceC, componentInstanceD, componentInstanceE, componentInstanceF, componentInstanceG, componentInstanceH, componentInstanceI, componentInstanceJ, componentInstanceK, componentInstanceL)) {
                        // Returning early stops ecs_iter_next before it has run to the end, so the
                        // iterator is finalized here before the arena closes. Without this call
                        // the iterator would be dropped mid-walk.
                        ecs_iter_fini(iterSeg);
                        return entities.getAtIndex(JAVA_LONG, i);
                    }
                }
            }
            // Reached only after every batch has been exhausted with no match; 0 serves as "not
            // found", so callers cannot tell it apart from a matching entity whose ID is 0.
            return 0L;
        }
    }
}
