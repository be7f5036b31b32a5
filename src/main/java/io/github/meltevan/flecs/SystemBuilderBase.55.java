package io.github.meltevan.flecs;

import java.lang.foreign.MemorySegment;

/**
 * Base for system builders. It keeps the native system descriptor that each() fills in before
 * building.
 */
public abstract class SystemBuilderBase extends QueryTermBuilder<SystemBuilder> {
    /**
     * Native system descriptor that receives the run action before the system is built.
     */
    protected final MemorySegment desc;

    // Registers a run callback that reads the twenty-one component fields for every matched row,
    // passes them to the callback, and then builds the system.
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U> FlecsSystem each(
            Class<A> componentClassA,
            Class<B> componentClassB,
            Class<C> componentClassC,
            Class<D> componentClassD,
            Class<E> componentClassE,
            Class<F> componentClassF,
            Class<G> componentClassG,
            Class<H> componentClassH,
            Class<I> componentClassI,
            Class<J> componentClassJ,
            Class<K> componentClassK,
            Class<L> componentClassL,
            Class<M> componentClassM,
            Class<N> componentClassN,
            Class<O> componentClassO,
            Class<P> componentClassP,
            Class<Q> componentClassQ,
            Class<R> componentClassR,
            Class<S> componentClassS,
            Class<T> componentClassT,
            Class<U> componentClassU,
            Component21Callback<A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U> callback) {
        // Components are looked up once when the system is built, not on each run.
        Component<A> cA = world.componentRegistry().getComponent(componentClassA);
        Component<B> cB = world.componentRegistry().getComponent(componentClassB);
        Component<C> cC = world.componentRegistry().getComponent(componentClassC);
        Component<D> cD = world.componentRegistry().getComponent(componentClassD);
        Component<E> cE = world.componentRegistry().getComponent(componentClassE);
        Component<F> cF = world.componentRegistry().getComponent(componentClassF);
        Component<G> cG = world.componentRegistry().getComponent(componentClassG);
        Component<H> cH = world.componentRegistry().getComponent(componentClassH);
        Component<I> cI = world.componentRegistry().getComponent(componentClassI);
        Component<J> cJ = world.componentRegistry().getComponent(componentClassJ);
        Component<K> cK = world.componentRegistry().getComponent(componentClassK);
        Component<L> cL = world.componentRegistry().getComponent(componentClassL);
        Component<M> cM = world.componentRegistry().getComponent(componentClassM);
        Component<N> cN = world.componentRegistry().getComponent(componentClassN);
        Component<O> cO = world.componentRegistry().getComponent(componentClassO);
        Component<P> cP = world.componentRegistry().getComponent(componentClassP);
        Component<Q> cQ = world.componentRegistry().getComponent(componentClassQ);
        Component<R> cR = world.componentRegistry().getComponent(componentClassR);
        Component<S> cS = world.componentRegistry().getComponent(componentClassS);
        Component<T> cT = world.componentRegistry().getComponent(componentClassT);
        Component<U> cU = world.componentRegistry().getComponent(componentClassU);

        // Sizes are captured once so the native callback reuses them for every result without
        // asking the components again.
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
        long sizeU = cU.size();

        // This is a run action, not a per-row callback, so it has to drive the iterator itself.
        // The stub is allocated in the world arena and stays valid only as long as that arena.
        MemorySegment accumulatedCallbackStub = ecs_run_action_t.allocate(it -> {
            // Each pass handles one result until the iterator is exhausted. Every field pointer,
            // count and self flag below is refetched per result because they change from table to
            // table.
            while (flecs_h.ecs_iter_next(it)) {

                // Field indices 0 to 20 follow the order of the class arguments, so they must
                // match the order in which the query terms were declared. The size passed must be
                // the component size used as the row stride below.
                MemorySegment fA = flecs_h.ecs_field_w_size(it, sizeA, (byte) 0);
                MemorySegment fB = flecs_h.ecs_field_w_size(it, sizeB, (byte) 1);
                MemorySegment fC = flecs_h.ecs_field_w_size(it, sizeC, (byte) 2);
                MemorySegment fD = flecs_h.ecs_field_w_size(it, sizeD, (byte) 3);
                MemorySegment fE = flecs_h.ecs_field_w_size(it, sizeE, (byte) 4);
                MemorySegment fF = flecs_h.ecs_field_w_size(it, sizeF, (byte) 5);
                MemorySegment fG = flecs_h.ecs_field_w_size(it, sizeG, (byte) 6);
                MemorySegment fH = flecs_h.ecs_field_w_size(it, sizeH, (byte) 7);
                MemorySegment fI = flecs_h.ecs_field_w_size(it, sizeI, (byte) 8);
                MemorySegment fJ = flecs_h.ecs_field_w_size(it, sizeJ, (byte) 9);
                MemorySegment fK = flecs_h.ecs_field_w_size(it, sizeK, (byte) 10);
                MemorySegment fL = flecs_h.ecs_field_w_size(it, sizeL, (byte) 11);
                MemorySegment fM = flecs_h.ecs_field_w_size(it, sizeM, (byte) 12);
                MemorySegment fN = flecs_h.ecs_field_w_size(it, sizeN, (byte) 13);
                MemorySegment fO = flecs_h.ecs_field_w_size(it, sizeO, (byte) 14);
                MemorySegment fP = flecs_h.ecs_field_w_size(it, sizeP, (byte) 15);
                MemorySegment fQ = flecs_h.ecs_field_w_size(it, sizeQ, (byte) 16);
                MemorySegment fR = flecs_h.ecs_field_w_size(it, sizeR, (byte) 17);
                MemorySegment fS = flecs_h.ecs_field_w_size(it, sizeS, (byte) 18);
                MemorySegment fT = flecs_h.ecs_field_w_size(it, sizeT, (byte) 19);
                MemorySegment fU = flecs_h.ecs_field_w_size(it, sizeU, (byte) 20);

                int count = ecs_iter_t.count(it);

                // A result without a table still runs the callback once
                if (count == 0 && ecs_iter_t.table(it).address() == 0L) count = 1;

                // A self field holds one value per row, while a field that is not self points at a
                // single shared value, so every row reads index 0 of it.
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
                boolean selfT = flecs_h.ecs_field_is_self(it, (byte) 19);
                boolean selfU = flecs_h.ecs_field_is_self(it, (byte) 20);

                for (int i = 0; i < count; i++) {
                    // A zero field address is passed to the callback as null rather than read.
                    // Otherwise the byte offset is the row index times the component size, for
                    // example row 3 with a 12-byte component reads at offset 36, and a field that
                    // is not self always reads at offset 0.
                    A compA = fA.address() == 0 ? null : cA.read(fA, (selfA ? i : 0) * sizeA);
                    B compB = fB.address() == 0 ? null : cB.read(fB, (selfB ? i : 0) * sizeB);
                    C compC = fC.address() == 0 ? null : cC.read(fC, (selfC ? i : 0) * sizeC);
                    D compD = fD.address() == 0 ? null : cD.read(fD, (selfD ? i : 0) * sizeD);
                    E compE = fE.address() == 0 ? null : cE.read(fE, (selfE ? i : 0) * sizeE);
                    F compF = fF.address() == 0 ? null : cF.read(fF, (selfF ? i : 0) * sizeF);
                    G compG = fG.address() == 0 ? null : cG.read(fG, (selfG ? i : 0) * sizeG);
                    H compH = fH.address() == 0 ? null : cH.read(fH, (selfH ? i : 0) * sizeH);
                    I compI = fI.address() == 0 ? null : cI.read(fI, (selfI ? i : 0) * sizeI);
                    J compJ = fJ.address() == 0 ? null : cJ.read(fJ, (selfJ ? i : 0) * sizeJ);
                    K compK = fK.address() == 0 ? null : cK.read(fK, (selfK ? i : 0) * sizeK);
                    L compL = fL.address() == 0 ? null : cL.read(fL, (selfL ? i : 0) * sizeL);
                    M compM = fM.address() == 0 ? null : cM.read(fM, (selfM ? i : 0) * sizeM);
                    N compN = fN.address() == 0 ? null : cN.read(fN, (selfN ? i : 0) * sizeN);
                    O compO = fO.address() == 0 ? null : cO.read(fO, (selfO ? i : 0) * sizeO);
                    P compP = fP.address() == 0 ? null : cP.read(fP, (selfP ? i : 0) * sizeP);
                    Q compQ = fQ.address() == 0 ? null : cQ.read(fQ, (selfQ ? i : 0) * sizeQ);
                    R compR = fR.address() == 0 ? null : cR.read(fR, (selfR ? i : 0) * sizeR);
                    S compS = fS.address() == 0 ? null : cS.read(fS, (selfS ? i : 0) * sizeS);
                    T compT = fT.address() == 0 ? null : cT.read(fT, (selfT ? i : 0) * sizeT);
                    U compU = fU.address() == 0 ? null : cU.read(fU, (selfU ? i : 0) * sizeU);

                    // Called once per row, with the arguments in the same order as the fields.
                    callback.accept(compA, compB, compC, compD, compE, compF, compG, compH, compI, compJ,
                            compK, compL, compM, compN, compO, compP, compQ, compR, compS, compT, compU);
                }
            }
        }, world.arena());
        // The run action must be stored in the descriptor before build, or the built system would
        // not use it.
        ecs_system_desc_t.run(this.desc, accumulatedCallbackStub);
        return this.build();
    }
}
