package io.github.meltevan.flecs;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;

/**
 * Holds a native query together with the world it was created in. The iteration methods here pass
 * both to the native calls, so the query must belong to this world.
 */
public abstract class QueryBase {
    protected final World world;
    /**
     * Native query handle. It is only valid while checkDestroyed passes.
     */
    protected final MemorySegment querySeg;

    /**
     * Runs the query and calls the callback for each matching entity, providing all 19 components.
     * @param <A> The type of the first component.
     * @param componentClassA Class of the first component.
     * @param componentClassB Class of the second component.
     * @param componentClassC Class of the third component.
     * @param componentClassD Class of the fourth component.
     * @param componentClassE Class of the fifth component.
     * @param componentClassF Class of the sixth component.
     * @param componentClassG Class of the seventh component.
     * @param componentClassH Class of the eighth component.
     * @param componentClassI Class of the ninth component.
     * @param componentClassJ Class of the tenth component.
     * @param componentClassK Class of the eleventh component.
     * @param componentClassL Class of the twelfth component.
     * @param componentClassM Class of the thirteenth component.
     * @param componentClassN Class of the fourteenth component.
     * @param componentClassO Class of the fifteenth component.
     * @param componentClassP Class of the sixteenth component.
     * @param componentClassQ Class of the seventeenth component.
     * @param componentClassR Class of the eighteenth component.
     * @param componentClassS Class of the nineteenth component.
     * @param callback The callback to execute for each iterated item.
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
     */
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S>
    void each(Class<A> componentClassA, Class<B> componentClassB,
              Class<C> componentClassC, Class<D> componentClassD,
              Class<E> componentClassE, Class<F> componentClassF,
              Class<G> componentClassG, Class<H> componentClassH,
              Class<I> componentClassI, Class<J> componentClassJ,
              Class<K> componentClassK, Class<L> componentClassL,
              Class<M> componentClassM, Class<N> componentClassN,
              Class<O> componentClassO, Class<P> componentClassP,
              Class<Q> componentClassQ, Class<R> componentClassR,
              Class<S> componentClassS,
              Component19WithIterCallback<A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S> callback) {
        // Rejects use after the query has been destroyed, before querySeg is handed to native
        // code.
        this.checkDestroyed();

        // The iterator is allocated in this arena and freed when the try block ends. The Iter
        // handed to the callback wraps that memory, so the callback must not keep it or use it
        // after each returns. A confined arena also ties the whole iteration to the calling
        // thread.
        try (Arena tmpArena = Arena.ofConfined()) {
            // A new iterator is created on every call, so each call walks the query's current
            // matches from the start.
            MemorySegment iterSeg = flecs_h.ecs_query_iter(tmpArena, this.world.worldSeg(), this.querySeg);
            // A zero address means no iterator was produced. The code fails fast here instead of
            // passing a null pointer to ecs_iter_next.
            if (iterSeg.address() == 0) {
                throw new IllegalStateException("ecs_query_iter returned a null iterator");
            }

            // Resolve all 19 component handlers
            Component<A> componentA = this.world.componentRegistry().getComponent(componentClassA);
            // Each component is looked up once per call rather than once per row or per batch. A
            // class that is not registered fails here, before any rows are visited.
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
            Component<M> componentM = this.world.componentRegistry().getComponent(componentClassM);
            Component<N> componentN = this.world.componentRegistry().getComponent(componentClassN);
            Component<O> componentO = this.world.componentRegistry().getComponent(componentClassO);
            Component<P> componentP = this.world.componentRegistry().getComponent(componentClassP);
            Component<Q> componentQ = this.world.componentRegistry().getComponent(componentClassQ);
            Component<R> componentR = this.world.componentRegistry().getComponent(componentClassR);
            Component<S> componentS = this.world.componentRegistry().getComponent(componentClassS);

            // Get sizes for all 19 components
            long sizeA = componentA.size();
            // Each size is both the element size passed to ecs_field_w_size and the stride used to
            // step from row to row. It has to match the native layout of the component exactly, or
            // every row after the first is read from the wrong place.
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
            long sizeM = componentM.size();
            long sizeN = componentN.size();
            long sizeO = componentO.size();
            long sizeP = componentP.size();
            long sizeQ = componentQ.size();
            long sizeR = componentR.size();
            long sizeS = componentS.size();

            // One Iter object is reused for all batches instead of creating one per batch.
            // setIterSeg runs at the start of each batch so that whatever the callback reads
            // through it reflects that batch.
            Iter iter = new Iter(iterSeg, this.world);

            while (flecs_h.ecs_iter_next(iterSeg)) {
                iter.setIterSeg(iterSeg);
                // The byte index picks the query term, so componentClassA must match term 0,
                // componentClassB term 1, and so on up to term 18. Passing the classes in a
                // different order than the query terms makes the code read memory using the wrong
                // component's size and layout.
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
                // count is the number of rows in the current batch. A batch with count 0 runs the
                // row loop zero times, and the callback is not called for it.
                int count = ecs_iter_t.count(iterSeg);

                // ecs_field_is_self is false when the value comes from an entity other than the
                // one being iterated. In that case the field holds a single element instead of one
                // element per row. This is checked once per batch because it can differ between
                // batches of the same query.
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
                boolean isSelfM = flecs_h.ecs_field_is_self(iterSeg, (byte) 12);
                boolean isSelfN = flecs_h.ecs_field_is_self(iterSeg, (byte) 13);
                boolean isSelfO = flecs_h.ecs_field_is_self(iterSeg, (byte) 14);
                boolean isSelfP = flecs_h.ecs_field_is_self(iterSeg, (byte) 15);
                boolean isSelfQ = flecs_h.ecs_field_is_self(iterSeg, (byte) 16);
                boolean isSelfR = flecs_h.ecs_field_is_self(iterSeg, (byte) 17);
                boolean isSelfS = flecs_h.ecs_field_is_self(iterSeg, (byte) 18);

                // Rows are visited in native storage order within each batch.
                for (int i = 0; i < count; i++) {
                    // The offset is the row index times the component size when the field is owned
                    // by the row. For example, i = 3 with sizeA = 8 reads bytes 24 to 31. When the
                    // field is not self, the offset is always 0, so every row gets the same single
                    // value. The int index is widened to long before the multiply, so the byte
                    // offset does not overflow int. An address of 0 means this batch has no data
                    // for the field, and the callback then receives null for that component, so
                    // callbacks must accept null.
                    A componentInstanceA = (fieldA.address() == 0 ? null : componentA.read(fieldA, (isSelfA ? i : 0) * sizeA));
                    B componentInstanceB = (fieldB.address() == 0 ? null : componentB.read(fieldB, (isSelfB ? i : 0) * sizeB));
                    C componentInstanceC = (fieldC.address() == 0 ? null : componentC.read(fieldC, (isSelfC ? i : 0) * sizeC));
                    D componentInstanceD = (fieldD.address() == 0 ? null : componentD.read(fieldD, (isSelfD ? i : 0) * sizeD));
                    E componentInstanceE = (fieldE.address() == 0 ? null : componentE.read(fieldE, (isSelfE ? i : 0) * sizeE));
                    F componentInstanceF = (fieldF.address() == 0 ? null : componentF.read(fieldF, (isSelfF ? i : 0) * sizeF));
                    G componentInstanceG = (fieldG.address() == 0 ? null : componentG.read(fieldG, (isSelfG ? i : 0) * sizeG));
                    H componentInstanceH = (fieldH.address() == 0 ? null : componentH.read(fieldH, (isSelfH ? i : 0) * sizeH));
                    I componentInstanceI = (fieldI.address() == 0 ? null : componentI.read(fieldI, (isSelfI ? i : 0) * sizeI));
                    J componentInstanceJ = (fieldJ.address() == 0 ? null : componentJ.read(fieldJ, (isSelfJ ? i : 0) * sizeJ));
                    K componentInstanceK = (fieldK.address() == 0 ? null : componentK.read(fieldK, (isSelfK ? i : 0) * sizeK));
                    L componentInstanceL = (fieldL.address() == 0 ? null : componentL.read(fieldL, (isSelfL ? i : 0) * sizeL));
                    M componentInstanceM = (fieldM.address() == 0 ? null : componentM.read(fieldM, (isSelfM ? i : 0) * sizeM));
                    N componentInstanceN = (fieldN.address() == 0 ? null : componentN.read(fieldN, (isSelfN ? i : 0) * sizeN));
                    O componentInstanceO = (fieldO.address() == 0 ? null : componentO.read(fieldO, (isSelfO ? i : 0) * sizeO));
                    P componentInstanceP = (fieldP.address() == 0 ? null : componentP.read(fieldP, (isSelfP ? i : 0) * sizeP));
                    Q componentInstanceQ = (fieldQ.address() == 0 ? null : componentQ.read(fieldQ, (isSelfQ ? i : 0) * sizeQ));
                    R componentInstanceR = (fieldR.address() == 0 ? null : componentR.read(fieldR, (isSelfR ? i : 0) * sizeR));
                    S componentInstanceS = (fieldS.address() == 0 ? null : componentS.read(fieldS, (isSelfS ? i : 0) * sizeS));

                    // The callback receives the shared Iter and the row index within the current
                    // batch, not a global position. The index restarts at 0 for each batch.
                    callback.accept(iter, i,
                            componentInstanceA, componentInstanceB, componentInstanceC, componentInstanceD, componentInstanceE,
                            componentInstanceF, componentInstanceG, componentInstanceH, componentInstanceI, componentInstanceJ,
                            componentInstanceK, componentInstanceL, componentInstanceM, componentInstanceN, componentInstanceO,
                            componentInstanceP, componentInstanceQ, componentInstanceR, componentInstanceS
                    );
                }
            }
        }
    }

    /**
     * Finds the first entity that matches the given predicate for all 19 components.
     * @param <A> The type of the first component.
     * @param componentClassA Class of the first component.
     * @param componentClassB Class of the second component.
     * @param componentClassC Class of the third component.
     * @param componentClassD Class of the fourth component.
     * @param componentClassE Class of the fifth component.
     * @param componentClassF Class of the sixth component.
     * @param componentClassG Class of the seventh component.
     * @param componentClassH Class of the eighth component.
     * @param componentClassI Class of the ninth component.
     * @param componentClassJ Class of the tenth component.
     * @param componentClassK Class of the eleventh component.
     * @param componentClassL Class of the twelfth component.
     * @param componentClassM Class of the thirteenth component.
     * @param componentClassN Class of the fourteenth component.
     * @param componentClassO Class of the fifteenth component.
     * @param componentClassP Class of the sixteenth component.
     * @param componentClassQ Class of the seventeenth component.
     * @param componentClassR Class of the eighteenth component.
     * @param componentClassS Class of the nineteenth component.
     * @param predicate The predicate to evaluate.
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
     * @return The ID of the first matching entity, or 0L if none found.
     */
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S>
    long find(Class<A> componentClassA, Class<B> componentClassB,
              Class<C> componentClassC, Class<D> componentClassD,
              Class<E> componentClassE, Class<F> componentClassF,
              Class<G> componentClassG, Class<H> componentClassH,
              Class<I> componentClassI, Class<J> componentClassJ,
              Class<K> componentClassK, Class<L> componentClassL,
              Class<M> componentClassM, Class<N> componentClassN,
              Class<O> componentClassO, Class<P> componentClassP,
              Class<Q> componentClassQ, Class<R> componentClassR,
              Class<S> componentClassS,
              Component19Predicate<A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S> predicate) {
        // Rejects use after the query has been destroyed, before querySeg is handed to native
        // code. The method returns the first match in iteration order.
        this.checkDestroyed();

        try (Arena tmpArena = Arena.ofConfined()) {
            MemorySegment iterSeg = flecs_h.ecs_query_iter(tmpArena, this.world.worldSeg(), this.querySeg);
            if (iterSeg.address() == 0) {
                throw new IllegalStateException("ecs_query_iter returned a null iterator");
            }

            // Resolve all 19 component handlers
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
            Component<M> componentM = this.world.componentRegistry().getComponent(componentClassM);
            Component<N> componentN = this.world.componentRegistry().getComponent(componentClassN);
            Component<O> componentO = this.world.componentRegistry().getComponent(componentClassO);
            Component<P> componentP = this.world.componentRegistry().getComponent(componentClassP);
            Component<Q> componentQ = this.world.componentRegistry().getComponent(componentClassQ);
            Component<R> componentR = this.world.componentRegistry().getComponent(componentClassR);
            Component<S> componentS = this.world.componentRegistry().getComponent(componentClassS);

            // Get sizes for all 19 components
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
            long sizeM = componentM.size();
            long sizeN = componentN.size();
            long sizeO = componentO.size();
            long sizeP = componentP.size();
            long sizeQ = componentQ.size();
            long sizeR = componentR.size();
            long sizeS = componentS.size();

            while (flecs_h.ecs_iter_next(iterSeg)) {
                // The entities segment belongs to the current batch only. It is read at the same
                // row index i used for the component offsets, so the returned id lines up with the
                // components the predicate saw.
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
                boolean isSelfL = flecs_h.ecs_field_is_self(iterSeg, (byte) 11);
                boolean isSelfM = flecs_h.ecs_field_is_self(iterSeg, (byte) 12);
                boolean isSelfN = flecs_h.ecs_field_is_self(iterSeg, (byte) 13);
                boolean isSelfO = flecs_h.ecs_field_is_self(iterSeg, (byte) 14);
                boolean isSelfP = flecs_h.ecs_field_is_self(iterSeg, (byte) 15);
                boolean isSelfQ = flecs_h.ecs_field_is_self(iterSeg, (byte) 16);
                boolean isSelfR = flecs_h.ecs_field_is_self(iterSeg, (byte) 17);
                boolean isSelfS = flecs_h.ecs_field_is_self(iterSeg, (byte) 18);

                for (int i = 0; i < count; i++) {
                    // Same read rule as in each: the offset is i * size for self fields and 0 for
                    // shared ones, and the value is null when the field address is 0. The
                    // predicate must therefore accept null components.
                    A componentInstanceA = (fieldA.address() == 0 ? null : componentA.read(fieldA, (isSelfA ? i : 0) * sizeA));
                    B componentInstanceB = (fieldB.address() == 0 ? null : componentB.read(fieldB, (isSelfB ? i : 0) * sizeB));
                    C componentInstanceC = (fieldC.address() == 0 ? null : componentC.read(fieldC, (isSelfC ? i : 0) * sizeC));
                    D componentInstanceD = (fieldD.address() == 0 ? null : componentD.read(fieldD, (isSelfD ? i : 0) * sizeD));
                    E componentInstanceE = (fieldE.address() == 0 ? null : componentE.read(fieldE, (isSelfE ? i : 0) * sizeE));
                    F componentInstanceF = (fieldF.address() == 0 ? null : componentF.read(fieldF, (isSelfF ? i : 0) * sizeF));
                    G componentInstanceG = (fieldG.address() == 0 ? null : componentG.read(fieldG, (isSelfG ? i : 0) * sizeG));
                    H componentInstanceH = (fieldH.address() == 0 ? null : componentH.read(fieldH, (isSelfH ? i : 0) * sizeH));
                    I componentInstanceI = (fieldI.address() == 0 ? null : componentI.read(fieldI, (isSelfI ? i : 0) * sizeI));
                    J componentInstanceJ = (fieldJ.address() == 0 ? null : componentJ.read(fieldJ, (isSelfJ ? i : 0) * sizeJ));
                    K componentInstanceK = (fieldK.address() == 0 ? null : componentK.read(fieldK, (isSelfK ? i : 0) * sizeK));
                    L componentInstanceL = (fieldL.address() == 0 ? null : componentL.read(fieldL, (isSelfL ? i : 0) * sizeL));
                    M componentInstanceM = (fieldM.address() == 0 ? null : componentM.read(fieldM, (isSelfM ? i : 0) * sizeM));
                    N componentInstanceN = (fieldN.address() == 0 ? null : componentN.read(fieldN, (isSelfN ? i : 0) * sizeN));
                    O componentInstanceO = (fieldO.address() == 0 ? null : componentO.read(fieldO, (isSelfO ? i : 0) * sizeO));
                    P componentInstanceP = (fieldP.address() == 0 ? null : componentP.read(fieldP, (isSelfP ? i : 0) * sizeP));
                    Q componentInstanceQ = (fieldQ.address() == 0 ? null : componentQ.read(fieldQ, (isSelfQ ? i : 0) * sizeQ));
                    R componentInstanceR = (fieldR.address() == 0 ? null : componentR.read(fieldR, (isSelfR ? i : 0) * sizeR));
                    S componentInstanceS = (fieldS.address() == 0 ? null : componentS.read(fieldS, (isSelfS ? i : 0) * sizeS));

                    // Rows are tested in iteration order, and the first row for which the
                    // predicate returns true wins. Any later matches are never evaluated.
                    if (predicate.test(componentInstanceA, componentInstanceB, componentInstanceC, componentInstanceD, componentInstanceE,
                            componentInstanceF, componentInstanceG, componentInstanceH, componentInstanceI, componentInstanceJ,
                            componentInstanceK, componentInstanceL, componentInstanceM, componentInstanceN, componentInstanceO,
                            componentInstanceP, componentInstanceQ, componentInstanceR, componentInstanceS)) {

                        // Leaving the loop early skips the final ecs_iter_next call that would
                        // return false and release the iterator's resources, so the iterator has
                        // to be finished by hand before returning. The entity id is read from the
                        // entities segment captured for this batch, and that read does not touch
                        // the iterator.
                        flecs_h.ecs_iter_fini(iterSeg);
                        return entities.getAtIndex(ValueLayout.JAVA_LONG, i);
                    }
                }
            }

            // Reached only after ecs_iter_next has returned false, which already cleans up the
            // iterator, so no ecs_iter_fini call is made here. Because of this, a result of 0L
            // cannot tell apart "no entity matched" from "the query matched nothing at all".
            return 0L;
        }
    }
}
