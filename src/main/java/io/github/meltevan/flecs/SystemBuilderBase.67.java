package io.github.meltevan.flecs;

import java.lang.foreign.MemorySegment;

/**
 * Shared base for system builders. It holds the native system descriptor that the each overloads
 * fill in before registering.
 */
public abstract class SystemBuilderBase extends QueryTermBuilder<SystemBuilder> {

    /**
     * Native ecs_system_desc_t that build() registers. each writes its run action here.
     */
    protected final MemorySegment desc;

    /** Build and register a system that iterates over twenty-three components. */
    public <A, B, C,
            D, E, F,
            G, H, I,
            J, K, L,
            M, N, O,
            P, Q, R,
            S, T, U,
            V, W> FlecsSystem each(Class<A> classA, Class<B> classB, Class<C> classC,
                                   Class<D> classD, Class<E> classE, Class<F> classF,
                                   Class<G> classG, Class<H> classH, Class<I> classI,
                                   Class<J> classJ, Class<K> classK, Class<L> classL,
                                   Class<M> classM, Class<N> classN, Class<O> classO,
                                   Class<P> classP, Class<Q> classQ, Class<R> classR,
                                   Class<S> classS, Class<T> classT, Class<U> classU,
                                   Class<V> classV, Class<W> classW,
                                   Component23Callback<A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W> callback) {
        // Components are looked up once while the system is built, not on every run. The lambda
        // captures the results.
        Component<A> compA = this.world.componentRegistry().getComponent(classA);
        Component<B> compB = this.world.componentRegistry().getComponent(classB);
        Component<C> compC = this.world.componentRegistry().getComponent(classC);
        Component<D> compD = this.world.componentRegistry().getComponent(classD);
        Component<E> compE = this.world.componentRegistry().getComponent(classE);
        Component<F> compF = this.world.componentRegistry().getComponent(classF);
        Component<G> compG = this.world.componentRegistry().getComponent(classG);
        Component<H> compH = this.world.componentRegistry().getComponent(classH);
        Component<I> compI = this.world.componentRegistry().getComponent(classI);
        Component<J> compJ = this.world.componentRegistry().getComponent(classJ);
        Component<K> compK = this.world.componentRegistry().getComponent(classK);
        Component<L> compL = this.world.componentRegistry().getComponent(classL);
        Component<M> compM = this.world.componentRegistry().getComponent(classM);
        Component<N> compN = this.world.componentRegistry().getComponent(classN);
        Component<O> compO = this.world.componentRegistry().getComponent(classO);
        Component<P> compP = this.world.componentRegistry().getComponent(classP);
        Component<Q> compQ = this.world.componentRegistry().getComponent(classQ);
        Component<R> compR = this.world.componentRegistry().getComponent(classR);
        Component<S> compS = this.world.componentRegistry().getComponent(classS);
        Component<T> compT = this.world.componentRegistry().getComponent(classT);
        Component<U> compU = this.world.componentRegistry().getComponent(classU);
        Component<V> compV = this.world.componentRegistry().getComponent(classV);
        Component<W> compW = this.world.componentRegistry().getComponent(classW);

        // Sizes are fetched once and captured by the lambda. They serve both as the element size
        // for ecs_field_w_size and as the stride for row offsets.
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
        long sizeT = compT.size();
        long sizeU = compU.size();
        long sizeV = compV.size();
        long sizeW = compW.size();

        // Installed as a run action, this lambda drives the iterator itself and loops until
        // ecs_iter_next returns false. The upcall stub is allocated in the world's arena, so it
        // lives as long as that arena.
        MemorySegment stub = ecs_run_action_t.allocate(itPtr -> {
            while (flecs_h.ecs_iter_next(itPtr)) {
                // Field index k is read with the kth class's size, so the query's kth term must be
                // that class's component. Reordering the terms or the arguments reads memory with
                // the wrong layout.
                MemorySegment arrA = flecs_h.ecs_field_w_size(itPtr, sizeA, (byte) 0);
                MemorySegment arrB = flecs_h.ecs_field_w_size(itPtr, sizeB, (byte) 1);
                MemorySegment arrC = flecs_h.ecs_field_w_size(itPtr, sizeC, (byte) 2);
                MemorySegment arrD = flecs_h.ecs_field_w_size(itPtr, sizeD, (byte) 3);
                MemorySegment arrE = flecs_h.ecs_field_w_size(itPtr, sizeE, (byte) 4);
                MemorySegment arrF = flecs_h.ecs_field_w_size(itPtr, sizeF, (byte) 5);
                MemorySegment arrG = flecs_h.ecs_field_w_size(itPtr, sizeG, (byte) 6);
                MemorySegment arrH = flecs_h.ecs_field_w_size(itPtr, sizeH, (byte) 7);
                MemorySegment arrI = flecs_h.ecs_field_w_size(itPtr, sizeI, (byte) 8);
                MemorySegment arrJ = flecs_h.ecs_field_w_size(itPtr, sizeJ, (byte) 9);
                MemorySegment arrK = flecs_h.ecs_field_w_size(itPtr, sizeK, (byte) 10);
                MemorySegment arrL = flecs_h.ecs_field_w_size(itPtr, sizeL, (byte) 11);
                MemorySegment arrM = flecs_h.ecs_field_w_size(itPtr, sizeM, (byte) 12);
                MemorySegment arrN = flecs_h.ecs_field_w_size(itPtr, sizeN, (byte) 13);
                MemorySegment arrO = flecs_h.ecs_field_w_size(itPtr, sizeO, (byte) 14);
                MemorySegment arrP = flecs_h.ecs_field_w_size(itPtr, sizeP, (byte) 15);
                MemorySegment arrQ = flecs_h.ecs_field_w_size(itPtr, sizeQ, (byte) 16);
                MemorySegment arrR = flecs_h.ecs_field_w_size(itPtr, sizeR, (byte) 17);
                MemorySegment arrS = flecs_h.ecs_field_w_size(itPtr, sizeS, (byte) 18);
                MemorySegment arrT = flecs_h.ecs_field_w_size(itPtr, sizeT, (byte) 19);
                MemorySegment arrU = flecs_h.ecs_field_w_size(itPtr, sizeU, (byte) 20);
                MemorySegment arrV = flecs_h.ecs_field_w_size(itPtr, sizeV, (byte) 21);
                MemorySegment arrW = flecs_h.ecs_field_w_size(itPtr, sizeW, (byte) 22);

                int count = ecs_iter_t.count(itPtr);
                // A result with no table and zero entities still runs the callback once, so
                // systems whose terms match no table rows are called a single time per result.
                if (count == 0 && ecs_iter_t.table(itPtr).address() == 0) count = 1;

                // Whether a field is self can differ between results but not between rows of one
                // result, so it is read once per result, outside the row loop.
                boolean isSelfA = flecs_h.ecs_field_is_self(itPtr, (byte) 0);
                boolean isSelfB = flecs_h.ecs_field_is_self(itPtr, (byte) 1);
                boolean isSelfC = flecs_h.ecs_field_is_self(itPtr, (byte) 2);
                boolean isSelfD = flecs_h.ecs_field_is_self(itPtr, (byte) 3);
                boolean isSelfE = flecs_h.ecs_field_is_self(itPtr, (byte) 4);
                boolean isSelfF = flecs_h.ecs_field_is_self(itPtr, (byte) 5);
                boolean isSelfG = flecs_h.ecs_field_is_self(itPtr, (byte) 6);
                boolean isSelfH = flecs_h.ecs_field_is_self(itPtr, (byte) 7);
                boolean isSelfI = flecs_h.ecs_field_is_self(itPtr, (byte) 8);
                boolean isSelfJ = flecs_h.ecs_field_is_self(itPtr, (byte) 9);
                boolean isSelfK = flecs_h.ecs_field_is_self(itPtr, (byte) 10);
                boolean isSelfL = flecs_h.ecs_field_is_self(itPtr, (byte) 11);
                boolean isSelfM = flecs_h.ecs_field_is_self(itPtr, (byte) 12);
                boolean isSelfN = flecs_h.ecs_field_is_self(itPtr, (byte) 13);
                boolean isSelfO = flecs_h.ecs_field_is_self(itPtr, (byte) 14);
                boolean isSelfP = flecs_h.ecs_field_is_self(itPtr, (byte) 15);
                boolean isSelfQ = flecs_h.ecs_field_is_self(itPtr, (byte) 16);
                boolean isSelfR = flecs_h.ecs_field_is_self(itPtr, (byte) 17);
                boolean isSelfS = flecs_h.ecs_field_is_self(itPtr, (byte) 18);
                boolean isSelfT = flecs_h.ecs_field_is_self(itPtr, (byte) 19);
                boolean isSelfU = flecs_h.ecs_field_is_self(itPtr, (byte) 20);
                boolean isSelfV = flecs_h.ecs_field_is_self(itPtr, (byte) 21);
                boolean isSelfW = flecs_h.ecs_field_is_self(itPtr, (byte) 22);

                for (int i = 0; i < count; i++) {
                    // A zero field address means the field has no data in this result, and the
                    // callback gets null for it. A field not read from the iterated entities holds
                    // one value, so every row reads offset 0. For example, with sizeA of 12 and
                    // row 3, a self field reads offset 36 and any other field reads offset 0.
                    A a = arrA.address() == 0 ? null : compA.read(arrA, (isSelfA ? i : 0) * sizeA);
                    B b = arrB.address() == 0 ? null : compB.read(arrB, (isSelfB ? i : 0) * sizeB);
                    C c = arrC.address() == 0 ? null : compC.read(arrC, (isSelfC ? i : 0) * sizeC);
                    D d = arrD.address() == 0 ? null : compD.read(arrD, (isSelfD ? i : 0) * sizeD);
                    E e = arrE.address() == 0 ? null : compE.read(arrE, (isSelfE ? i : 0) * sizeE);
                    F f = arrF.address() == 0 ? null : compF.read(arrF, (isSelfF ? i : 0) * sizeF);
                    G g = arrG.address() == 0 ? null : compG.read(arrG, (isSelfG ? i : 0) * sizeG);
                    H h = arrH.address() == 0 ? null : compH.read(arrH, (isSelfH ? i : 0) * sizeH);
                    // Named idxI because i is already the row index.
                    I idxI = arrI.address() == 0 ? null : compI.read(arrI, (isSelfI ? i : 0) * sizeI);
                    J j = arrJ.address() == 0 ? null : compJ.read(arrJ, (isSelfJ ? i : 0) * sizeJ);
                    K k = arrK.address() == 0 ? null : compK.read(arrK, (isSelfK ? i : 0) * sizeK);
                    L l = arrL.address() == 0 ? null : compL.read(arrL, (isSelfL ? i : 0) * sizeL);
                    M m = arrM.address() == 0 ? null : compM.read(arrM, (isSelfM ? i : 0) * sizeM);
                    N n = arrN.address() == 0 ? null : compN.read(arrN, (isSelfN ? i : 0) * sizeN);
                    // Fields from O onward use a Call suffix. The variables still follow argument
                    // order, and the callback receives them in the same order as the classes.
                    O oCall = arrO.address() == 0 ? null : compO.read(arrO, (isSelfO ? i : 0) * sizeO);
                    P pCall = arrP.address() == 0 ? null : compP.read(arrP, (isSelfP ? i : 0) * sizeP);
                    Q qCall = arrQ.address() == 0 ? null : compQ.read(arrQ, (isSelfQ ? i : 0) * sizeQ);
                    R rCall = arrR.address() == 0 ? null : compR.read(arrR, (isSelfR ? i : 0) * sizeR);
                    S sCall = arrS.address() == 0 ? null : compS.read(arrS, (isSelfS ? i : 0) * sizeS);
                    T tCall = arrT.address() == 0 ? null : compT.read(arrT, (isSelfT ? i : 0) * sizeT);
                    U uCall = arrU.address() == 0 ? null : compU.read(arrU, (isSelfU ? i : 0) * sizeU);
                    V vCall = arrV.address() == 0 ? null : compV.read(arrV, (isSelfV ? i : 0) * sizeV);
                    W wCall = arrW.address() == 0 ? null : compW.read(arrW, (isSelfW ? i : 0) * sizeW);

                    callback.accept(a, b, c, d, e, f, g, h, idxI, j, k, l, m, n, oCall, pCall, qCall, rCall, sCall, tCall, uCall, vCall, wCall);
                }
            }
        }, this.world.arena());

        // The run action must be stored in the descriptor before build() registers the system from
        // it.
        ecs_system_desc_t.run(this.desc, stub);
        return build();
    }
}
