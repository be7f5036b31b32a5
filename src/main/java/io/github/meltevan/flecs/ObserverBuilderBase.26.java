package io.github.meltevan.flecs;

import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;

/**
 * Adds the fifteen-component each overloads to the observer builder. Each overload installs a
 * native iterator callback in desc and then builds the observer.
 */
public abstract class ObserverBuilderBase extends QueryTermBuilder<ObserverBuilder> {
    protected final MemorySegment desc;

    /**
     * Class arguments map in order to fields 0 to 14, so they must follow the order of the
     * observer's terms. Calling this finishes the builder and returns the built Observer.
     */
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O> Observer each(
        Class<A> classA, Class<B> classB, Class<C> classC, Class<D> classD, Class<E> classE,
        Class<F> classF, Class<G> classG, Class<H> classH, Class<I> classI, Class<J> classJ,
        Class<K> classK, Class<L> classL, Class<M> classM, Class<N> classN, Class<O> classO,
        Component15WithEntityCallback<A, B, C, D, E, F, G, H, I, J, K, L, M, N, O> callback) {

        // Components are resolved once, when the observer is built, rather than on every native
        // invocation.
        Component<A> cA = world.componentRegistry().getComponent(classA);
        Component<B> cB = world.componentRegistry().getComponent(classB);
        Component<C> cC = world.componentRegistry().getComponent(classC);
        Component<D> cD = world.componentRegistry().getComponent(classD);
        Component<E> cE = world.componentRegistry().getComponent(classE);
        Component<F> cF = world.componentRegistry().getComponent(classF);
        Component<G> cG = world.componentRegistry().getComponent(classG);
        Component<H> cH = world.componentRegistry().getComponent(classH);
        Component<I> cI = world.componentRegistry().getComponent(classI);
        Component<J> cJ = world.componentRegistry().getComponent(classJ);
        Component<K> cK = world.componentRegistry().getComponent(classK);
        Component<L> cL = world.componentRegistry().getComponent(classL);
        Component<M> cM = world.componentRegistry().getComponent(classM);
        Component<N> cN = world.componentRegistry().getComponent(classN);
        Component<O> cO = world.componentRegistry().getComponent(classO);

        // Sizes are captured as longs before the lambda, so each row offset is plain arithmetic in
        // the callback.
        long sA = cA.size();
        long sB = cB.size();
        long sC = cC.size();
        long sD = cD.size();
        long sE = cE.size();
        long sF = cF.size();
        long sG = cG.size();
        long sH = cH.size();
        long sI = cI.size();
        long sJ = cJ.size();
        long sK = cK.size();
        long sL = cL.size();
        long sM = cM.size();
        long sN = cN.size();
        long sO = cO.size();

        // The upcall stub is allocated in the world's arena. It stays callable only while that
        // arena is open, which must outlive the observer.
        MemorySegment stub = ecs_iter_action_t.allocate(it -> {
            MemorySegment entities = ecs_iter_t.entities(it);
            // Field indices are passed as bytes and must match the term order. Field 0 pairs with
            // classA and size sA.
            MemorySegment fA = flecs_h.ecs_field_w_size(it, sA, (byte) 0);
            MemorySegment fB = flecs_h.ecs_field_w_size(it, sB, (byte) 1);
            MemorySegment fC = flecs_h.ecs_field_w_size(it, sC, (byte) 2);
            MemorySegment fD = flecs_h.ecs_field_w_size(it, sD, (byte) 3);
            MemorySegment fE = flecs_h.ecs_field_w_size(it, sE, (byte) 4);
            MemorySegment fF = flecs_h.ecs_field_w_size(it, sF, (byte) 5);
            MemorySegment fG = flecs_h.ecs_field_w_size(it, sG, (byte) 6);
            MemorySegment fH = flecs_h.ecs_field_w_size(it, sH, (byte) 7);
            MemorySegment fI = flecs_h.ecs_field_w_size(it, sI, (byte) 8);
            MemorySegment fJ = flecs_h.ecs_field_w_size(it, sJ, (byte) 9);
            MemorySegment fK = flecs_h.ecs_field_w_size(it, sK, (byte) 10);
            MemorySegment fL = flecs_h.ecs_field_w_size(it, sL, (byte) 11);
            MemorySegment fM = flecs_h.ecs_field_w_size(it, sM, (byte) 12);
            MemorySegment fN = flecs_h.ecs_field_w_size(it, sN, (byte) 13);
            MemorySegment fO = flecs_h.ecs_field_w_size(it, sO, (byte) 14);
            // When count is zero, the loop below never runs and the callback is not invoked.
            int count = ecs_iter_t.count(it);

            // The self flags are fixed for the whole batch, so they are read once and not once per
            // row.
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

            // Index i is the row within the current batch only, not a global entity index.
            for (int i = 0; i < count; i++) {
                // Entity ids are 64-bit, so the entities array is read with an 8-byte stride.
                long entityId = entities.getAtIndex(ValueLayout.JAVA_LONG, i);

                // A field that is not owned by the entity holds one shared value at offset 0
                A a = (fA.address() != 0) ? cA.read(fA, (selfA ? i : 0) * sA) : null;
                // A field address of zero means the field has no data in this batch, and the
                // callback receives null. For example, with selfB true, sB = 16 and i = 2, the
                // value is read at byte offset 32.
                B b = (fB.address() != 0) ? cB.read(fB, (selfB ? i : 0) * sB) : null;
                C c = (fC.address() != 0) ? cC.read(fC, (selfC ? i : 0) * sC) : null;
                D d = (fD.address() != 0) ? cD.read(fD, (selfD ? i : 0) * sD) : null;
                E e = (fE.address() != 0) ? cE.read(fE, (selfE ? i : 0) * sE) : null;
                F f = (fF.address() != 0) ? cF.read(fF, (selfF ? i : 0) * sF) : null;
                G g = (fG.address() != 0) ? cG.read(fG, (selfG ? i : 0) * sG) : null;
                H h = (fH.address() != 0) ? cH.read(fH, (selfH ? i : 0) * sH) : null;
                I ii = (fI.address() != 0) ? cI.read(fI, (selfI ? i : 0) * sI) : null;
                J jj = (fJ.address() != 0) ? cJ.read(fJ, (selfJ ? i : 0) * sJ) : null;
                K k = (fK.address() != 0) ? cK.read(fK, (selfK ? i : 0) * sK) : null;
                L l = (fL.address() != 0) ? cL.read(fL, (selfL ? i : 0) * sL) : null;
                M m = (fM.address() != 0) ? cM.read(fM, (selfM ? i : 0) * sM) : null;
                N n = (fN.address() != 0) ? cN.read(fN, (selfN ? i : 0) * sN) : null;
                O o = (fO.address() != 0) ? cO.read(fO, (selfO ? i : 0) * sO) : null;

                // The callback receives arguments in the same order as the class arguments, after
                // the entity id.
                callback.accept(entityId, a, b, c, d, e, f, g, h, ii, jj, k, l, m, n, o);
            }
        }, world.arena());

        // The callback must be stored in desc before build(), which creates the native observer
        // from desc.
        ecs_observer_desc_t.callback(desc, stub);
        return build();
    }

    /**
     * Same as the entity overload, except the callback receives the shared Iter and the row index
     * instead of the entity id.
     */
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O> Observer each(
        Class<A> classA, Class<B> classB, Class<C> classC, Class<D> classD, Class<E> classE,
        Class<F> classF, Class<G> classG, Class<H> classH, Class<I> classI, Class<J> classJ,
        Class<K> classK, Class<L> classL, Class<M> classM, Class<N> classN, Class<O> classO,
        Component15WithIterCallback<A, B, C, D, E, F, G, H, I, J, K, L, M, N, O> callback) {

        Component<A> cA = world.componentRegistry().getComponent(classA);
        Component<B> cB = world.componentRegistry().getComponent(classB);
        Component<C> cC = world.componentRegistry().getComponent(classC);
        Component<D> cD = world.componentRegistry().getComponent(classD);
        Component<E> cE = world.componentRegistry().getComponent(classE);
        Component<F> cF = world.componentRegistry().getComponent(classF);
        Component<G> cG = world.componentRegistry().getComponent(classG);
        Component<H> cH = world.componentRegistry().getComponent(classH);
        Component<I> cI = world.componentRegistry().getComponent(classI);
        Component<J> cJ = world.componentRegistry().getComponent(classJ);
        Component<K> cK = world.componentRegistry().getComponent(classK);
        Component<L> cL = world.componentRegistry().getComponent(classL);
        Component<M> cM = world.componentRegistry().getComponent(classM);
        Component<N> cN = world.componentRegistry().getComponent(classN);
        Component<O> cO = world.componentRegistry().getComponent(classO);

        long sA = cA.size();
        long sB = cB.size();
        long sC = cC.size();
        long sD = cD.size();
        long sE = cE.size();
        long sF = cF.size();
        long sG = cG.size();
        long sH = cH.size();
        long sI = cI.size();
        long sJ = cJ.size();
        long sK = cK.size();
        long sL = cL.size();
        long sM = cM.size();
        long sN = cN.size();
        long sO = cO.size();

        MemorySegment stub = ecs_iter_action_t.allocate(it -> {
            // One Iter wrapper is created per native invocation and shared by every row of that
            // batch. It is only meaningful inside the callback.
            Iter iter = iterFor(it);

            // Field indices 0 to 14 must match the term order and the order of the class
            // arguments.
            MemorySegment fA = flecs_h.ecs_field_w_size(it, sA, (byte) 0);
            MemorySegment fB = flecs_h.ecs_field_w_size(it, sB, (byte) 1);
            MemorySegment fC = flecs_h.ecs_field_w_size(it, sC, (byte) 2);
            MemorySegment fD = flecs_h.ecs_field_w_size(it, sD, (byte) 3);
            MemorySegment fE = flecs_h.ecs_field_w_size(it, sE, (byte) 4);
            MemorySegment fF = flecs_h.ecs_field_w_size(it, sF, (byte) 5);
            MemorySegment fG = flecs_h.ecs_field_w_size(it, sG, (byte) 6);
            MemorySegment fH = flecs_h.ecs_field_w_size(it, sH, (byte) 7);
            MemorySegment fI = flecs_h.ecs_field_w_size(it, sI, (byte) 8);
            MemorySegment fJ = flecs_h.ecs_field_w_size(it, sJ, (byte) 9);
            MemorySegment fK = flecs_h.ecs_field_w_size(it, sK, (byte) 10);
            MemorySegment fL = flecs_h.ecs_field_w_size(it, sL, (byte) 11);
            MemorySegment fM = flecs_h.ecs_field_w_size(it, sM, (byte) 12);
            MemorySegment fN = flecs_h.ecs_field_w_size(it, sN, (byte) 13);
            MemorySegment fO = flecs_h.ecs_field_w_size(it, sO, (byte) 14);
            int count = ecs_iter_t.count(it);

            // A field that is not self holds one shared value, so every row reads offset 0 of that
            // field.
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

            for (int i = 0; i < count; i++) {
                // A zero field address gives null. A self field with sA = 4 and i = 5 is read at
                // byte offset 20.
                A a = (fA.address() != 0) ? cA.read(fA, (selfA ? i : 0) * sA) : null;
                B b = (fB.address() != 0) ? cB.read(fB, (selfB ? i : 0) * sB) : null;
                C c = (fC.address() != 0) ? cC.read(fC, (selfC ? i : 0) * sC) : null;
                D d = (fD.address() != 0) ? cD.read(fD, (selfD ? i : 0) * sD) : null;
                E e = (fE.address() != 0) ? cE.read(fE, (selfE ? i : 0) * sE) : null;
                F f = (fF.address() != 0) ? cF.read(fF, (selfF ? i : 0) * sF) : null;
                G g = (fG.address() != 0) ? cG.read(fG, (selfG ? i : 0) * sG) : null;
                H h = (fH.address() != 0) ? cH.read(fH, (selfH ? i : 0) * sH) : null;
                I idx = (fI.address() != 0) ? cI.read(fI, (selfI ? i : 0) * sI) : null;
                J j = (fJ.address() != 0) ? cJ.read(fJ, (selfJ ? i : 0) * sJ) : null;
                K k = (fK.address() != 0) ? cK.read(fK, (selfK ? i : 0) * sK) : null;
                L l = (fL.address() != 0) ? cL.read(fL, (selfL ? i : 0) * sL) : null;
                M m = (fM.address() != 0) ? cM.read(fM, (selfM ? i : 0) * sM) : null;
                N n = (fN.address() != 0) ? cN.read(fN, (selfN ? i : 0) * sN) : null;
                O o = (fO.address() != 0) ? cO.read(fO, (selfO ? i : 0) * sO) : null;

                // The row index lets the callback match these values to the entity at position i
                // in the iterator.
                callback.accept(iter, i, a, b, c, d, e, f, g, h, idx, j, k, l, m, n, o);
            }
        }, world.arena());

        // The callback is set on desc before build(), which reads desc to create the observer.
        ecs_observer_desc_t.callback(desc, stub);
        return build();
    }

}
