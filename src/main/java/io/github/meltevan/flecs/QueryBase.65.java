package io.github.meltevan.flecs;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;

/**
 * Base for queries: it holds a native flecs query and its world, and runs typed iteration over 20
 * component fields per matched entity.
 */
public abstract class QueryBase {

    protected final World world;

    /**
     * Native query handle passed to ecs_query_iter. It must stay valid while any iteration over it
     * runs.
     */
    protected final MemorySegment querySeg;

    /**
     * Iterates over each entity matching the query for 20 components.
     *
     * @param componentClassA The class of the first component.
     * @param componentClassB The class of the second component.
     * @param componentClassC The class of the third component.
     * @param componentClassD The class of the fourth component.
     * @param componentClassE The class of the fifth component.
     * @param componentClassF The class of the sixth component.
     * @param componentClassG The class of the seventh component.
     * @param componentClassH The class of the eighth component.
     * @param componentClassI The class of the ninth component.
     * @param componentClassJ The class of the tenth component.
     * @param componentClassK The class of the eleventh component.
     * @param componentClassL The class of the twelfth component.
     * @param componentClassM The class of the thirteenth component.
     * @param componentClassN The class of the fourteenth component.
     * @param componentClassO The class of the fifteenth component.
     * @param componentClassP The class of the sixteenth component.
     * @param componentClassQ The class of the seventeenth component.
     * @param componentClassR The class of the eighteenth component.
     * @param componentClassS The class of the nineteenth component.
     * @param componentClassT The class of the twentieth component.
     * @param callback The callback to execute for each entity.
     * @param <A> The type of the first component.
     * @param <B> The type of the second component.
     * @param <C> The type of the third component.
     * @param <D> The type of the fourth component.
     * @param <E> The type of the fifth component.
     * @param <F> The type of the sixth component.
     * @param <G> The type of the seventh component.
     * @param <H> The type of the eighth component.
     * @param <I> The type of the ninth component.
     * @param <J> The type of the tenth component.
     * @param <K> The type of the eleventh component.
     * @param <L> The type of the twelfth component.
     * @param <M> The type of the thirteenth component.
     * @param <N> The type of the fourteenth component.
     * @param <O> The type of the fifteenth component.
     * @param <P> The type of the sixteenth component.
     * @param <Q> The type of the seventeenth component.
     * @param <R> The type of the eighteenth component.
     * @param <S> The type of the nineteenth component.
     * @param <T> The type of the twentieth component.
     */
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T> void each(Class<A> componentClassA, Class<B> componentClassB, Class<C> componentClassC, Class<D> componentClassD, Class<E> componentClassE, Class<F> componentClassF, Class<G> componentClassG, Class<H> componentClassH, Class<I> componentClassI, Class<J> componentClassJ, Class<K> componentClassK, Class<L> componentClassL, Class<M> componentClassM, Class<N> componentClassN, Class<O> componentClassO, Class<P> componentClassP, Class<Q> componentClassQ, Class<R> componentClassR, Class<S> componentClassS, Class<T> componentClassT, Component20WithIterCallback<A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T> callback) {
        // Runs before any native call touches querySeg.
        this.checkDestroyed();
        // The iterator struct is allocated in this confined arena. It is freed when the method
        // returns and may only be used on the calling thread. Nothing that refers to iterSeg, iter
        // included, should be kept past the callback.
        try (Arena tmpArena = Arena.ofConfined()) {
            MemorySegment iterSeg = flecs_h.ecs_query_iter(tmpArena, this.world.worldSeg(), this.querySeg);
            // A zero address means no usable iterator, so the method fails before stepping it.
            if (iterSeg.address() == 0) throw new IllegalStateException("ecs_query_iter returned a null iterator");
            // Component metadata is looked up once per call rather than once per row.
            var cA = this.world.componentRegistry().<A>getComponent(componentClassA);
            var cB = this.world.componentRegistry().<B>getComponent(componentClassB);
            var cC = this.world.componentRegistry().<C>getComponent(componentClassC);
            var cD = this.world.componentRegistry().<D>getComponent(componentClassD);
            var cE = this.world.componentRegistry().<E>getComponent(componentClassE);
            var cF = this.world.componentRegistry().<F>getComponent(componentClassF);
            var cG = this.world.componentRegistry().<G>getComponent(componentClassG);
            var cH = this.world.componentRegistry().<H>getComponent(componentClassH);
            var cI = this.world.componentRegistry().<I>getComponent(componentClassI);
            var cJ = this.world.componentRegistry().<J>getComponent(componentClassJ);
            var cK = this.world.componentRegistry().<K>getComponent(componentClassK);
            var cL = this.world.componentRegistry().<L>getComponent(componentClassL);
            var cM = this.world.componentRegistry().<M>getComponent(componentClassM);
            var cN = this.world.componentRegistry().<N>getComponent(componentClassN);
            var cO = this.world.componentRegistry().<O>getComponent(componentClassO);
            var cP = this.world.componentRegistry().<P>getComponent(componentClassP);
            var cQ = this.world.componentRegistry().<Q>getComponent(componentClassQ);
            var cR = this.world.componentRegistry().<R>getComponent(componentClassR);
            var cS = this.world.componentRegistry().<S>getComponent(componentClassS);
            var cT = this.world.componentRegistry().<T>getComponent(componentClassT);

            // Each size serves twice: as the expected size passed to ecs_field_w_size, and as the
            // per-row stride when reading values.
            long sizeA = cA.size();
            long sizeB = cB.size();
            long sizeC = cC.size();
            long sizeD = cD.size();
            long sizeE = cE.size();
            long sizeF = cF.size();
            long sizeG = cG.size();
            long sizeH = cH.size();
            long sizeI = cI.size();
            long sizeJ = cJ.size();
            long sizeK = cK.size();
            long sizeL = cL.size();
            long sizeM = cM.size();
            long sizeN = cN.size();
            long sizeO = cO.size();
            long sizeP = cP.size();
            long sizeQ = cQ.size();
            long sizeR = cR.size();
            long sizeS = cS.size();
            long sizeT = cT.size();

            // One Iter wrapper is shared across all batches and re-bound before each one. The
            // callback should treat it as describing the current batch only.
            Iter iter = new Iter(iterSeg, this.world);
            // When ecs_iter_next returns false, flecs finalizes the iterator itself, so a loop
            // that runs to completion needs no ecs_iter_fini.
            while (flecs_h.ecs_iter_next(iterSeg)) {
                iter.setIterSeg(iterSeg);

                // Field pointers are only valid for the current batch, since each batch can come
                // from a different table with its own storage. Indices 0 to 19 must follow the
                // order of the query's terms. The size passed must be the component's size as
                // flecs knows it. The byte cast matches the narrow field index type of the native
                // call.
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
                MemorySegment fieldM = flecs_h.ecs_field_w_size(iterSeg, sizeM, (byte) 12);
                MemorySegment fieldN = flecs_h.ecs_field_w_size(iterSeg, sizeN, (byte) 13);
                MemorySegment fieldO = flecs_h.ecs_field_w_size(iterSeg, sizeO, (byte) 14);
                MemorySegment fieldP = flecs_h.ecs_field_w_size(iterSeg, sizeP, (byte) 15);
                MemorySegment fieldQ = flecs_h.ecs_field_w_size(iterSeg, sizeQ, (byte) 16);
                MemorySegment fieldR = flecs_h.ecs_field_w_size(iterSeg, sizeR, (byte) 17);
                MemorySegment fieldS = flecs_h.ecs_field_w_size(iterSeg, sizeS, (byte) 18);
                MemorySegment fieldT = flecs_h.ecs_field_w_size(iterSeg, sizeT, (byte) 19);

                // Number of rows in this batch. A batch with zero rows runs the inner loop no
                // times.
                int count = ecs_iter_t.count(iterSeg);

                // Tells whether each field is stored per row on the matched entities or comes from
                // a single other source. It decides the read offset below and can change from
                // batch to batch, so it is fetched inside the loop.
                boolean isSelfA = flecs_h.ecs_field_is_self(iterSeg, (byte)0);
                boolean isSelfB = flecs_h.ecs_field_is_self(iterSeg, (byte)1);
                boolean isSelfC = flecs_h.ecs_field_is_self(iterSeg, (byte)2);
                boolean isSelfD = flecs_h.ecs_field_is_self(iterSeg, (byte)3);
                boolean isSelfE = flecs_h.ecs_field_is_self(iterSeg, (byte)4);
                boolean isSelfF = flecs_h.ecs_field_is_self(iterSeg, (byte)5);
                boolean isSelfG = flecs_h.ecs_field_is_self(iterSeg, (byte)6);
                boolean isSelfH = flecs_h.ecs_field_is_self(iterSeg, (byte)7);
                boolean isSelfI = flecs_h.ecs_field_is_self(iterSeg, (byte)8);
                boolean isSelfJ = flecs_h.ecs_field_is_self(iterSeg, (byte)9);
                boolean isSelfK = flecs_h.ecs_field_is_self(iterSeg, (byte)10);
                boolean isSelfL = flecs_h.ecs_field_is_self(iterSeg, (byte)11);
                boolean isSelfM = flecs_h.ecs_field_is_self(iterSeg, (byte)12);
                boolean isSelfN = flecs_h.ecs_field_is_self(iterSeg, (byte)13);
                boolean isSelfO = flecs_h.ecs_field_is_self(iterSeg, (byte)14);
                boolean isSelfP = flecs_h.ecs_field_is_self(iterSeg, (byte)15);
                boolean isSelfQ = flecs_h.ecs_field_is_self(iterSeg, (byte)16);
                boolean isSelfR = flecs_h.ecs_field_is_self(iterSeg, (byte)17);
                boolean isSelfS = flecs_h.ecs_field_is_self(iterSeg, (byte)18);
                boolean isSelfT = flecs_h.ecs_field_is_self(iterSeg, (byte)19);
                for (int i = 0; i < count; i++) {
                    // A zero address means the field has no data in this batch, such as an
                    // optional term the table lacks, and the callback gets null. A self field
                    // holds one value per row and is read at row times size: row 3 of a 12-byte
                    // component reads at offset 36. A field matched on another entity holds one
                    // shared value, so every row reads offset 0. The (long) cast keeps the product
                    // in long arithmetic.
                    A componentInstanceA = (fieldA.address() == 0) ? null : cA.read(fieldA, (isSelfA ? (long) i : 0) * sizeA);
                    B componentInstanceB = (fieldB.address() == 0) ? null : cB.read(fieldB, (isSelfB ? (long) i : 0) * sizeB);
                    C componentInstanceC = (fieldC.address() == 0) ? null : cC.read(fieldC, (isSelfC ? (long) i : 0) * sizeC);
                    D componentInstanceD = (fieldD.address() == 0) ? null : cD.read(fieldD, (isSelfD ? (long) i : 0) * sizeD);
                    E componentInstanceE = (fieldE.address() == 0) ? null : cE.read(fieldE, (isSelfE ? (long) i : 0) * sizeE);
                    F componentInstanceF = (fieldF.address() == 0) ? null : cF.read(fieldF, (isSelfF ? (long) i : 0) * sizeF);
                    G componentInstanceG = (fieldG.address() == 0) ? null : cG.read(fieldG, (isSelfG ? (long) i : 0) * sizeG);
                    H componentInstanceH = (fieldH.address() == 0) ? null : cH.read(fieldH, (isSelfH ? (long) i : 0) * sizeH);
                    I componentInstanceI = (fieldI.address() == 0) ? null : cI.read(fieldI, (isSelfI ? (long) i : 0) * sizeI);
                    J componentInstanceJ = (fieldJ.address() == 0) ? null : cJ.read(fieldJ, (isSelfJ ? (long) i : 0) * sizeJ);
                    K componentInstanceK = (fieldK.address() == 0) ? null : cK.read(fieldK, (isSelfK ? (long) i : 0) * sizeK);
                    L componentInstanceL = (fieldL.address() == 0) ? null : cL.read(fieldL, (isSelfL ? (long) i : 0) * sizeL);
                    M componentInstanceM = (fieldM.address() == 0) ? null : cM.read(fieldM, (isSelfM ? (long) i : 0) * sizeM);
                    N componentInstanceN = (fieldN.address() == 0) ? null : cN.read(fieldN, (isSelfN ? (long) i : 0) * sizeN);
                    O componentInstanceO = (fieldO.address() == 0) ? null : cO.read(fieldO, (isSelfO ? (long) i : 0) * sizeO);
                    P componentInstanceP = (fieldP.address() == 0) ? null : cP.read(fieldP, (isSelfP ? (long) i : 0) * sizeP);
                    Q componentInstanceQ = (fieldQ.address() == 0) ? null : cQ.read(fieldQ, (isSelfQ ? (long) i : 0) * sizeQ);
                    R componentInstanceR = (fieldR.address() == 0) ? null : cR.read(fieldR, (isSelfR ? (long) i : 0) * sizeR);
                    S componentInstanceS = (fieldS.address() == 0) ? null : cS.read(fieldS, (isSelfS ? (long) i : 0) * sizeS);
                    T componentInstanceT = (fieldT.address() == 0) ? null : cT.read(fieldT, (isSelfT ? (long) i : 0) * sizeT);
                    // The row index i counts within the current batch, not across the whole query.
                    // Fields with no data in this batch arrive as null.
                    callback.accept(iter, i, componentInstanceA, componentInstanceB, componentInstanceC, componentInstanceD, componentInstanceE, componentInstanceF, componentInstanceG, componentInstanceH, componentInstanceI, componentInstanceJ, componentInstanceK, componentInstanceL, componentInstanceM, componentInstanceN, componentInstanceO, componentInstanceP, componentInstanceQ, componentInstanceR, componentInstanceS, componentInstanceT);
                }
            }
        }
    }

    /**
     * Finds the first entity ID matching the query for 20 components.
     *
     * @param componentClassA The class of the first component.
     * @param componentClassB The class of the second component.
     * @param componentClassC The class of the third component.
     * @param componentClassD The class of the fourth component.
     * @param componentClassE The class of the fifth component.
     * @param componentClassF The class of the sixth component.
     * @param componentClassG The class of the seventh component.
     * @param componentClassH The class of the eighth component.
     * @param componentClassI The class of the ninth component.
     * @param componentClassJ The class of the tenth component.
     * @param componentClassK The class of the eleventh component.
     * @param componentClassL The class of the twelfth component.
     * @param componentClassM The class of the thirteenth component.
     * @param componentClassN The class of the fourteenth component.
     * @param componentClassO The class of the fifteenth component.
     * @param componentClassP The class of the sixteenth component.
     * @param componentClassQ The class of the seventeenth component.
     * @param componentClassR The class of the eighteenth component.
     * @param componentClassS The class of the nineteenth component.
     * @param componentClassT The class of the twentieth component.
     * @param predicate The predicate to test the components.
     * @param <A> The type of the first component.
     * @param <B> The type of the second component.
     * @param <C> The type of the third component.
     * @param <D> The type of the fourth component.
     * @param <E> The type of the fifth component.
     * @param <F> The type of the sixth component.
     * @param <G> The type of the seventh component.
     * @param <H> The type of the eighth component.
     * @param <I> The type of the ninth component.
     * @param <J> The type of the tenth component.
     * @param <K> The type of the eleventh component.
     * @param <L> The type of the twelfth component.
     * @param <M> The type of the thirteenth component.
     * @param <N> The type of the fourteenth component.
     * @param <O> The type of the fifteenth component.
     * @param <P> The type of the sixteenth component.
     * @param <Q> The type of the seventeenth component.
     * @param <R> The type of the eighteenth component.
     * @param <S> The type of the nineteenth component.
     * @param <T> The type of the twentieth component.
     * @return The first matching entity ID, or 0 if none is found.
     */
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T> long find(Class<A> componentClassA, Class<B> componentClassB, Class<C> componentClassC, Class<D> componentClassD, Class<E> componentClassE, Class<F> componentClassF, Class<G> componentClassG, Class<H> componentClassH, Class<I> componentClassI, Class<J> componentClassJ, Class<K> componentClassK, Class<L> componentClassL, Class<M> componentClassM, Class<N> componentClassN, Class<O> componentClassO, Class<P> componentClassP, Class<Q> componentClassQ, Class<R> componentClassR, Class<S> componentClassS, Class<T> componentClassT, Component20Predicate<A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T> predicate) {
        this.checkDestroyed();
        try (Arena tmpArena = Arena.ofConfined()) {
            // As in each, the iterator struct belongs to tmpArena and is freed when the try block
            // closes.
            MemorySegment iterSeg = flecs_h.ecs_query_iter(tmpArena, this.world.worldSeg(), this.querySeg);
            if (iterSeg.address() == 0) throw new IllegalStateException("ecs_query_iter returned a null iterator");
            var cA = this.world.componentRegistry().<A>getComponent(componentClassA);
            var cB = this.world.componentRegistry().<B>getComponent(componentClassB);
            var cC = this.world.componentRegistry().<C>getComponent(componentClassC);
            var cD = this.world.componentRegistry().<D>getComponent(componentClassD);
            var cE = this.world.componentRegistry().<E>getComponent(componentClassE);
            var cF = this.world.componentRegistry().<F>getComponent(componentClassF);
            var cG = this.world.componentRegistry().<G>getComponent(componentClassG);
            var cH = this.world.componentRegistry().<H>getComponent(componentClassH);
            var cI = this.world.componentRegistry().<I>getComponent(componentClassI);
            var cJ = this.world.componentRegistry().<J>getComponent(componentClassJ);
            var cK = this.world.componentRegistry().<K>getComponent(componentClassK);
            var cL = this.world.componentRegistry().<L>getComponent(componentClassL);
            var cM = this.world.componentRegistry().<M>getComponent(componentClassM);
            var cN = this.world.componentRegistry().<N>getComponent(componentClassN);
            var cO = this.world.componentRegistry().<O>getComponent(componentClassO);
            var cP = this.world.componentRegistry().<P>getComponent(componentClassP);
            var cQ = this.world.componentRegistry().<Q>getComponent(componentClassQ);
            var cR = this.world.componentRegistry().<R>getComponent(componentClassR);
            var cS = this.world.componentRegistry().<S>getComponent(componentClassS);
            var cT = this.world.componentRegistry().<T>getComponent(componentClassT);

            // Same double use as in each: expected field size and per-row stride.
            long sizeA = cA.size();
            long sizeB = cB.size();
            long sizeC = cC.size();
            long sizeD = cD.size();
            long sizeE = cE.size();
            long sizeF = cF.size();
            long sizeG = cG.size();
            long sizeH = cH.size();
            long sizeI = cI.size();
            long sizeJ = cJ.size();
            long sizeK = cK.size();
            long sizeL = cL.size();
            long sizeM = cM.size();
            long sizeN = cN.size();
            long sizeO = cO.size();
            long sizeP = cP.size();
            long sizeQ = cQ.size();
            long sizeR = cR.size();
            long sizeS = cS.size();
            long sizeT = cT.size();

            while (flecs_h.ecs_iter_next(iterSeg)) {
                // Entity ids of this batch, indexed by the same row i as the fields.
                MemorySegment entities = ecs_iter_t.entities(iterSeg);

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
                MemorySegment fieldM = flecs_h.ecs_field_w_size(iterSeg, sizeM, (byte) 12);
                MemorySegment fieldN = flecs_h.ecs_field_w_size(iterSeg, sizeN, (byte) 13);
                MemorySegment fieldO = flecs_h.ecs_field_w_size(iterSeg, sizeO, (byte) 14);
                MemorySegment fieldP = flecs_h.ecs_field_w_size(iterSeg, sizeP, (byte) 15);
                MemorySegment fieldQ = flecs_h.ecs_field_w_size(iterSeg, sizeQ, (byte) 16);
                MemorySegment fieldR = flecs_h.ecs_field_w_size(iterSeg, sizeR, (byte) 17);
                MemorySegment fieldS = flecs_h.ecs_field_w_size(iterSeg, sizeS, (byte) 18);
                MemorySegment fieldT = flecs_h.ecs_field_w_size(iterSeg, sizeT, (byte) 19);
                int count = ecs_iter_t.count(iterSeg);

                // Fetched per batch, as in each, since the source of a field can change between
                // batches.
                boolean isSelfA = flecs_h.ecs_field_is_self(iterSeg, (byte)0);
                boolean isSelfB = flecs_h.ecs_field_is_self(iterSeg, (byte)1);
                boolean isSelfC = flecs_h.ecs_field_is_self(iterSeg, (byte)2);
                boolean isSelfD = flecs_h.ecs_field_is_self(iterSeg, (byte)3);
                boolean isSelfE = flecs_h.ecs_field_is_self(iterSeg, (byte)4);
                boolean isSelfF = flecs_h.ecs_field_is_self(iterSeg, (byte)5);
                boolean isSelfG = flecs_h.ecs_field_is_self(iterSeg, (byte)6);
                boolean isSelfH = flecs_h.ecs_field_is_self(iterSeg, (byte)7);
                boolean isSelfI = flecs_h.ecs_field_is_self(iterSeg, (byte)8);
                boolean isSelfJ = flecs_h.ecs_field_is_self(iterSeg, (byte)9);
                boolean isSelfK = flecs_h.ecs_field_is_self(iterSeg, (byte)10);
                boolean isSelfL = flecs_h.ecs_field_is_self(iterSeg, (byte)11);
                boolean isSelfM = flecs_h.ecs_field_is_self(iterSeg, (byte)12);
                boolean isSelfN = flecs_h.ecs_field_is_self(iterSeg, (byte)13);
                boolean isSelfO = flecs_h.ecs_field_is_self(iterSeg, (byte)14);
                boolean isSelfP = flecs_h.ecs_field_is_self(iterSeg, (byte)15);
                boolean isSelfQ = flecs_h.ecs_field_is_self(iterSeg, (byte)16);
                boolean isSelfR = flecs_h.ecs_field_is_self(iterSeg, (byte)17);
                boolean isSelfS = flecs_h.ecs_field_is_self(iterSeg, (byte)18);
                boolean isSelfT = flecs_h.ecs_field_is_self(iterSeg, (byte)19);

                // Rows are tested in iteration order, so the first hit wins and later matches are
                // never visited.
                for (int i = 0; i < count; i++) {
                    // Same null and offset rules as in each.
                    A componentInstanceA = (fieldA.address() == 0) ? null : cA.read(fieldA, (isSelfA ? (long) i : 0) * sizeA);
                    B componentInstanceB = (fieldB.address() == 0) ? null : cB.read(fieldB, (isSelfB ? (long) i : 0) * sizeB);
                    C componentInstanceC = (fieldC.address() == 0) ? null : cC.read(fieldC, (isSelfC ? (long) i : 0) * sizeC);
                    D componentInstanceD = (fieldD.address() == 0) ? null : cD.read(fieldD, (isSelfD ? (long) i : 0) * sizeD);
                    E componentInstanceE = (fieldE.address() == 0) ? null : cE.read(fieldE, (isSelfE ? (long) i : 0) * sizeE);
                    F componentInstanceF = (fieldF.address() == 0) ? null : cF.read(fieldF, (isSelfF ? (long) i : 0) * sizeF);
                    G componentInstanceG = (fieldG.address() == 0) ? null : cG.read(fieldG, (isSelfG ? (long) i : 0) * sizeG);
                    H componentInstanceH = (fieldH.address() == 0) ? null : cH.read(fieldH, (isSelfH ? (long) i : 0) * sizeH);
                    I componentInstanceI = (fieldI.address() == 0) ? null : cI.read(fieldI, (isSelfI ? (long) i : 0) * sizeI);
                    J componentInstanceJ = (fieldJ.address() == 0) ? null : cJ.read(fieldJ, (isSelfJ ? (long) i : 0) * sizeJ);
                    K componentInstanceK = (fieldK.address() == 0) ? null : cK.read(fieldK, (isSelfK ? (long) i : 0) * sizeK);
                    L componentInstanceL = (fieldL.address() == 0) ? null : cL.read(fieldL, (isSelfL ? (long) i : 0) * sizeL);
                    M componentInstanceM = (fieldM.address() == 0) ? null : cM.read(fieldM, (isSelfM ? (long) i : 0) * sizeM);
                    N componentInstanceN = (fieldN.address() == 0) ? null : cN.read(fieldN, (isSelfN ? (long) i : 0) * sizeN);
                    O componentInstanceO = (fieldO.address() == 0) ? null : cO.read(fieldO, (isSelfO ? (long) i : 0) * sizeO);
                    P componentInstanceP = (fieldP.address() == 0) ? null : cP.read(fieldP, (isSelfP ? (long) i : 0) * sizeP);
                    Q componentInstanceQ = (fieldQ.address() == 0) ? null : cQ.read(fieldQ, (isSelfQ ? (long) i : 0) * sizeQ);
                    R componentInstanceR = (fieldR.address() == 0) ? null : cR.read(fieldR, (isSelfR ? (long) i : 0) * sizeR);
                    S componentInstanceS = (fieldS.address() == 0) ? null : cS.read(fieldS, (isSelfS ? (long) i : 0) * sizeS);
                    T componentInstanceT = (fieldT.address() == 0) ? null : cT.read(fieldT, (isSelfT ? (long) i : 0) * sizeT);
                    // The predicate sees only component values, not the entity or the iterator.
                    // Null stands for a field with no data in this batch, as in each.
                    if (predicate.test(componentInstanceA, componentInstanceB, componentInstanceC, componentInstanceD, componentInstanceE, componentInstanceF, componentInstanceG, componentInstanceH, componentInstanceI, componentInstanceJ, componentInstanceK, componentInstanceL, componentInstanceM, componentInstanceN, componentInstanceO, componentInstanceP, componentInstanceQ, componentInstanceR, componentInstanceS, componentInstanceT)) {
                        // Leaving the loop early means ecs_iter_next never returned false, so
                        // flecs has not finalized the iterator on its own. ecs_iter_fini releases
                        // what the iterator still holds. It must run here, before the try block
                        // closes tmpArena and frees the iterator struct itself.
                        flecs_h.ecs_iter_fini(iterSeg);
                        // The id of row i in the current batch.
                        return entities.getAtIndex(ValueLayout.JAVA_LONG, i);
                    }
                }
            }
        }
        // Reached only after ecs_iter_next returned false, which has already finalized the
        // iterator. Flecs never uses 0 as an entity id, so 0 can signal that nothing matched.
        return 0;
    }

}
