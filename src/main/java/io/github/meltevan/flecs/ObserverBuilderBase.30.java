package io.github.meltevan.flecs;

import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;

/**
 * Base for observer builders that take a callback with sixteen typed components. The callback is
 * written into the observer descriptor held in desc, and build() then creates the observer from
 * it.
 */
public abstract class ObserverBuilderBase extends QueryTermBuilder<ObserverBuilder> {
    protected final MemorySegment desc;

    /**
     * Type parameter A is bound to field 0 and P to field 15, so the classes must be given in the
     * same order as the observer's terms. The action receives each row's entity id with the
     * sixteen values.
     */
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P> Observer each(
            Class<A> componentClassA, Class<B> componentClassB, Class<C> componentClassC, Class<D> componentClassD,
            Class<E> componentClassE, Class<F> componentClassF, Class<G> componentClassG, Class<H> componentClassH,
            Class<I> componentClassI, Class<J> componentClassJ, Class<K> componentClassK, Class<L> componentClassL,
            Class<M> componentClassM, Class<N> componentClassN, Class<O> componentClassO, Class<P> componentClassP,
            Component16WithEntityCallback<A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P> action) {
        // Components are looked up once, when the observer is built, not each time the callback
        // fires.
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

        // Sizes are read into locals so the native callback captures plain longs. Each size is the
        // row stride for its field and is also passed to ecs_field_w_size.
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

        // The upcall stub is allocated in the world arena, so it can only be called while that
        // arena is open. The arena must outlive the observer.
        MemorySegment callbackStub = ecs_iter_action_t.allocate((MemorySegment iterPtr) -> {
            MemorySegment entitiesArray = ecs_iter_t.entities(iterPtr);
            // The field index must match the position of the type parameter. A mismatch reads one
            // component's memory as another's.
            MemorySegment fieldA = flecs_h.ecs_field_w_size(iterPtr, sizeA, (byte) 0);
            MemorySegment fieldB = flecs_h.ecs_field_w_size(iterPtr, sizeB, (byte) 1);
            MemorySegment fieldC = flecs_h.ecs_field_w_size(iterPtr, sizeC, (byte) 2);
            MemorySegment fieldD = flecs_h.ecs_field_w_size(iterPtr, sizeD, (byte) 3);
            MemorySegment fieldE = flecs_h.ecs_field_w_size(iterPtr, sizeE, (byte) 4);
            MemorySegment fieldF = flecs_h.ecs_field_w_size(iterPtr, sizeF, (byte) 5);
            MemorySegment fieldG = flecs_h.ecs_field_w_size(iterPtr, sizeG, (byte) 6);
            MemorySegment fieldH = flecs_h.ecs_field_w_size(iterPtr, sizeH, (byte) 7);
            MemorySegment fieldI = flecs_h.ecs_field_w_size(iterPtr, sizeI, (byte) 8);
            MemorySegment fieldJ = flecs_h.ecs_field_w_size(iterPtr, sizeJ, (byte) 9);
            MemorySegment fieldK = flecs_h.ecs_field_w_size(iterPtr, sizeK, (byte) 10);
            MemorySegment fieldL = flecs_h.ecs_field_w_size(iterPtr, sizeL, (byte) 11);
            MemorySegment fieldM = flecs_h.ecs_field_w_size(iterPtr, sizeM, (byte) 12);
            MemorySegment fieldN = flecs_h.ecs_field_w_size(iterPtr, sizeN, (byte) 13);
            MemorySegment fieldO = flecs_h.ecs_field_w_size(iterPtr, sizeO, (byte) 14);
            MemorySegment fieldP = flecs_h.ecs_field_w_size(iterPtr, sizeP, (byte) 15);
            // When count is 0 the loop does not run and the action is never called.
            int count = ecs_iter_t.count(iterPtr);

            // A field that is not owned by the entity itself holds a single value shared by every
            // row. Such fields are read at index 0 instead of at index i.
            boolean selfA = flecs_h.ecs_field_is_self(iterPtr, (byte) 0);
            boolean selfB = flecs_h.ecs_field_is_self(iterPtr, (byte) 1);
            boolean selfC = flecs_h.ecs_field_is_self(iterPtr, (byte) 2);
            boolean selfD = flecs_h.ecs_field_is_self(iterPtr, (byte) 3);
            boolean selfE = flecs_h.ecs_field_is_self(iterPtr, (byte) 4);
            boolean selfF = flecs_h.ecs_field_is_self(iterPtr, (byte) 5);
            boolean selfG = flecs_h.ecs_field_is_self(iterPtr, (byte) 6);
            boolean selfH = flecs_h.ecs_field_is_self(iterPtr, (byte) 7);
            boolean selfI = flecs_h.ecs_field_is_self(iterPtr, (byte) 8);
            boolean selfJ = flecs_h.ecs_field_is_self(iterPtr, (byte) 9);
            boolean selfK = flecs_h.ecs_field_is_self(iterPtr, (byte) 10);
            boolean selfL = flecs_h.ecs_field_is_self(iterPtr, (byte) 11);
            boolean selfM = flecs_h.ecs_field_is_self(iterPtr, (byte) 12);
            boolean selfN = flecs_h.ecs_field_is_self(iterPtr, (byte) 13);
            boolean selfO = flecs_h.ecs_field_is_self(iterPtr, (byte) 14);
            boolean selfP = flecs_h.ecs_field_is_self(iterPtr, (byte) 15);

            for (int i = 0; i < count; i++) {
                // The entity id for row i is read as a 64-bit id from the iterator's entity array.
                long entityId = entitiesArray.getAtIndex(ValueLayout.JAVA_LONG, i);
                // A null field pointer, for example from an optional term with no match, is passed
                // to the action as null. Otherwise the byte offset is row × size, computed as a
                // long. With sizeA = 12 and i = 5, the offset is 60 for an owned field and 0 for a
                // shared one.
                A objA = (fieldA.address() == 0) ? null : compA.read(fieldA, (selfA ? i : 0) * sizeA);
                B objB = (fieldB.address() == 0) ? null : compB.read(fieldB, (selfB ? i : 0) * sizeB);
                C objC = (fieldC.address() == 0) ? null : compC.read(fieldC, (selfC ? i : 0) * sizeC);
                D objD = (fieldD.address() == 0) ? null : compD.read(fieldD, (selfD ? i : 0) * sizeD);
                E objE = (fieldE.address() == 0) ? null : compE.read(fieldE, (selfE ? i : 0) * sizeE);
                F objF = (fieldF.address() == 0) ? null : compF.read(fieldF, (selfF ? i : 0) * sizeF);
                G objG = (fieldG.address() == 0) ? null : compG.read(fieldG, (selfG ? i : 0) * sizeG);
                H objH = (fieldH.address() == 0) ? null : compH.read(fieldH, (selfH ? i : 0) * sizeH);
                I objI = (fieldI.address() == 0) ? null : compI.read(fieldI, (selfI ? i : 0) * sizeI);
                J objJ = (fieldJ.address() == 0) ? null : compJ.read(fieldJ, (selfJ ? i : 0) * sizeJ);
                K objK = (fieldK.address() == 0) ? null : compK.read(fieldK, (selfK ? i : 0) * sizeK);
                L objL = (fieldL.address() == 0) ? null : compL.read(fieldL, (selfL ? i : 0) * sizeL);
                M objM = (fieldM.address() == 0) ? null : compM.read(fieldM, (selfM ? i : 0) * sizeM);
                N objN = (fieldN.address() == 0) ? null : compN.read(fieldN, (selfN ? i : 0) * sizeN);
                O objO = (fieldO.address() == 0) ? null : compO.read(fieldO, (selfO ? i : 0) * sizeO);
                P objP = (fieldP.address() == 0) ? null : compP.read(fieldP, (selfP ? i : 0) * sizeP);

                // The action runs once per row, in row order, on the thread that invoked the
                // native callback.
                action.accept(entityId, objA, objB, objC, objD, objE, objF, objG, objH, objI, objJ, objK, objL, objM, objN, objO, objP);
            }
        }, this.world.arena());
        // Setting the callback must come before build(), which reads desc.
        ecs_observer_desc_t.callback(this.desc, callbackStub);
        return build();
    }

    /**
     * Same as the entity variant, except the action receives an Iter wrapper and the row index
     * instead of the entity id. Field order, null handling for absent fields and the shared-field
     * rule are the same.
     */
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P> Observer each(
            Class<A> componentClassA, Class<B> componentClassB, Class<C> componentClassC, Class<D> componentClassD,
            Class<E> componentClassE, Class<F> componentClassF, Class<G> componentClassG, Class<H> componentClassH,
            Class<I> componentClassI, Class<J> componentClassJ, Class<K> componentClassK, Class<L> componentClassL,
            Class<M> componentClassM, Class<N> componentClassN, Class<O> componentClassO, Class<P> componentClassP,
            Component16WithIterCallback<A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P> action) {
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

        // This stub is also tied to the world arena and must not be called after that arena
        // closes.
        MemorySegment callbackStub = ecs_iter_action_t.allocate((MemorySegment iterPtr) -> {
            // One wrapper is created per callback invocation and passed to every row of that
            // batch. It is tied to the native iterator of that invocation, so it should not be
            // kept after the action returns.
            Iter iterWrapper = iterFor(iterPtr);
            MemorySegment fieldA = flecs_h.ecs_field_w_size(iterPtr, sizeA, (byte) 0);
            MemorySegment fieldB = flecs_h.ecs_field_w_size(iterPtr, sizeB, (byte) 1);
            MemorySegment fieldC = flecs_h.ecs_field_w_size(iterPtr, sizeC, (byte) 2);
            MemorySegment fieldD = flecs_h.ecs_field_w_size(iterPtr, sizeD, (byte) 3);
            MemorySegment fieldE = flecs_h.ecs_field_w_size(iterPtr, sizeE, (byte) 4);
            MemorySegment fieldF = flecs_h.ecs_field_w_size(iterPtr, sizeF, (byte) 5);
            MemorySegment fieldG = flecs_h.ecs_field_w_size(iterPtr, sizeG, (byte) 6);
            MemorySegment fieldH = flecs_h.ecs_field_w_size(iterPtr, sizeH, (byte) 7);
            MemorySegment fieldI = flecs_h.ecs_field_w_size(iterPtr, sizeI, (byte) 8);
            MemorySegment fieldJ = flecs_h.ecs_field_w_size(iterPtr, sizeJ, (byte) 9);
            MemorySegment fieldK = flecs_h.ecs_field_w_size(iterPtr, sizeK, (byte) 10);
            MemorySegment fieldL = flecs_h.ecs_field_w_size(iterPtr, sizeL, (byte) 11);
            MemorySegment fieldM = flecs_h.ecs_field_w_size(iterPtr, sizeM, (byte) 12);
            MemorySegment fieldN = flecs_h.ecs_field_w_size(iterPtr, sizeN, (byte) 13);
            MemorySegment fieldO = flecs_h.ecs_field_w_size(iterPtr, sizeO, (byte) 14);
            MemorySegment fieldP = flecs_h.ecs_field_w_size(iterPtr, sizeP, (byte) 15);
            int count = ecs_iter_t.count(iterPtr);

            boolean selfA = flecs_h.ecs_field_is_self(iterPtr, (byte) 0);
            boolean selfB = flecs_h.ecs_field_is_self(iterPtr, (byte) 1);
            boolean selfC = flecs_h.ecs_field_is_self(iterPtr, (byte) 2);
            boolean selfD = flecs_h.ecs_field_is_self(iterPtr, (byte) 3);
            boolean selfE = flecs_h.ecs_field_is_self(iterPtr, (byte) 4);
            boolean selfF = flecs_h.ecs_field_is_self(iterPtr, (byte) 5);
            boolean selfG = flecs_h.ecs_field_is_self(iterPtr, (byte) 6);
            boolean selfH = flecs_h.ecs_field_is_self(iterPtr, (byte) 7);
            boolean selfI = flecs_h.ecs_field_is_self(iterPtr, (byte) 8);
            boolean selfJ = flecs_h.ecs_field_is_self(iterPtr, (byte) 9);
            boolean selfK = flecs_h.ecs_field_is_self(iterPtr, (byte) 10);
            boolean selfL = flecs_h.ecs_field_is_self(iterPtr, (byte) 11);
            boolean selfM = flecs_h.ecs_field_is_self(iterPtr, (byte) 12);
            boolean selfN = flecs_h.ecs_field_is_self(iterPtr, (byte) 13);
            boolean selfO = flecs_h.ecs_field_is_self(iterPtr, (byte) 14);
            boolean selfP = flecs_h.ecs_field_is_self(iterPtr, (byte) 15);

            // Row i here is the same index passed to the action, so the action can use it with the
            // wrapper to reach the same row.
            for (int i = 0; i < count; i++) {
                A objA = (fieldA.address() == 0) ? null : compA.read(fieldA, (selfA ? i : 0) * sizeA);
                B objB = (fieldB.address() == 0) ? null : compB.read(fieldB, (selfB ? i : 0) * sizeB);
                C objC = (fieldC.address() == 0) ? null : compC.read(fieldC, (selfC ? i : 0) * sizeC);
                D objD = (fieldD.address() == 0) ? null : compD.read(fieldD, (selfD ? i : 0) * sizeD);
                E objE = (fieldE.address() == 0) ? null : compE.read(fieldE, (selfE ? i : 0) * sizeE);
                F objF = (fieldF.address() == 0) ? null : compF.read(fieldF, (selfF ? i : 0) * sizeF);
                G objG = (fieldG.address() == 0) ? null : compG.read(fieldG, (selfG ? i : 0) * sizeG);
                H objH = (fieldH.address() == 0) ? null : compH.read(fieldH, (selfH ? i : 0) * sizeH);
                I objI = (fieldI.address() == 0) ? null : compI.read(fieldI, (selfI ? i : 0) * sizeI);
                J objJ = (fieldJ.address() == 0) ? null : compJ.read(fieldJ, (selfJ ? i : 0) * sizeJ);
                K objK = (fieldK.address() == 0) ? null : compK.read(fieldK, (selfK ? i : 0) * sizeK);
                L objL = (fieldL.address() == 0) ? null : compL.read(fieldL, (selfL ? i : 0) * sizeL);
                M objM = (fieldM.address() == 0) ? null : compM.read(fieldM, (selfM ? i : 0) * sizeM);
                N objN = (fieldN.address() == 0) ? null : compN.read(fieldN, (selfN ? i : 0) * sizeN);
                O objO = (fieldO.address() == 0) ? null : compO.read(fieldO, (selfO ? i : 0) * sizeO);
                P objP = (fieldP.address() == 0) ? null : compP.read(fieldP, (selfP ? i : 0) * sizeP);

                // The action gets the batch-wide wrapper plus the row index, then the sixteen
                // values in field order.
                action.accept(iterWrapper, i, objA, objB, objC, objD, objE, objF, objG, objH, objI, objJ, objK, objL, objM, objN, objO, objP);
            }
        }, this.world.arena());
        // As in the entity variant, the callback has to be in desc before build() creates the
        // observer.
        ecs_observer_desc_t.callback(this.desc, callbackStub);
        return build();
    }
}
