package io.github.meltevan.flecs;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;

/**
 * This abstract builder adds each() overloads that wrap a typed Java callback in a native
 * iteration action, store it in desc, and build the observer.
 */
public abstract class ObserverBuilderBase extends QueryTermBuilder<ObserverBuilder> {

    /**
     * The native observer descriptor. Each each() overload writes its callback into it before
     * calling build().
     */
    protected final MemorySegment desc;

    // --- ACTION: 19 Components ---
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S> Observer each(Class<A> componentClassA, Class<B> componentClassB, Class<C> componentClassC, Class<D> componentClassD, Class<E> componentClassE, Class<F> componentClassF, Class<G> componentClassG, Class<H> componentClassH, Class<I> componentClassI, Class<J> componentClassJ, Class<K> componentClassK, Class<L> componentClassL, Class<M> componentClassM, Class<N> componentClassN, Class<O> componentClassO, Class<P> componentClassP, Class<Q> componentClassQ, Class<R> componentClassR, Class<S> componentClassS, Component19Callback<A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S> callback) {
        // Resolve all 19 components up front, outside the upcall, so the per-event code only reads
        // memory and calls the callback.
        Component<A> compA = this.world.componentRegistry().getComponent(componentClassA);
        Component<B> compB = this.world.componentRegistry().getComponent(componentClassB);
        Component<C> compC = this.world.componentRegistry().getComponent(componentClassC);
        Component<D> compD = this.world.componentRegistry().getComponent(componentClassD);
        Component<E> compE = this.world.componentRegistry().getComponent(componentClassE);
        Component<F> compF = this.world.componentRegistry().getComponent(componentClassF);
        Component<G> compG = this.world.componentRegistry().getComponent(componentClassG);
        Component<H> compH = this.world.componentRegistry().getComponent(componentClassH);
        Component<I> compI = this.world.componentRegistry().getComponent(componentClassI);
        Component<J> compJ = this.world.componentRegistry().getComponent(componentClassJ);
        Component<K> compK = this.world.componentRegistry().getComponent(componentClassK);
        Component<L> compL = this.world.componentRegistry().getComponent(componentClassL);
        Component<M> compM = this.world.componentRegistry().getComponent(componentClassM);
        Component<N> compN = this.world.componentRegistry().getComponent(componentClassN);
        Component<O> compO = this.world.componentRegistry().getComponent(componentClassO);
        Component<P> compP = this.world.componentRegistry().getComponent(componentClassP);
        Component<Q> compQ = this.world.componentRegistry().getComponent(componentClassQ);
        Component<R> compR = this.world.componentRegistry().getComponent(componentClassR);
        Component<S> compS = this.world.componentRegistry().getComponent(componentClassS);

        // Each size is used twice: as the expected element size for ecs_field_w_size and as the
        // stride between rows of a self field.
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
        long sizeK = compK.size();
        long sizeL = compL.size();
        long sizeM = compM.size();
        long sizeN = compN.size();
        long sizeO = compO.size();
        long sizeP = compP.size();
        long sizeQ = compQ.size();
        long sizeR = compR.size();
        long sizeS = compS.size();

        // The lambda becomes a native upcall stub allocated in the world's arena. The stub stays
        // valid only while that arena is open. It captures the resolved components and sizes, so
        // the registry lookups happen once here and not on every event.
        MemorySegment dispatcher = ecs_iter_action_t.allocate((it) -> {
            // 1. Get the 19 columns
            MemorySegment colA = flecs_h.ecs_field_w_size(it, sizeA, (byte) 0);
            // The byte argument is the positional field index, so A..S map to fields 0..18. The
            // query's terms must appear in this same order, or each value would be read with
            // another component's size and layout.
            MemorySegment colB = flecs_h.ecs_field_w_size(it, sizeB, (byte) 1);
            MemorySegment colC = flecs_h.ecs_field_w_size(it, sizeC, (byte) 2);
            MemorySegment colD = flecs_h.ecs_field_w_size(it, sizeD, (byte) 3);
            MemorySegment colE = flecs_h.ecs_field_w_size(it, sizeE, (byte) 4);
            MemorySegment colF = flecs_h.ecs_field_w_size(it, sizeF, (byte) 5);
            MemorySegment colG = flecs_h.ecs_field_w_size(it, sizeG, (byte) 6);
            MemorySegment colH = flecs_h.ecs_field_w_size(it, sizeH, (byte) 7);
            MemorySegment colI = flecs_h.ecs_field_w_size(it, sizeI, (byte) 8);
            MemorySegment colJ = flecs_h.ecs_field_w_size(it, sizeJ, (byte) 9);
            MemorySegment colK = flecs_h.ecs_field_w_size(it, sizeK, (byte) 10);
            MemorySegment colL = flecs_h.ecs_field_w_size(it, sizeL, (byte) 11);
            MemorySegment colM = flecs_h.ecs_field_w_size(it, sizeM, (byte) 12);
            MemorySegment colN = flecs_h.ecs_field_w_size(it, sizeN, (byte) 13);
            MemorySegment colO = flecs_h.ecs_field_w_size(it, sizeO, (byte) 14);
            MemorySegment colP = flecs_h.ecs_field_w_size(it, sizeP, (byte) 15);
            MemorySegment colQ = flecs_h.ecs_field_w_size(it, sizeQ, (byte) 16);
            MemorySegment colR = flecs_h.ecs_field_w_size(it, sizeR, (byte) 17);
            MemorySegment colS = flecs_h.ecs_field_w_size(it, sizeS, (byte) 18);

            int count = ecs_iter_t.count(it);
            // An iteration with no entities and no table has no rows, but the event should still
            // reach the callback once. Forcing count to 1 runs the loop a single time, and every
            // field is then read at offset 0. Without this the callback would never fire for such
            // events.
            if (count == 0 && ecs_iter_t.table(it).address() == 0) count = 1;

            // 2. Check "is_self"
            boolean isSelfA = flecs_h.ecs_field_is_self(it, (byte) 0);
            // A field that is not self comes from an entity other than the one being iterated, so
            // it holds a single value. The read loop then uses index 0 for it instead of i.
            boolean isSelfB = flecs_h.ecs_field_is_self(it, (byte) 1);
            boolean isSelfC = flecs_h.ecs_field_is_self(it, (byte) 2);
            boolean isSelfD = flecs_h.ecs_field_is_self(it, (byte) 3);
            boolean isSelfE = flecs_h.ecs_field_is_self(it, (byte) 4);
            boolean isSelfF = flecs_h.ecs_field_is_self(it, (byte) 5);
            boolean isSelfG = flecs_h.ecs_field_is_self(it, (byte) 6);
            boolean isSelfH = flecs_h.ecs_field_is_self(it, (byte) 7);
            boolean isSelfI = flecs_h.ecs_field_is_self(it, (byte) 8);
            boolean isSelfJ = flecs_h.ecs_field_is_self(it, (byte) 9);
            boolean isSelfK = flecs_h.ecs_field_is_self(it, (byte) 10);
            boolean isSelfL = flecs_h.ecs_field_is_self(it, (byte) 11);
            boolean isSelfM = flecs_h.ecs_field_is_self(it, (byte) 12);
            boolean isSelfN = flecs_h.ecs_field_is_self(it, (byte) 13);
            boolean isSelfO = flecs_h.ecs_field_is_self(it, (byte) 14);
            boolean isSelfP = flecs_h.ecs_field_is_self(it, (byte) 15);
            boolean isSelfQ = flecs_h.ecs_field_is_self(it, (byte) 16);
            boolean isSelfR = flecs_h.ecs_field_is_self(it, (byte) 17);
            boolean isSelfS = flecs_h.ecs_field_is_self(it, (byte) 18);

            // 3. Callback loop
            for (int i = 0; i < count; i++) {
                // Pass null for fields without data; shared fields are read at index 0
                A valA = colA.address() == 0 ? null : compA.read(colA, (isSelfA ? i : 0) * sizeA);
                B valB = colB.address() == 0 ? null : compB.read(colB, (isSelfB ? i : 0) * sizeB);
                C valC = colC.address() == 0 ? null : compC.read(colC, (isSelfC ? i : 0) * sizeC);
                D valD = colD.address() == 0 ? null : compD.read(colD, (isSelfD ? i : 0) * sizeD);
                E valE = colE.address() == 0 ? null : compE.read(colE, (isSelfE ? i : 0) * sizeE);
                F valF = colF.address() == 0 ? null : compF.read(colF, (isSelfF ? i : 0) * sizeF);
                G valG = colG.address() == 0 ? null : compG.read(colG, (isSelfG ? i : 0) * sizeG);
                H valH = colH.address() == 0 ? null : compH.read(colH, (isSelfH ? i : 0) * sizeH);
                I valI = colI.address() == 0 ? null : compI.read(colI, (isSelfI ? i : 0) * sizeI);
                J valJ = colJ.address() == 0 ? null : compJ.read(colJ, (isSelfJ ? i : 0) * sizeJ);
                K valK = colK.address() == 0 ? null : compK.read(colK, (isSelfK ? i : 0) * sizeK);
                L valL = colL.address() == 0 ? null : compL.read(colL, (isSelfL ? i : 0) * sizeL);
                M valM = colM.address() == 0 ? null : compM.read(colM, (isSelfM ? i : 0) * sizeM);
                N valN = colN.address() == 0 ? null : compN.read(colN, (isSelfN ? i : 0) * sizeN);
                O valO = colO.address() == 0 ? null : compO.read(colO, (isSelfO ? i : 0) * sizeO);
                P valP = colP.address() == 0 ? null : compP.read(colP, (isSelfP ? i : 0) * sizeP);
                Q valQ = colQ.address() == 0 ? null : compQ.read(colQ, (isSelfQ ? i : 0) * sizeQ);
                R valR = colR.address() == 0 ? null : compR.read(colR, (isSelfR ? i : 0) * sizeR);
                S valS = colS.address() == 0 ? null : compS.read(colS, (isSelfS ? i : 0) * sizeS);

                // The callback runs once per row, with arguments in the same A..S order as the
                // class parameters. Any argument whose field has no data is null.
                callback.accept(valA, valB, valC, valD, valE, valF, valG, valH, valI, valJ, valK, valL, valM, valN, valO, valP, valQ, valR, valS);
            }
        }, this.world.arena());
        // The callback must be stored in the descriptor before build() runs, so the observer is
        // created with this dispatcher attached.
        ecs_observer_desc_t.callback(this.desc, dispatcher);
        return build();
    }


    // --- ACTION WITH ENTITY: 19 Components ---
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S> Observer each(Class<A> componentClassA, Class<B> componentClassB, Class<C> componentClassC, Class<D> componentClassD, Class<E> componentClassE, Class<F> componentClassF, Class<G> componentClassG, Class<H> componentClassH, Class<I> componentClassI, Class<J> componentClassJ, Class<K> componentClassK, Class<L> componentClassL, Class<M> componentClassM, Class<N> componentClassN, Class<O> componentClassO, Class<P> componentClassP, Class<Q> componentClassQ, Class<R> componentClassR, Class<S> componentClassS, Component19WithEntityCallback<A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S> callback) {
        // This does the same setup as the plain 19-component overload. The difference is that the
        // callback also receives the id of the entity for each row.
        Component<A> compA = this.world.componentRegistry().getComponent(componentClassA);
        Component<B> compB = this.world.componentRegistry().getComponent(componentClassB);
        Component<C> compC = this.world.componentRegistry().getComponent(componentClassC);
        Component<D> compD = this.world.componentRegistry().getComponent(componentClassD);
        Component<E> compE = this.world.componentRegistry().getComponent(componentClassE);
        Component<F> compF = this.world.componentRegistry().getComponent(componentClassF);
        Component<G> compG = this.world.componentRegistry().getComponent(componentClassG);
        Component<H> compH = this.world.componentRegistry().getComponent(componentClassH);
        Component<I> compI = this.world.componentRegistry().getComponent(componentClassI);
        Component<J> compJ = this.world.componentRegistry().getComponent(componentClassJ);
        Component<K> compK = this.world.componentRegistry().getComponent(componentClassK);
        Component<L> compL = this.world.componentRegistry().getComponent(componentClassL);
        Component<M> compM = this.world.componentRegistry().getComponent(componentClassM);
        Component<N> compN = this.world.componentRegistry().getComponent(componentClassN);
        Component<O> compO = this.world.componentRegistry().getComponent(componentClassO);
        Component<P> compP = this.world.componentRegistry().getComponent(componentClassP);
        Component<Q> compQ = this.world.componentRegistry().getComponent(componentClassQ);
        Component<R> compR = this.world.componentRegistry().getComponent(componentClassR);
        Component<S> compS = this.world.componentRegistry().getComponent(componentClassS);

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
        long sizeK = compK.size();
        long sizeL = compL.size();
        long sizeM = compM.size();
        long sizeN = compN.size();
        long sizeO = compO.size();
        long sizeP = compP.size();
        long sizeQ = compQ.size();
        long sizeR = compR.size();
        long sizeS = compS.size();

        MemorySegment dispatcher = ecs_iter_action_t.allocate((it) -> {
            // The entity array is fetched once per invocation and indexed per row in the loop
            // below.
            MemorySegment eEntities = ecs_iter_t.entities(it);

            MemorySegment colA = flecs_h.ecs_field_w_size(it, sizeA, (byte) 0);
            MemorySegment colB = flecs_h.ecs_field_w_size(it, sizeB, (byte) 1);
            MemorySegment colC = flecs_h.ecs_field_w_size(it, sizeC, (byte) 2);
            MemorySegment colD = flecs_h.ecs_field_w_size(it, sizeD, (byte) 3);
            MemorySegment colE = flecs_h.ecs_field_w_size(it, sizeE, (byte) 4);
            MemorySegment colF = flecs_h.ecs_field_w_size(it, sizeF, (byte) 5);
            MemorySegment colG = flecs_h.ecs_field_w_size(it, sizeG, (byte) 6);
            MemorySegment colH = flecs_h.ecs_field_w_size(it, sizeH, (byte) 7);
            MemorySegment colI = flecs_h.ecs_field_w_size(it, sizeI, (byte) 8);
            MemorySegment colJ = flecs_h.ecs_field_w_size(it, sizeJ, (byte) 9);
            MemorySegment colK = flecs_h.ecs_field_w_size(it, sizeK, (byte) 10);
            MemorySegment colL = flecs_h.ecs_field_w_size(it, sizeL, (byte) 11);
            MemorySegment colM = flecs_h.ecs_field_w_size(it, sizeM, (byte) 12);
            MemorySegment colN = flecs_h.ecs_field_w_size(it, sizeN, (byte) 13);
            MemorySegment colO = flecs_h.ecs_field_w_size(it, sizeO, (byte) 14);
            MemorySegment colP = flecs_h.ecs_field_w_size(it, sizeP, (byte) 15);
            MemorySegment colQ = flecs_h.ecs_field_w_size(it, sizeQ, (byte) 16);
            MemorySegment colR = flecs_h.ecs_field_w_size(it, sizeR, (byte) 17);
            MemorySegment colS = flecs_h.ecs_field_w_size(it, sizeS, (byte) 18);

            // Here count is used as reported, so an iteration with zero entities calls the
            // callback zero times.
            int count = ecs_iter_t.count(it);

            boolean isSelfA = flecs_h.ecs_field_is_self(it, (byte) 0);
            boolean isSelfB = flecs_h.ecs_field_is_self(it, (byte) 1);
            boolean isSelfC = flecs_h.ecs_field_is_self(it, (byte) 2);
            boolean isSelfD = flecs_h.ecs_field_is_self(it, (byte) 3);
            boolean isSelfE = flecs_h.ecs_field_is_self(it, (byte) 4);
            boolean isSelfF = flecs_h.ecs_field_is_self(it, (byte) 5);
            boolean isSelfG = flecs_h.ecs_field_is_self(it, (byte) 6);
            boolean isSelfH = flecs_h.ecs_field_is_self(it, (byte) 7);
            boolean isSelfI = flecs_h.ecs_field_is_self(it, (byte) 8);
            boolean isSelfJ = flecs_h.ecs_field_is_self(it, (byte) 9);
            boolean isSelfK = flecs_h.ecs_field_is_self(it, (byte) 10);
            boolean isSelfL = flecs_h.ecs_field_is_self(it, (byte) 11);
            boolean isSelfM = flecs_h.ecs_field_is_self(it, (byte) 12);
            boolean isSelfN = flecs_h.ecs_field_is_self(it, (byte) 13);
            boolean isSelfO = flecs_h.ecs_field_is_self(it, (byte) 14);
            boolean isSelfP = flecs_h.ecs_field_is_self(it, (byte) 15);
            boolean isSelfQ = flecs_h.ecs_field_is_self(it, (byte) 16);
            boolean isSelfR = flecs_h.ecs_field_is_self(it, (byte) 17);
            boolean isSelfS = flecs_h.ecs_field_is_self(it, (byte) 18);

            for (int i = 0; i < count; i++) {
                // The entity ids are read as 8-byte longs, so row i is at byte offset i * 8. For
                // example, i = 2 reads bytes 16 to 23.
                long entityId = eEntities.getAtIndex(ValueLayout.JAVA_LONG, i);

                A valA = colA.address() == 0 ? null : compA.read(colA, (isSelfA ? i : 0) * sizeA);
                B valB = colB.address() == 0 ? null : compB.read(colB, (isSelfB ? i : 0) * sizeB);
                C valC = colC.address() == 0 ? null : compC.read(colC, (isSelfC ? i : 0) * sizeC);
                D valD = colD.address() == 0 ? null : compD.read(colD, (isSelfD ? i : 0) * sizeD);
                E valE = colE.address() == 0 ? null : compE.read(colE, (isSelfE ? i : 0) * sizeE);
                F valF = colF.address() == 0 ? null : compF.read(colF, (isSelfF ? i : 0) * sizeF);
                G valG = colG.address() == 0 ? null : compG.read(colG, (isSelfG ? i : 0) * sizeG);
                H valH = colH.address() == 0 ? null : compH.read(colH, (isSelfH ? i : 0) * sizeH);
                I valI = colI.address() == 0 ? null : compI.read(colI, (isSelfI ? i : 0) * sizeI);
                J valJ = colJ.address() == 0 ? null : compJ.read(colJ, (isSelfJ ? i : 0) * sizeJ);
                K valK = colK.address() == 0 ? null : compK.read(colK, (isSelfK ? i : 0) * sizeK);
                L valL = colL.address() == 0 ? null : compL.read(colL, (isSelfL ? i : 0) * sizeL);
                M valM = colM.address() == 0 ? null : compM.read(colM, (isSelfM ? i : 0) * sizeM);
                N valN = colN.address() == 0 ? null : compN.read(colN, (isSelfN ? i : 0) * sizeN);
                O valO = colO.address() == 0 ? null : compO.read(colO, (isSelfO ? i : 0) * sizeO);
                P valP = colP.address() == 0 ? null : compP.read(colP, (isSelfP ? i : 0) * sizeP);
                Q valQ = colQ.address() == 0 ? null : compQ.read(colQ, (isSelfQ ? i : 0) * sizeQ);
                R valR = colR.address() == 0 ? null : compR.read(colR, (isSelfR ? i : 0) * sizeR);
                S valS = colS.address() == 0 ? null : compS.read(colS, (isSelfS ? i : 0) * sizeS);

                // The entity id comes first, followed by the values in the same A..S order. Null
                // is passed wherever a field has no data.
                callback.accept(entityId, valA, valB, valC, valD, valE, valF, valG, valH, valI, valJ, valK, valL, valM, valN, valO, valP, valQ, valR, valS);
            }
        }, this.world.arena());
        // The dispatcher must be set on the descriptor before build(), as in the plain overload.
        ecs_observer_desc_t.callback(this.desc, dispatcher);
        return build();
    }
}
