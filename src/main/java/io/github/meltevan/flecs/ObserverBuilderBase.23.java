package io.github.meltevan.flecs;

import java.lang.foreign.MemorySegment;

/**
 * Base for observer builders. It holds the native observer descriptor and fills in its callback
 * from typed, view-based iteration.
 */
public abstract class ObserverBuilderBase extends QueryTermBuilder<ObserverBuilder> {

    /**
     * Native ecs_observer_desc_t that eachView writes the callback into before build().
     */
    protected final MemorySegment desc;

    /**
     * Registers a callback that iterates over matched entities using 14 zero-allocation component views.
     *
     * <p>Each view is reused across iterations and rebased to the matched entity data.</p>
     *
     * @param componentClassA the first component type
     * @param componentClassB the second component type
     * @param componentClassC the third component type
     * @param componentClassD the fourth component type
     * @param componentClassE the fifth component type
     * @param componentClassF the sixth component type
     * @param componentClassG the seventh component type
     * @param componentClassH the eighth component type
     * @param componentClassI the ninth component type
     * @param componentClassJ the tenth component type
     * @param componentClassK the eleventh component type
     * @param componentClassL the twelfth component type
     * @param componentClassM the thirteenth component type
     * @param componentClassN the fourteenth component type
     * @param callback the callback invoked for each matched entity
     * @return the built observer
     */
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N,
            VA extends ComponentView, VB extends ComponentView,
            VC extends ComponentView, VD extends ComponentView, VE extends ComponentView,
            VF extends ComponentView, VG extends ComponentView, VH extends ComponentView,
            VI extends ComponentView, VJ extends ComponentView, VK extends ComponentView,
            VL extends ComponentView, VM extends ComponentView, VN extends ComponentView>
    Observer eachView(
            Class<A> componentClassA, Class<B> componentClassB, Class<C> componentClassC,
            Class<D> componentClassD, Class<E> componentClassE, Class<F> componentClassF,
            Class<G> componentClassG, Class<H> componentClassH, Class<I> componentClassI,
            Class<J> componentClassJ, Class<K> componentClassK, Class<L> componentClassL,
            Class<M> componentClassM, Class<N> componentClassN,
            ComponentView14Callback<VA, VB, VC, VD, VE, VF, VG, VH, VI, VJ, VK, VL, VM, VN> callback
    ) {
        // Components and their sizes are resolved once when the observer is built. Every
        // invocation reuses the captured values instead of querying the registry again.
        Component<?> ca = this.world.componentRegistry().getComponent(componentClassA);
        Component<?> cb = this.world.componentRegistry().getComponent(componentClassB);
        Component<?> cc = this.world.componentRegistry().getComponent(componentClassC);
        Component<?> cd = this.world.componentRegistry().getComponent(componentClassD);
        Component<?> ce = this.world.componentRegistry().getComponent(componentClassE);
        Component<?> cf = this.world.componentRegistry().getComponent(componentClassF);
        Component<?> cg = this.world.componentRegistry().getComponent(componentClassG);
        Component<?> ch = this.world.componentRegistry().getComponent(componentClassH);
        Component<?> ci = this.world.componentRegistry().getComponent(componentClassI);
        Component<?> cj = this.world.componentRegistry().getComponent(componentClassJ);
        Component<?> ck = this.world.componentRegistry().getComponent(componentClassK);
        Component<?> cl = this.world.componentRegistry().getComponent(componentClassL);
        Component<?> cm = this.world.componentRegistry().getComponent(componentClassM);
        Component<?> cn = this.world.componentRegistry().getComponent(componentClassN);

        long sa = ca.size();
        long sb = cb.size();
        long sc = cc.size();
        long sd = cd.size();
        long se = ce.size();
        long sf = cf.size();
        long sg = cg.size();
        long sh = ch.size();
        long si = ci.size();
        long sj = cj.size();
        long sk = ck.size();
        long sl = cl.size();
        long sm = cm.size();
        long sn = cn.size();

        // The native callback stub is allocated in the world's arena, so it stays valid only as
        // long as that arena.
        MemorySegment stub = ecs_iter_action_t.allocate(it -> {
            // Views are acquired only after entering iteration. The finally block always pairs the
            // enter with an exit, even when the callback throws.
            this.world.viewCache().enterIteration();
            try {
                // These casts are unchecked. If a chosen view type does not match what the cache
                // returns for the class, the failure surfaces only inside the callback.
                VA va = (VA) this.world.viewCache().acquireComponentMutView(componentClassA);
                VB vb = (VB) this.world.viewCache().acquireComponentMutView(componentClassB);
                VC vc = (VC) this.world.viewCache().acquireComponentMutView(componentClassC);
                VD vd = (VD) this.world.viewCache().acquireComponentMutView(componentClassD);
                VE ve = (VE) this.world.viewCache().acquireComponentMutView(componentClassE);
                VF vf = (VF) this.world.viewCache().acquireComponentMutView(componentClassF);
                VG vg = (VG) this.world.viewCache().acquireComponentMutView(componentClassG);
                VH vh = (VH) this.world.viewCache().acquireComponentMutView(componentClassH);
                VI vi = (VI) this.world.viewCache().acquireComponentMutView(componentClassI);
                VJ vj = (VJ) this.world.viewCache().acquireComponentMutView(componentClassJ);
                VK vk = (VK) this.world.viewCache().acquireComponentMutView(componentClassK);
                VL vl = (VL) this.world.viewCache().acquireComponentMutView(componentClassL);
                VM vm = (VM) this.world.viewCache().acquireComponentMutView(componentClassM);
                VN vn = (VN) this.world.viewCache().acquireComponentMutView(componentClassN);

                // The field index k is assumed to be the k-th class argument. The builder's terms
                // must list the components A..N in this order, or views will be laid over the
                // wrong columns.
                long baseA  = flecs_h.ecs_field_w_size(it, sa, (byte) 0).address();
                long baseB  = flecs_h.ecs_field_w_size(it, sb, (byte) 1).address();
                long baseC  = flecs_h.ecs_field_w_size(it, sc, (byte) 2).address();
                long baseD  = flecs_h.ecs_field_w_size(it, sd, (byte) 3).address();
                long baseE  = flecs_h.ecs_field_w_size(it, se, (byte) 4).address();
                long baseF  = flecs_h.ecs_field_w_size(it, sf, (byte) 5).address();
                long baseG  = flecs_h.ecs_field_w_size(it, sg, (byte) 6).address();
                long baseH  = flecs_h.ecs_field_w_size(it, sh, (byte) 7).address();
                long baseI  = flecs_h.ecs_field_w_size(it, si, (byte) 8).address();
                long baseJ  = flecs_h.ecs_field_w_size(it, sj, (byte) 9).address();
                long baseK  = flecs_h.ecs_field_w_size(it, sk, (byte) 10).address();
                long baseL  = flecs_h.ecs_field_w_size(it, sl, (byte) 11).address();
                long baseM  = flecs_h.ecs_field_w_size(it, sm, (byte) 12).address();
                long baseN  = flecs_h.ecs_field_w_size(it, sn, (byte) 13).address();
                int  count  = ecs_iter_t.count(it);

                // When the iterator has no entities and no table, the callback still runs once, so
                // observers on events that carry no table rows still reach the callback.
                if (count == 0 && ecs_iter_t.table(it).address() == 0L) {
                    count = 1;
                }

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

                // Fields not matched on the entity itself get a step of 0. Their view is pointed
                // once at the single shared value and never moves, so every entity in the batch
                // sees the same data.
                long stepA = selfA ? sa : 0L; long curA = baseA;
                if (!selfA) va.setBaseAddress(baseA);
                long stepB = selfB ? sb : 0L; long curB = baseB;
                if (!selfB) vb.setBaseAddress(baseB);
                long stepC = selfC ? sc : 0L; long curC = baseC;
                if (!selfC) vc.setBaseAddress(baseC);
                long stepD = selfD ? sd : 0L; long curD = baseD;
                if (!selfD) vd.setBaseAddress(baseD);
                long stepE = selfE ? se : 0L; long curE = baseE;
                if (!selfE) ve.setBaseAddress(baseE);
                long stepF = selfF ? sf : 0L; long curF = baseF;
                if (!selfF) vf.setBaseAddress(baseF);
                long stepG = selfG ? sg : 0L; long curG = baseG;
                if (!selfG) vg.setBaseAddress(baseG);
                long stepH = selfH ? sh : 0L; long curH = baseH;
                if (!selfH) vh.setBaseAddress(baseH);
                long stepI = selfI ? si : 0L; long curI = baseI;
                if (!selfI) vi.setBaseAddress(baseI);
                long stepJ = selfJ ? sj : 0L; long curJ = baseJ;
                if (!selfJ) vj.setBaseAddress(baseJ);
                long stepK = selfK ? sk : 0L; long curK = baseK;
                if (!selfK) vk.setBaseAddress(baseK);
                long stepL = selfL ? sl : 0L; long curL = baseL;
                if (!selfL) vl.setBaseAddress(baseL);
                long stepM = selfM ? sm : 0L; long curM = baseM;
                if (!selfM) vm.setBaseAddress(baseM);
                long stepN = selfN ? sn : 0L; long curN = baseN;
                if (!selfN) vn.setBaseAddress(baseN);

                // Self-matched views are rebased before each call to the address base + i * size.
                // For example, with size 12 the entity at i = 3 reads from base + 36.
                for (int i = 0; i < count; i++) {
                    if (selfA) va.setBaseAddress(curA);
                    if (selfB) vb.setBaseAddress(curB);
                    if (selfC) vc.setBaseAddress(curC);
                    if (selfD) vd.setBaseAddress(curD);
                    if (selfE) ve.setBaseAddress(curE);
                    if (selfF) vf.setBaseAddress(curF);
                    if (selfG) vg.setBaseAddress(curG);
                    if (selfH) vh.setBaseAddress(curH);
                    if (selfI) vi.setBaseAddress(curI);
                    if (selfJ) vj.setBaseAddress(curJ);
                    if (selfK) vk.setBaseAddress(curK);
                    if (selfL) vl.setBaseAddress(curL);
                    if (selfM) vm.setBaseAddress(curM);
                    if (selfN) vn.setBaseAddress(curN);

                    // The same view objects are passed on every call and rebased in between. A
                    // callback that keeps a view after returning will see it move to other data.
                    callback.accept(va, vb, vc, vd, ve, vf, vg, vh, vi, vj, vk, vl, vm, vn);

                    curA += stepA; curB += stepB; curC += stepC; curD += stepD; curE += stepE;
                    curF += stepF; curG += stepG; curH += stepH; curI += stepI; curJ += stepJ;
                    curK += stepK; curL += stepL; curM += stepM; curN += stepN;
                }
            } finally {
                this.world.viewCache().exitIteration();
            }
        }, this.world.arena());

        // The callback must be stored in the descriptor before build(), which creates the observer
        // from the descriptor.
        ecs_observer_desc_t.callback(desc, stub);
        return build();
    }

}
