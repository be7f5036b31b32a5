package io.github.meltevan.flecs;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;

/**
 * Fluent builder for creating systems (query callbacks run by the world).
 */
@SuppressWarnings("unchecked")
public abstract class SystemBuilderBase extends QueryTermBuilder<SystemBuilder> {

    /**
     * Native system descriptor; each() writes the generated run action into it before building.
     */
    protected final MemorySegment desc;

    /**
     * Iterate each entity with the given components.
     *
     * @param componentClassA the first component class
     * @param componentClassB the second component class
     * @param componentClassC the third component class
     * @param componentClassD the fourth component class
     * @param componentClassE the fifth component class
     * @param componentClassF the sixth component class
     * @param componentClassG the 7th component class
     * @param componentClassH the 8th component class
     * @param componentClassI the 9th component class
     * @param componentClassJ the 10th component class
     * @param componentClassK the 11th component class
     * @param componentClassL the 12th component class
     * @param componentClassM the 13th component class
     * @param componentClassN the 14th component class
     * @param componentClassO the 15th component class
     * @param componentClassP the 16th component class
     * @param componentClassQ the 17th component class
     * @param componentClassR the 18th component class
     * @param componentClassS the 19th component class
     * @return the built system
     *
     * @param <A> the first component type
     * @param <B> the second component type
     * @param <C> the third component type
     * @param <D> the fourth component type
     * @param <E> the fifth component type
     * @param <F> the sixth component type
     * @param <G> the 7th component type
     * @param <H> the 8th component type
     * @param <I> the 9th component type
     * @param <J> the 10th component type
     * @param <K> the 11th component type
     * @param <L> the 12th component type
     * @param <M> the 13th component type
     * @param <N> the 14th component type
     * @param <O> the 15th component type
     * @param <P> the 16th component type
     * @param <Q> the 17th component type
     * @param <R> the 18th component type
     * @param <S> the 19th component type
     */
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S> FlecsSystem each(
        Class<A> componentClassA, Class<B> componentClassB,
        Class<C> componentClassC, Class<D> componentClassD,
        Class<E> componentClassE, Class<F> componentClassF,
        Class<G> componentClassG, Class<H> componentClassH,
        Class<I> componentClassI, Class<J> componentClassJ,
        Class<K> componentClassK, Class<L> componentClassL,
        Class<M> componentClassM, Class<N> componentClassN,
        Class<O> componentClassO, Class<P> componentClassP,
        Class<Q> componentClassQ, Class<R> componentClassR,
        Class<S> componentClassS,
        Component19Callback<A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S> callback
    ) {
        // Components are looked up once, when the system is defined, and captured by the lambda,
        // so the registry is not consulted for each entity.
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

        // Sizes are read once here so the lambda captures plain longs. Each one is used both to
        // fetch its field and as that field's row stride.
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

        // The run action drives iteration itself, calling ecs_iter_next until no results remain,
        // and calls the callback once per row of each result. The stub is allocated in the world's
        // arena, so it stays callable only while that arena is open.
        MemorySegment callbackStub = ecs_run_action_t.allocate(it -> {
            while (flecs_h.ecs_iter_next(it)) {
                // Field indexes are positional. Index 0 is read with A's size and decoded by A's
                // component, and so on up to index 18 for S. The query's terms must line up with
                // the classes in that order, or the bytes are decoded as the wrong type.
                MemorySegment pA = flecs_h.ecs_field_w_size(it, sizeA, (byte) 0);
                MemorySegment pB = flecs_h.ecs_field_w_size(it, sizeB, (byte) 1);
                MemorySegment pC = flecs_h.ecs_field_w_size(it, sizeC, (byte) 2);
                MemorySegment pD = flecs_h.ecs_field_w_size(it, sizeD, (byte) 3);
                MemorySegment pE = flecs_h.ecs_field_w_size(it, sizeE, (byte) 4);
                MemorySegment pF = flecs_h.ecs_field_w_size(it, sizeF, (byte) 5);
                MemorySegment pG = flecs_h.ecs_field_w_size(it, sizeG, (byte) 6);
                MemorySegment pH = flecs_h.ecs_field_w_size(it, sizeH, (byte) 7);
                MemorySegment pI = flecs_h.ecs_field_w_size(it, sizeI, (byte) 8);
                MemorySegment pJ = flecs_h.ecs_field_w_size(it, sizeJ, (byte) 9);
                MemorySegment pK = flecs_h.ecs_field_w_size(it, sizeK, (byte) 10);
                MemorySegment pL = flecs_h.ecs_field_w_size(it, sizeL, (byte) 11);
                MemorySegment pM = flecs_h.ecs_field_w_size(it, sizeM, (byte) 12);
                MemorySegment pN = flecs_h.ecs_field_w_size(it, sizeN, (byte) 13);
                MemorySegment pO = flecs_h.ecs_field_w_size(it, sizeO, (byte) 14);
                MemorySegment pP = flecs_h.ecs_field_w_size(it, sizeP, (byte) 15);
                MemorySegment pQ = flecs_h.ecs_field_w_size(it, sizeQ, (byte) 16);
                MemorySegment pR = flecs_h.ecs_field_w_size(it, sizeR, (byte) 17);
                MemorySegment pS = flecs_h.ecs_field_w_size(it, sizeS, (byte) 18);
                // Number of rows in this result. Every self field is indexed from 0 up to count -
                // 1.
                int count = ecs_iter_t.count(it);

                // No table and no entities: run the callback once
                if (count == 0) {
                    MemorySegment table = ecs_iter_t.table(it);
                    // A zero table address together with count 0 marks a match that has no table
                    // to iterate.
                    if (table.address() == 0) {
                        // Forcing count to 1 makes the loop run once with i at 0, so every field
                        // is read at offset 0 and the callback still fires for a match that has no
                        // entities.
                        count = 1;
                    }
                }

                // ecs_field_is_self reports whether field n was matched on the iterated entities
                // themselves. When it was not, the field holds one value shared by every entity in
                // this result, so the loop below reads index 0 for every row instead of index i.
                boolean selfA = flecs_h.ecs_field_is_self(it, (byte) 0);
                boolean selfB = flecs_h.ecs_field_is_self(it, (byte) 1);
                boolean selfC = flecs_h.ecs_field_is_self(it, (byte) 2);
                boolean selfD = flecs_h.ecs_field_is_self(it, (byte) 3);
                boolean selfE = flecs_h.ecs_field_is_self(it, (byte) 4);
                boolean selfF = flecs_h.ecs_field_is_self(it, (byte) 5);
                boolean selfG = flecs_h.ecs_field_is_self(it, (byte) 6);
                boolean selfH = flecs_h.ecs_field_is_self(it, (byte) 7);
                boolean selfI = flecs_h.ecs_field_is_self(it, (byte) 8);
                boolean selfJ = flecs_h.ecs_field_is_self(it, (byte) 9);
                boolean selfK = flecs_h.ecs_field_is_self(it, (byte) 10);
                boolean selfL = flecs_h.ecs_field_is_self(it, (byte) 11);
                boolean selfM = flecs_h.ecs_field_is_self(it, (byte) 12);
                boolean selfN = flecs_h.ecs_field_is_self(it, (byte) 13);
                boolean selfO = flecs_h.ecs_field_is_self(it, (byte) 14);
                boolean selfP = flecs_h.ecs_field_is_self(it, (byte) 15);
                boolean selfQ = flecs_h.ecs_field_is_self(it, (byte) 16);
                boolean selfR = flecs_h.ecs_field_is_self(it, (byte) 17);
                boolean selfS = flecs_h.ecs_field_is_self(it, (byte) 18);

                for (int i = 0; i < count; i++) {
                    // The byte offset is the row times the component size, computed in long
                    // arithmetic because sizeA is a long. With sizeA 12 and i 3, a self field is
                    // read at byte 36, while a shared field is always read at byte 0. A zero
                    // address means the field has no data for this result, and the callback then
                    // gets null for that argument.
                    final A compA = (pA.address() != 0) ? componentA.read(pA, (selfA ? i : 0) * sizeA) : null;
                    final B compB = (pB.address() != 0) ? componentB.read(pB, (selfB ? i : 0) * sizeB) : null;
                    final C compC = (pC.address() != 0) ? componentC.read(pC, (selfC ? i : 0) * sizeC) : null;
                    final D compD = (pD.address() != 0) ? componentD.read(pD, (selfD ? i : 0) * sizeD) : null;
                    final E compE = (pE.address() != 0) ? componentE.read(pE, (selfE ? i : 0) * sizeE) : null;
                    final F compF = (pF.address() != 0) ? componentF.read(pF, (selfF ? i : 0) * sizeF) : null;
                    final G compG = (pG.address() != 0) ? componentG.read(pG, (selfG ? i : 0) * sizeG) : null;
                    final H compH = (pH.address() != 0) ? componentH.read(pH, (selfH ? i : 0) * sizeH) : null;
                    final I compI = (pI.address() != 0) ? componentI.read(pI, (selfI ? i : 0) * sizeI) : null;
                    final J compJ = (pJ.address() != 0) ? componentJ.read(pJ, (selfJ ? i : 0) * sizeJ) : null;
                    final K compK = (pK.address() != 0) ? componentK.read(pK, (selfK ? i : 0) * sizeK) : null;
                    final L compL = (pL.address() != 0) ? componentL.read(pL, (selfL ? i : 0) * sizeL) : null;
                    final M compM = (pM.address() != 0) ? componentM.read(pM, (selfM ? i : 0) * sizeM) : null;
                    final N compN = (pN.address() != 0) ? componentN.read(pN, (selfN ? i : 0) * sizeN) : null;
                    final O compO = (pO.address() != 0) ? componentO.read(pO, (selfO ? i : 0) * sizeO) : null;
                    final P compP = (pP.address() != 0) ? componentP.read(pP, (selfP ? i : 0) * sizeP) : null;
                    final Q compQ = (pQ.address() != 0) ? componentQ.read(pQ, (selfQ ? i : 0) * sizeQ) : null;
                    final R compR = (pR.address() != 0) ? componentR.read(pR, (selfR ? i : 0) * sizeR) : null;
                    final S compS = (pS.address() != 0) ? componentS.read(pS, (selfS ? i : 0) * sizeS) : null;

                    // All nineteen fields are read before each call, whether or not the callback
                    // uses them. Any field without data arrives as null.
                    callback.accept(compA, compB, compC, compD, compE, compF, compG, compH, compI, compJ, compK, compL, compM, compN, compO, compP, compQ, compR, compS);
                }
            }
        }, this.world.arena());

        // The run action is stored on the descriptor before build() below, so the descriptor
        // already carries this stub when the system is built.
        ecs_system_desc_t.run(this.desc, callbackStub);

        return build();
    }

    /**
     * Iterate each entity with the given components, passing the entity id to the callback.
     *
     * @param componentClassA the first component class
     * @param componentClassB the second component class
     * @param componentClassC the third component class
     * @param componentClassD the fourth component class
     * @param componentClassE the fifth component class
     * @param componentClassF the sixth component class
     * @param componentClassG the 7th component class
     * @param componentClassH the 8th component class
     * @param componentClassI the 9th component class
     * @param componentClassJ the 10th component class
     * @param componentClassK the 11th component class
     * @param componentClassL the 12th component class
     * @param componentClassM the 13th component class
     * @param componentClassN the 14th component class
     * @param componentClassO the 15th component class
     * @param componentClassP the 16th component class
     * @param componentClassQ the 17th component class
     * @param componentClassR the 18th component class
     * @param componentClassS the 19th component class
     * @return the built system
     *
     * @param <A> the first component type
     * @param <B> the second component type
     * @param <C> the third component type
     * @param <D> the fourth component type
     * @param <E> the fifth component type
     * @param <F> the sixth component type
     * @param <G> the 7th component type
     * @param <H> the 8th component type
     * @param <I> the 9th component type
     * @param <J> the 10th component type
     * @param <K> the 11th component type
     * @param <L> the 12th component type
     * @param <M> the 13th component type
     * @param <N> the 14th component type
     * @param <O> the 15th component type
     * @param <P> the 16th component type
     * @param <Q> the 17th component type
     * @param <R> the 18th component type
     * @param <S> the 19th component type
     */
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S> FlecsSystem each(
        Class<A> componentClassA, Class<B> componentClassB,
        Class<C> componentClassC, Class<D> componentClassD,
        Class<E> componentClassE, Class<F> componentClassF,
        Class<G> componentClassG, Class<H> componentClassH,
        Class<I> componentClassI, Class<J> componentClassJ,
        Class<K> componentClassK, Class<L> componentClassL,
        Class<M> componentClassM, Class<N> componentClassN,
        Class<O> componentClassO, Class<P> componentClassP,
        Class<Q> componentClassQ, Class<R> componentClassR,
        Class<S> componentClassS,
        Component19WithEntityCallback<A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S> callback
    ) {
        // Components are resolved once, at definition time, and captured by the lambda, as in the
        // overload without entity ids.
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

        // Sizes are captured once. Each is the stride used for its field's row offset.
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

        // Same iteration as the overload without entity ids, except that each row also passes its
        // entity id. The stub lives in the world's arena.
        MemorySegment callbackStub = ecs_run_action_t.allocate(it -> {
            while (flecs_h.ecs_iter_next(it)) {
                // The entities array is fetched per result, because each call to ecs_iter_next can
                // move to a different table with its own entity rows.
                MemorySegment entities = ecs_iter_t.entities(it);
                MemorySegment pA = flecs_h.ecs_field_w_size(it, sizeA, (byte) 0);
                MemorySegment pB = flecs_h.ecs_field_w_size(it, sizeB, (byte) 1);
                MemorySegment pC = flecs_h.ecs_field_w_size(it, sizeC, (byte) 2);
                MemorySegment pD = flecs_h.ecs_field_w_size(it, sizeD, (byte) 3);
                MemorySegment pE = flecs_h.ecs_field_w_size(it, sizeE, (byte) 4);
                MemorySegment pF = flecs_h.ecs_field_w_size(it, sizeF, (byte) 5);
                MemorySegment pG = flecs_h.ecs_field_w_size(it, sizeG, (byte) 6);
                MemorySegment pH = flecs_h.ecs_field_w_size(it, sizeH, (byte) 7);
                MemorySegment pI = flecs_h.ecs_field_w_size(it, sizeI, (byte) 8);
                MemorySegment pJ = flecs_h.ecs_field_w_size(it, sizeJ, (byte) 9);
                MemorySegment pK = flecs_h.ecs_field_w_size(it, sizeK, (byte) 10);
                MemorySegment pL = flecs_h.ecs_field_w_size(it, sizeL, (byte) 11);
                MemorySegment pM = flecs_h.ecs_field_w_size(it, sizeM, (byte) 12);
                MemorySegment pN = flecs_h.ecs_field_w_size(it, sizeN, (byte) 13);
                MemorySegment pO = flecs_h.ecs_field_w_size(it, sizeO, (byte) 14);
                MemorySegment pP = flecs_h.ecs_field_w_size(it, sizeP, (byte) 15);
                MemorySegment pQ = flecs_h.ecs_field_w_size(it, sizeQ, (byte) 16);
                MemorySegment pR = flecs_h.ecs_field_w_size(it, sizeR, (byte) 17);
                MemorySegment pS = flecs_h.ecs_field_w_size(it, sizeS, (byte) 18);
                // Unlike the overload without entity ids, count is not raised to 1 when there is
                // no table. A result with count 0 reads no entity id and never reaches the
                // callback.
                int count = ecs_iter_t.count(it);

                boolean selfA = flecs_h.ecs_field_is_self(it, (byte) 0);
                boolean selfB = flecs_h.ecs_field_is_self(it, (byte) 1);
                boolean selfC = flecs_h.ecs_field_is_self(it, (byte) 2);
                boolean selfD = flecs_h.ecs_field_is_self(it, (byte) 3);
                boolean selfE = flecs_h.ecs_field_is_self(it, (byte) 4);
                boolean selfF = flecs_h.ecs_field_is_self(it, (byte) 5);
                boolean selfG = flecs_h.ecs_field_is_self(it, (byte) 6);
                boolean selfH = flecs_h.ecs_field_is_self(it, (byte) 7);
                boolean selfI = flecs_h.ecs_field_is_self(it, (byte) 8);
                boolean selfJ = flecs_h.ecs_field_is_self(it, (byte) 9);
                boolean selfK = flecs_h.ecs_field_is_self(it, (byte) 10);
                boolean selfL = flecs_h.ecs_field_is_self(it, (byte) 11);
                boolean selfM = flecs_h.ecs_field_is_self(it, (byte) 12);
                boolean selfN = flecs_h.ecs_field_is_self(it, (byte) 13);
                boolean selfO = flecs_h.ecs_field_is_self(it, (byte) 14);
                boolean selfP = flecs_h.ecs_field_is_self(it, (byte) 15);
                boolean selfQ = flecs_h.ecs_field_is_self(it, (byte) 16);
                boolean selfR = flecs_h.ecs_field_is_self(it, (byte) 17);
                boolean selfS = flecs_h.ecs_field_is_self(it, (byte) 18);

                for (int i = 0; i < count; i++) {
                    // The entity id for row i is a 64-bit value from the iterator's entities
                    // array, taken from the same row index used for self fields.
                    long entityId = entities.getAtIndex(ValueLayout.JAVA_LONG, i);
                    final A compA = (pA.address() != 0) ? componentA.read(pA, (selfA ? i : 0) * sizeA) : null;
                    final B compB = (pB.address() != 0) ? componentB.read(pB, (selfB ? i : 0) * sizeB) : null;
                    final C compC = (pC.address() != 0) ? componentC.read(pC, (selfC ? i : 0) * sizeC) : null;
                    final D compD = (pD.address() != 0) ? componentD.read(pD, (selfD ? i : 0) * sizeD) : null;
                    final E compE = (pE.address() != 0) ? componentE.read(pE, (selfE ? i : 0) * sizeE) : null;
                    final F compF = (pF.address() != 0) ? componentF.read(pF, (selfF ? i : 0) * sizeF) : null;
                    final G compG = (pG.address() != 0) ? componentG.read(pG, (selfG ? i : 0) * sizeG) : null;
                    final H compH = (pH.address() != 0) ? componentH.read(pH, (selfH ? i : 0) * sizeH) : null;
                    final I compI = (pI.address() != 0) ? componentI.read(pI, (selfI ? i : 0) * sizeI) : null;
                    final J compJ = (pJ.address() != 0) ? componentJ.read(pJ, (selfJ ? i : 0) * sizeJ) : null;
                    final K compK = (pK.address() != 0) ? componentK.read(pK, (selfK ? i : 0) * sizeK) : null;
                    final L compL = (pL.address() != 0) ? componentL.read(pL, (selfL ? i : 0) * sizeL) : null;
                    final M compM = (pM.address() != 0) ? componentM.read(pM, (selfM ? i : 0) * sizeM) : null;
                    final N compN = (pN.address() != 0) ? componentN.read(pN, (selfN ? i : 0) * sizeN) : null;
                    final O compO = (pO.address() != 0) ? componentO.read(pO, (selfO ? i : 0) * sizeO) : null;
                    final P compP = (pP.address() != 0) ? componentP.read(pP, (selfP ? i : 0) * sizeP) : null;
                    final Q compQ = (pQ.address() != 0) ? componentQ.read(pQ, (selfQ ? i : 0) * sizeQ) : null;
                    final R compR = (pR.address() != 0) ? componentR.read(pR, (selfR ? i : 0) * sizeR) : null;
                    final S compS = (pS.address() != 0) ? componentS.read(pS, (selfS ? i : 0) * sizeS) : null;

                    // The callback receives the entity id first, then the components in the same
                    // order as the classes.
                    callback.accept(entityId, compA, compB, compC, compD, compE, compF, compG, compH, compI, compJ, compK, compL, compM, compN, compO, compP, compQ, compR, compS);
                }
            }
        }, this.world.arena());

        // The run action is stored on the descriptor before build() below, so the descriptor
        // already carries this stub when the system is built.
        ecs_system_desc_t.run(this.desc, callbackStub);

        return build();
    }

}
