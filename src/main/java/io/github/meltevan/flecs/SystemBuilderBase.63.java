package io.github.meltevan.flecs;
import java.lang.foreign.MemorySegment;

// Typed each(...) overload for 22 components: builds a system run callback that reads each
// component field per entity and passes the values to the user's callback.
public abstract class SystemBuilderBase extends QueryTermBuilder<SystemBuilder> {
    protected final MemorySegment desc;
    /**
     * Builds a system whose callback gets the iterator, the entity index and one value per
     * component class, with null for any field that has no data.
     */
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V> FlecsSystem each(
                                final Class<A> componentClassA, final Class<B> componentClassB,
                                final Class<C> componentClassC, final Class<D> componentClassD,
                                final Class<E> componentClassE, final Class<F> componentClassF,
                                final Class<G> componentClassG, final Class<H> componentClassH,
                                final Class<I> componentClassI, final Class<J> componentClassJ,
                                final Class<K> componentClassK, final Class<L> componentClassL,
                                final Class<M> componentClassM, final Class<N> componentClassN,
                                final Class<O> componentClassO, final Class<P> componentClassP,
                                final Class<Q> componentClassQ, final Class<R> componentClassR,
                                final Class<S> componentClassS, final Class<T> componentClassT,
                                final Class<U> componentClassU, final Class<V> componentClassV,
                                Component22WithIterCallback<A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V> callback) {
        // Component lookups happen here, when the system is built, and not on each run.
        final Component<A> componentA = world.componentRegistry().getComponent(componentClassA);
        final Component<B> componentB = world.componentRegistry().getComponent(componentClassB);
        final Component<C> componentC = world.componentRegistry().getComponent(componentClassC);
        final Component<D> componentD = world.componentRegistry().getComponent(componentClassD);
        final Component<E> componentE = world.componentRegistry().getComponent(componentClassE);
        final Component<F> componentF = world.componentRegistry().getComponent(componentClassF);
        final Component<G> componentG = world.componentRegistry().getComponent(componentClassG);
        final Component<H> componentH = world.componentRegistry().getComponent(componentClassH);
        final Component<I> componentI = world.componentRegistry().getComponent(componentClassI);
        final Component<J> componentJ = world.componentRegistry().getComponent(componentClassJ);
        final Component<K> componentK = world.componentRegistry().getComponent(componentClassK);
        final Component<L> componentL = world.componentRegistry().getComponent(componentClassL);
        final Component<M> componentM = world.componentRegistry().getComponent(componentClassM);
        final Component<N> componentN = world.componentRegistry().getComponent(componentClassN);
        final Component<O> componentO = world.componentRegistry().getComponent(componentClassO);
        final Component<P> componentP = world.componentRegistry().getComponent(componentClassP);
        final Component<Q> componentQ = world.componentRegistry().getComponent(componentClassQ);
        final Component<R> componentR = world.componentRegistry().getComponent(componentClassR);
        final Component<S> componentS = world.componentRegistry().getComponent(componentClassS);
        final Component<T> componentT = world.componentRegistry().getComponent(componentClassT);
        final Component<U> componentU = world.componentRegistry().getComponent(componentClassU);
        final Component<V> componentV = world.componentRegistry().getComponent(componentClassV);
        // Sizes are read once, at build time, and captured by the callback. They give the stride
        // for self fields and the size passed to ecs_field_w_size.
        final long sA = componentA.size(), sB = componentB.size(), sC = componentC.size(), sD = componentD.size();
        final long sE = componentE.size(), sF = componentF.size(), sG = componentG.size(), sH = componentH.size();
        final long sI = componentI.size(), sJ = componentJ.size(), sK = componentK.size(), sL = componentL.size();
        final long sM = componentM.size(), sN = componentN.size(), sO = componentO.size(), sP = componentP.size();
        final long sQ = componentQ.size(), sR = componentR.size(), sS = componentS.size(), sT = componentT.size();
        final long sU = componentU.size(), sV = componentV.size();

        // The upcall stub is allocated in the world's arena, so it stays callable only while that
        // arena is open. The system must not run after the arena closes.
        final MemorySegment callbackStub = ecs_run_action_t.allocate(iter -> {
            // The run action drives iteration itself. Each ecs_iter_next result is a separate
            // batch with its own count and field pointers, so all pointers are fetched again
            // inside the loop. The loop ends when next returns false.
            while (flecs_h.ecs_iter_next(iter)) {
                // One wrapper is created per batch and passed to every callback call for that
                // batch.
                final Iter iterObj = iterFor(iter);
                // Field index i is read with the size of the i-th component class. The query terms
                // must therefore follow the same order as the class arguments, A at field 0
                // through V at field 21, or each read uses the wrong size and type.
                final MemorySegment fA = flecs_h.ecs_field_w_size((iter), sA, (byte) 0);
                final MemorySegment fB = flecs_h.ecs_field_w_size((iter), sB, (byte) 1);
                final MemorySegment fC = flecs_h.ecs_field_w_size((iter), sC, (byte) 2);
                final MemorySegment fD = flecs_h.ecs_field_w_size((iter), sD, (byte) 3);
                final MemorySegment fE = flecs_h.ecs_field_w_size((iter), sE, (byte) 4);
                final MemorySegment fF = flecs_h.ecs_field_w_size((iter), sF, (byte) 5);
                final MemorySegment fG = flecs_h.ecs_field_w_size((iter), sG, (byte) 6);
                final MemorySegment fH = flecs_h.ecs_field_w_size((iter), sH, (byte) 7);
                final MemorySegment fI = flecs_h.ecs_field_w_size((iter), sI, (byte) 8);
                final MemorySegment fJ = flecs_h.ecs_field_w_size((iter), sJ, (byte) 9);
                final MemorySegment fK = flecs_h.ecs_field_w_size((iter), sK, (byte) 10);
                final MemorySegment fL = flecs_h.ecs_field_w_size((iter), sL, (byte) 11);
                final MemorySegment fM = flecs_h.ecs_field_w_size((iter), sM, (byte) 12);
                final MemorySegment fN = flecs_h.ecs_field_w_size((iter), sN, (byte) 13);
                final MemorySegment fO = flecs_h.ecs_field_w_size((iter), sO, (byte) 14);
                final MemorySegment fP = flecs_h.ecs_field_w_size((iter), sP, (byte) 15);
                final MemorySegment fQ = flecs_h.ecs_field_w_size((iter), sQ, (byte) 16);
                final MemorySegment fR = flecs_h.ecs_field_w_size((iter), sR, (byte) 17);
                final MemorySegment fS = flecs_h.ecs_field_w_size((iter), sS, (byte) 18);
                final MemorySegment fT = flecs_h.ecs_field_w_size((iter), sT, (byte) 19);
                final MemorySegment fU = flecs_h.ecs_field_w_size((iter), sU, (byte) 20);
                final MemorySegment fV = flecs_h.ecs_field_w_size((iter), sV, (byte) 21);
                // With a count of zero the per-entity loop does not run, and the callback is not
                // called for this batch.
                final int count = ecs_iter_t.count(iter);
                // Whether a field is self can differ from batch to batch, so these flags are
                // fetched again for every iterator result rather than once per run.
                final boolean sA2 = flecs_h.ecs_field_is_self(iter, (byte) 0);
                final boolean sB2 = flecs_h.ecs_field_is_self(iter, (byte) 1);
                final boolean sC2 = flecs_h.ecs_field_is_self(iter, (byte) 2);
                final boolean sD2 = flecs_h.ecs_field_is_self(iter, (byte) 3);
                final boolean sE2 = flecs_h.ecs_field_is_self(iter, (byte) 4);
                final boolean sF2 = flecs_h.ecs_field_is_self(iter, (byte) 5);
                final boolean sG2 = flecs_h.ecs_field_is_self(iter, (byte) 6);
                final boolean sH2 = flecs_h.ecs_field_is_self(iter, (byte) 7);
                final boolean sI2 = flecs_h.ecs_field_is_self(iter, (byte) 8);
                final boolean sJ2 = flecs_h.ecs_field_is_self(iter, (byte) 9);
                final boolean sK2 = flecs_h.ecs_field_is_self(iter, (byte) 10);
                final boolean sL2 = flecs_h.ecs_field_is_self(iter, (byte) 11);
                final boolean sM2 = flecs_h.ecs_field_is_self(iter, (byte) 12);
                final boolean sN2 = flecs_h.ecs_field_is_self(iter, (byte) 13);
                final boolean sO2 = flecs_h.ecs_field_is_self(iter, (byte) 14);
                final boolean sP2 = flecs_h.ecs_field_is_self(iter, (byte) 15);
                final boolean sQ2 = flecs_h.ecs_field_is_self(iter, (byte) 16);
                final boolean sR2 = flecs_h.ecs_field_is_self(iter, (byte) 17);
                final boolean sS2 = flecs_h.ecs_field_is_self(iter, (byte) 18);
                final boolean sT2 = flecs_h.ecs_field_is_self(iter, (byte) 19);
                final boolean sU2 = flecs_h.ecs_field_is_self(iter, (byte) 20);
                final boolean sV2 = flecs_h.ecs_field_is_self(iter, (byte) 21);
                for (int idx = 0; idx < count; idx++) {
                    // A field that is not matched on the entity itself holds one shared value for
                    // the whole batch, so it is always read at offset 0. A self field is read at
                    // idx times its size: with a size of 8 bytes, entity 3 is read at offset 24.
                    // idx is widened to long before the multiply, so the offset cannot overflow
                    // int. A zero field address means the field has no data in this batch, and the
                    // callback gets null for that argument.
                    callback.accept(iterObj, idx,
                            fA.address() == 0 ? null : componentA.read(fA, (sA2 ? idx : 0) * sA),
                            fB.address() == 0 ? null : componentB.read(fB, (sB2 ? idx : 0) * sB),
                            fC.address() == 0 ? null : componentC.read(fC, (sC2 ? idx : 0) * sC),
                            fD.address() == 0 ? null : componentD.read(fD, (sD2 ? idx : 0) * sD),
                            fE.address() == 0 ? null : componentE.read(fE, (sE2 ? idx : 0) * sE),
                            fF.address() == 0 ? null : componentF.read(fF, (sF2 ? idx : 0) * sF),
                            fG.address() == 0 ? null : componentG.read(fG, (sG2 ? idx : 0) * sG),
                            fH.address() == 0 ? null : componentH.read(fH, (sH2 ? idx : 0) * sH),
                            fI.address() == 0 ? null : componentI.read(fI, (sI2 ? idx : 0) * sI),
                            fJ.address() == 0 ? null : componentJ.read(fJ, (sJ2 ? idx : 0) * sJ),
                            fK.address() == 0 ? null : componentK.read(fK, (sK2 ? idx : 0) * sK),
                            fL.address() == 0 ? null : componentL.read(fL, (sL2 ? idx : 0) * sL),
                            fM.address() == 0 ? null : componentM.read(fM, (sM2 ? idx : 0) * sM),
                            fN.address() == 0 ? null : componentN.read(fN, (sN2 ? idx : 0) * sN),
                            fO.address() == 0 ? null : componentO.read(fO, (sO2 ? idx : 0) * sO),
                            fP.address() == 0 ? null : componentP.read(fP, (sP2 ? idx : 0) * sP),
                            fQ.address() == 0 ? null : componentQ.read(fQ, (sQ2 ? idx : 0) * sQ),
                            fR.address() == 0 ? null : componentR.read(fR, (sR2 ? idx : 0) * sR),
                            fS.address() == 0 ? null : componentS.read(fS, (sS2 ? idx : 0) * sS),
                            fT.address() == 0 ? null : componentT.read(fT, (sT2 ? idx : 0) * sT),
                            fU.address() == 0 ? null : componentU.read(fU, (sU2 ? idx : 0) * sU),
                            fV.address() == 0 ? null : componentV.read(fV, (sV2 ? idx : 0) * sV)
                    );
                }
            }
        }, world.arena());
        // Writing the run field replaces any run action already stored in desc.
        ecs_system_desc_t.run(desc, callbackStub);
        // build() must come after the run field is set, or the system is created without this
        // callback.
        return build();
    }
}
