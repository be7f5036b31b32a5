package io.github.meltevan.flecs;
import java.lang.foreign.MemorySegment;

public abstract class SystemBuilderBase extends QueryTermBuilder<SystemBuilder> {
    protected final MemorySegment desc;

    /**
     * Builds a system whose run action walks every matched table and calls the callback once per
     * entity, with values for twenty-two components in argument order A through V.
     */
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V> FlecsSystem each(
            Class<A> componentClassA, Class<B> componentClassB, Class<C> componentClassC, Class<D> componentClassD,
            Class<E> componentClassE, Class<F> componentClassF, Class<G> componentClassG,
            Class<H> componentClassH, Class<I> componentClassI, Class<J> componentClassJ, Class<K> componentClassK,
            Class<L> componentClassL, Class<M> componentClassM, Class<N> componentClassN,
            Class<O> componentClassO, Class<P> componentClassP, Class<Q> componentClassQ, Class<R> componentClassR,
            Class<S> componentClassS, Class<T> componentClassT, Class<U> componentClassU,
            Class<V> componentClassV, Component22Callback<A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V> callback) {

        // Lookups happen once at build time, so the lambda below captures the resolved Component
        // objects rather than looking up classes on each run.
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
        Component<M> componentM = world.componentRegistry().getComponent(componentClassM);
        Component<N> componentN = world.componentRegistry().getComponent(componentClassN);
        Component<O> componentO = world.componentRegistry().getComponent(componentClassO);
        Component<P> componentP = world.componentRegistry().getComponent(componentClassP);
        Component<Q> componentQ = world.componentRegistry().getComponent(componentClassQ);
        Component<R> componentR = world.componentRegistry().getComponent(componentClassR);
        Component<S> componentS = world.componentRegistry().getComponent(componentClassS);
        Component<T> componentT = world.componentRegistry().getComponent(componentClassT);
        Component<U> componentU = world.componentRegistry().getComponent(componentClassU);
        Component<V> componentV = world.componentRegistry().getComponent(componentClassV);

        // Sizes are copied into final longs so the lambda can capture them. Each one is both the
        // element size passed to ecs_field_w_size and the stride used for per-entity offsets.
        final long sA = componentA.size(), sB = componentB.size(), sC = componentC.size(), sD = componentD.size(), sE = componentE.size(),
                sF = componentF.size(), sG = componentG.size(), sH = componentH.size(), sI = componentI.size(), sJ = componentJ.size(),
                sK = componentK.size(), sL = componentL.size(), sM = componentM.size(), sN = componentN.size(), sO = componentO.size(),
                sP = componentP.size(), sQ = componentQ.size(), sR = componentR.size(), sS = componentS.size(), sT = componentT.size(),
                sU = componentU.size(), sV = componentV.size();

        // The stub is allocated in the world's arena, so it must not outlive the world. As a run
        // action it drives iteration itself, which is why it loops on ecs_iter_next instead of
        // handling a single table.
        MemorySegment cbStub = ecs_run_action_t.allocate((iterPtr) -> {
            while (flecs_h.ecs_iter_next(iterPtr)) {
                // The byte argument is the field's position in the query. Field i must feed
                // callback argument i, so reordering terms without reordering these calls mixes up
                // components.
                MemorySegment fA = flecs_h.ecs_field_w_size(iterPtr, sA, (byte) 0);
                MemorySegment fB = flecs_h.ecs_field_w_size(iterPtr, sB, (byte) 1);
                MemorySegment fC = flecs_h.ecs_field_w_size(iterPtr, sC, (byte) 2);
                MemorySegment fD = flecs_h.ecs_field_w_size(iterPtr, sD, (byte) 3);
                MemorySegment fE = flecs_h.ecs_field_w_size(iterPtr, sE, (byte) 4);
                MemorySegment fF = flecs_h.ecs_field_w_size(iterPtr, sF, (byte) 5);
                MemorySegment fG = flecs_h.ecs_field_w_size(iterPtr, sG, (byte) 6);
                MemorySegment fH = flecs_h.ecs_field_w_size(iterPtr, sH, (byte) 7);
                MemorySegment fI = flecs_h.ecs_field_w_size(iterPtr, sI, (byte) 8);
                MemorySegment fJ = flecs_h.ecs_field_w_size(iterPtr, sJ, (byte) 9);
                MemorySegment fK = flecs_h.ecs_field_w_size(iterPtr, sK, (byte) 10);
                MemorySegment fL = flecs_h.ecs_field_w_size(iterPtr, sL, (byte) 11);
                MemorySegment fM = flecs_h.ecs_field_w_size(iterPtr, sM, (byte) 12);
                MemorySegment fN = flecs_h.ecs_field_w_size(iterPtr, sN, (byte) 13);
                MemorySegment fO = flecs_h.ecs_field_w_size(iterPtr, sO, (byte) 14);
                MemorySegment fP = flecs_h.ecs_field_w_size(iterPtr, sP, (byte) 15);
                MemorySegment fQ = flecs_h.ecs_field_w_size(iterPtr, sQ, (byte) 16);
                MemorySegment fR = flecs_h.ecs_field_w_size(iterPtr, sR, (byte) 17);
                MemorySegment fS = flecs_h.ecs_field_w_size(iterPtr, sS, (byte) 18);
                MemorySegment fT = flecs_h.ecs_field_w_size(iterPtr, sT, (byte) 19);
                MemorySegment fU = flecs_h.ecs_field_w_size(iterPtr, sU, (byte) 20);
                MemorySegment fV = flecs_h.ecs_field_w_size(iterPtr, sV, (byte) 21);
                int count = ecs_iter_t.count(iterPtr);
                // Without a table the fields are not per-entity, so the callback runs once
                if (count == 0 && ecs_iter_t.table(iterPtr).address() == 0) count = 1;

                // These flags decide the offset used below. A self field holds one value per
                // entity, while any other field holds a single value shared by every entity in
                // this table.
                boolean hiA = flecs_h.ecs_field_is_self(iterPtr, (byte) 0);
                boolean hiB = flecs_h.ecs_field_is_self(iterPtr, (byte) 1);
                boolean hiC = flecs_h.ecs_field_is_self(iterPtr, (byte) 2);
                boolean hiD = flecs_h.ecs_field_is_self(iterPtr, (byte) 3);
                boolean hiE = flecs_h.ecs_field_is_self(iterPtr, (byte) 4);
                boolean hiF = flecs_h.ecs_field_is_self(iterPtr, (byte) 5);
                boolean hiG = flecs_h.ecs_field_is_self(iterPtr, (byte) 6);
                boolean hiH = flecs_h.ecs_field_is_self(iterPtr, (byte) 7);
                boolean hiI = flecs_h.ecs_field_is_self(iterPtr, (byte) 8);
                boolean hiJ = flecs_h.ecs_field_is_self(iterPtr, (byte) 9);
                boolean hiK = flecs_h.ecs_field_is_self(iterPtr, (byte) 10);
                boolean hiL = flecs_h.ecs_field_is_self(iterPtr, (byte) 11);
                boolean hiM = flecs_h.ecs_field_is_self(iterPtr, (byte) 12);
                boolean hiN = flecs_h.ecs_field_is_self(iterPtr, (byte) 13);
                boolean hiO = flecs_h.ecs_field_is_self(iterPtr, (byte) 14);
                boolean hiP = flecs_h.ecs_field_is_self(iterPtr, (byte) 15);
                boolean hiQ = flecs_h.ecs_field_is_self(iterPtr, (byte) 16);
                boolean hiR = flecs_h.ecs_field_is_self(iterPtr, (byte) 17);
                boolean hiS = flecs_h.ecs_field_is_self(iterPtr, (byte) 18);
                boolean hiT = flecs_h.ecs_field_is_self(iterPtr, (byte) 19);
                boolean hiU = flecs_h.ecs_field_is_self(iterPtr, (byte) 20);
                boolean hiV = flecs_h.ecs_field_is_self(iterPtr, (byte) 21);

                for (int idx = 0; idx < count; idx++) {
                    // A zero address means the iterator gave no data for this field, and the
                    // callback receives null. Otherwise the offset is idx * size for a self field
                    // and 0 for a shared one. For example, with a size of 12 at idx 3, a self
                    // field is read at offset 36 and a shared field at offset 0.
                    A a_val = fA.address() == 0 ? null : componentA.read(fA, (hiA ? idx : 0) * sA);
                    B b_val = fB.address() == 0 ? null : componentB.read(fB, (hiB ? idx : 0) * sB);
                    C c_val = fC.address() == 0 ? null : componentC.read(fC, (hiC ? idx : 0) * sC);
                    D d_val = fD.address() == 0 ? null : componentD.read(fD, (hiD ? idx : 0) * sD);
                    E e_val = fE.address() == 0 ? null : componentE.read(fE, (hiE ? idx : 0) * sE);
                    F f_val = fF.address() == 0 ? null : componentF.read(fF, (hiF ? idx : 0) * sF);
                    G g_val = fG.address() == 0 ? null : componentG.read(fG, (hiG ? idx : 0) * sG);
                    H h_val = fH.address() == 0 ? null : componentH.read(fH, (hiH ? idx : 0) * sH);
                    I i_val = fI.address() == 0 ? null : componentI.read(fI, (hiI ? idx : 0) * sI);
                    J j_val = fJ.address() == 0 ? null : componentJ.read(fJ, (hiJ ? idx : 0) * sJ);
                    K k_val = fK.address() == 0 ? null : componentK.read(fK, (hiK ? idx : 0) * sK);
                    L l_val = fL.address() == 0 ? null : componentL.read(fL, (hiL ? idx : 0) * sL);
                    M m_val = fM.address() == 0 ? null : componentM.read(fM, (hiM ? idx : 0) * sM);
                    N n_val = fN.address() == 0 ? null : componentN.read(fN, (hiN ? idx : 0) * sN);
                    O o_val = fO.address() == 0 ? null : componentO.read(fO, (hiO ? idx : 0) * sO);
                    P p_val = fP.address() == 0 ? null : componentP.read(fP, (hiP ? idx : 0) * sP);
                    Q q_val = fQ.address() == 0 ? null : componentQ.read(fQ, (hiQ ? idx : 0) * sQ);
                    R r_val = fR.address() == 0 ? null : componentR.read(fR, (hiR ? idx : 0) * sR);
                    S s_val = fS.address() == 0 ? null : componentS.read(fS, (hiS ? idx : 0) * sS);
                    T t_val = fT.address() == 0 ? null : componentT.read(fT, (hiT ? idx : 0) * sT);
                    U u_val = fU.address() == 0 ? null : componentU.read(fU, (hiU ? idx : 0) * sU);
                    V v_val = fV.address() == 0 ? null : componentV.read(fV, (hiV ? idx : 0) * sV);
                    // The callback runs on the thread that invokes the run action, once for each
                    // idx within the current table.
                    callback.accept(a_val, b_val, c_val, d_val, e_val, f_val, g_val, h_val, i_val, j_val, k_val, l_val, m_val, n_val, o_val, p_val, q_val, r_val, s_val, t_val, u_val, v_val);
                }
            }
        }, world.arena());

        // The run action has to be set on desc before build(), so the system is created with this
        // stub.
        ecs_system_desc_t.run(desc, cbStub);
        return build();
    }
}
