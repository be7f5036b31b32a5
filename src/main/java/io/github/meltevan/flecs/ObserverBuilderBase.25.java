package io.github.meltevan.flecs;

import java.lang.foreign.MemorySegment;

/**
 * Shared base for observer builders; each terminal method here installs a native iteration
 * callback on desc and then builds the observer.
 */
public abstract class ObserverBuilderBase extends QueryTermBuilder<ObserverBuilder> {
    protected final MemorySegment desc;

    /**
     * Binds fourteen components to fields 0 to 13 in argument order, so the query terms must be
     * declared in the same order. Each row is delivered through reusable views rather than copied
     * values.
     */
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, VA extends ComponentView, VB extends ComponentView, VC extends ComponentView, VD extends ComponentView, VE extends ComponentView, VF extends ComponentView, VG extends ComponentView, VH extends ComponentView, VI extends ComponentView, VJ extends ComponentView, VK extends ComponentView, VL extends ComponentView, VM extends ComponentView, VN extends ComponentView> Observer eachView(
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
            ComponentView14WithIterCallback<VA, VB, VC, VD, VE, VF, VG, VH, VI, VJ, VK, VL, VM, VN> callback
    ) {
        // Lookups and sizes are resolved once at build time and captured by the callback, so no
        // registry access happens per event.
        Component<?> componentA = world.componentRegistry().getComponent(componentClassA);
        Component<?> componentB = world.componentRegistry().getComponent(componentClassB);
        Component<?> componentC = world.componentRegistry().getComponent(componentClassC);
        Component<?> componentD = world.componentRegistry().getComponent(componentClassD);
        Component<?> componentE = world.componentRegistry().getComponent(componentClassE);
        Component<?> componentF = world.componentRegistry().getComponent(componentClassF);
        Component<?> componentG = world.componentRegistry().getComponent(componentClassG);
        Component<?> componentH = world.componentRegistry().getComponent(componentClassH);
        Component<?> componentI = world.componentRegistry().getComponent(componentClassI);
        Component<?> componentJ = world.componentRegistry().getComponent(componentClassJ);
        Component<?> componentK = world.componentRegistry().getComponent(componentClassK);
        Component<?> componentL = world.componentRegistry().getComponent(componentClassL);
        Component<?> componentM = world.componentRegistry().getComponent(componentClassM);
        Component<?> componentN = world.componentRegistry().getComponent(componentClassN);

        // The sizes are byte strides between consecutive rows of a field and are also passed to
        // ecs_field_w_size as the expected element size.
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

        // noinspection unchecked
        MemorySegment callbackStub = ecs_iter_action_t.allocate(
                (iter) -> {
                    // Every enterIteration is matched by the exitIteration in the finally block,
                    // even when the callback throws.
                    world.viewCache().enterIteration();
                    try {
                        // These casts are unchecked, so a view type that does not match the
                        // callback's declared type fails only inside the callback. The same view
                        // objects are reused for every row of this invocation.
                        VA acA = (VA) world.viewCache().acquireComponentMutView(componentClassA);
                        VB acB = (VB) world.viewCache().acquireComponentMutView(componentClassB);
                        VC acC = (VC) world.viewCache().acquireComponentMutView(componentClassC);
                        VD acD = (VD) world.viewCache().acquireComponentMutView(componentClassD);
                        VE acE = (VE) world.viewCache().acquireComponentMutView(componentClassE);
                        VF acF = (VF) world.viewCache().acquireComponentMutView(componentClassF);
                        VG acG = (VG) world.viewCache().acquireComponentMutView(componentClassG);
                        VH acH = (VH) world.viewCache().acquireComponentMutView(componentClassH);
                        VI acI = (VI) world.viewCache().acquireComponentMutView(componentClassI);
                        VJ acJ = (VJ) world.viewCache().acquireComponentMutView(componentClassJ);
                        VK acK = (VK) world.viewCache().acquireComponentMutView(componentClassK);
                        VL acL = (VL) world.viewCache().acquireComponentMutView(componentClassL);
                        VM acM = (VM) world.viewCache().acquireComponentMutView(componentClassM);
                        VN acN = (VN) world.viewCache().acquireComponentMutView(componentClassN);

                        // One wrapper serves all rows of this invocation; the row is identified by
                        // the index passed alongside it.
                        Iter iterWrapper = iterFor(iter);

                        // Field indexes follow the argument order, so A is field 0 and N is field
                        // 13.
                        long baseAddrA = flecs_h.ecs_field_w_size(iter, sizeA, (byte) 0).address();
                        long baseAddrB = flecs_h.ecs_field_w_size(iter, sizeB, (byte) 1).address();
                        long baseAddrC = flecs_h.ecs_field_w_size(iter, sizeC, (byte) 2).address();
                        long baseAddrD = flecs_h.ecs_field_w_size(iter, sizeD, (byte) 3).address();
                        long baseAddrE = flecs_h.ecs_field_w_size(iter, sizeE, (byte) 4).address();
                        long baseAddrF = flecs_h.ecs_field_w_size(iter, sizeF, (byte) 5).address();
                        long baseAddrG = flecs_h.ecs_field_w_size(iter, sizeG, (byte) 6).address();
                        long baseAddrH = flecs_h.ecs_field_w_size(iter, sizeH, (byte) 7).address();
                        long baseAddrI = flecs_h.ecs_field_w_size(iter, sizeI, (byte) 8).address();
                        long baseAddrJ = flecs_h.ecs_field_w_size(iter, sizeJ, (byte) 9).address();
                        long baseAddrK = flecs_h.ecs_field_w_size(iter, sizeK, (byte) 10).address();
                        long baseAddrL = flecs_h.ecs_field_w_size(iter, sizeL, (byte) 11).address();
                        long baseAddrM = flecs_h.ecs_field_w_size(iter, sizeM, (byte) 12).address();
                        long baseAddrN = flecs_h.ecs_field_w_size(iter, sizeN, (byte) 13).address();

                        int count = ecs_iter_t.count(iter);

                        // A field that is not self is shared by every row, so it has one value for
                        // the whole batch.
                        boolean selfA = flecs_h.ecs_field_is_self(iter, (byte) 0);
                        boolean selfB = flecs_h.ecs_field_is_self(iter, (byte) 1);
                        boolean selfC = flecs_h.ecs_field_is_self(iter, (byte) 2);
                        boolean selfD = flecs_h.ecs_field_is_self(iter, (byte) 3);
                        boolean selfE = flecs_h.ecs_field_is_self(iter, (byte) 4);
                        boolean selfF = flecs_h.ecs_field_is_self(iter, (byte) 5);
                        boolean selfG = flecs_h.ecs_field_is_self(iter, (byte) 6);
                        boolean selfH = flecs_h.ecs_field_is_self(iter, (byte) 7);
                        boolean selfI = flecs_h.ecs_field_is_self(iter, (byte) 8);
                        boolean selfJ = flecs_h.ecs_field_is_self(iter, (byte) 9);
                        boolean selfK = flecs_h.ecs_field_is_self(iter, (byte) 10);
                        boolean selfL = flecs_h.ecs_field_is_self(iter, (byte) 11);
                        boolean selfM = flecs_h.ecs_field_is_self(iter, (byte) 12);
                        boolean selfN = flecs_h.ecs_field_is_self(iter, (byte) 13);

                        // A shared field gets stride 0, so its address never advances. A self
                        // field advances by its size; with sizeA = 8, rows 0, 1 and 2 read base,
                        // base + 8 and base + 16.
                        long strideA = selfA ? sizeA : 0;
                        long addrA = baseAddrA;
                        // A shared field's view is pointed at its single value once, before the
                        // loop.
                        if (!selfA) acA.setBaseAddress(baseAddrA);

                        long strideB = selfB ? sizeB : 0;
                        long addrB = baseAddrB;
                        if (!selfB) acB.setBaseAddress(baseAddrB);

                        long strideC = selfC ? sizeC : 0;
                        long addrC = baseAddrC;
                        if (!selfC) acC.setBaseAddress(baseAddrC);

                        long strideD = selfD ? sizeD : 0;
                        long addrD = baseAddrD;
                        if (!selfD) acD.setBaseAddress(baseAddrD);

                        long strideE = selfE ? sizeE : 0;
                        long addrE = baseAddrE;
                        if (!selfE) acE.setBaseAddress(baseAddrE);

                        long strideF = selfF ? sizeF : 0;
                        long addrF = baseAddrF;
                        if (!selfF) acF.setBaseAddress(baseAddrF);

                        long strideG = selfG ? sizeG : 0;
                        long addrG = baseAddrG;
                        if (!selfG) acG.setBaseAddress(baseAddrG);

                        long strideH = selfH ? sizeH : 0;
                        long addrH = baseAddrH;
                        if (!selfH) acH.setBaseAddress(baseAddrH);

                        long strideI = selfI ? sizeI : 0;
                        long addrI = baseAddrI;
                        if (!selfI) acI.setBaseAddress(baseAddrI);

                        long strideJ = selfJ ? sizeJ : 0;
                        long addrJ = baseAddrJ;
                        if (!selfJ) acJ.setBaseAddress(baseAddrJ);

                        long strideK = selfK ? sizeK : 0;
                        long addrK = baseAddrK;
                        if (!selfK) acK.setBaseAddress(baseAddrK);

                        long strideL = selfL ? sizeL : 0;
                        long addrL = baseAddrL;
                        if (!selfL) acL.setBaseAddress(baseAddrL);

                        long strideM = selfM ? sizeM : 0;
                        long addrM = baseAddrM;
                        if (!selfM) acM.setBaseAddress(baseAddrM);

                        long strideN = selfN ? sizeN : 0;
                        long addrN = baseAddrN;
                        if (!selfN) acN.setBaseAddress(baseAddrN);

                        // When count is 0, the callback is not invoked and only the view cache
                        // enter and exit run.
                        for (int i = 0; i < count; i++) {
                            // Only self fields need re-pointing per row. Because views are reused,
                            // a view held past its callback sees later rows.
                            if (selfA) acA.setBaseAddress(addrA);
                            if (selfB) acB.setBaseAddress(addrB);
                            if (selfC) acC.setBaseAddress(addrC);
                            if (selfD) acD.setBaseAddress(addrD);
                            if (selfE) acE.setBaseAddress(addrE);
                            if (selfF) acF.setBaseAddress(addrF);
                            if (selfG) acG.setBaseAddress(addrG);
                            if (selfH) acH.setBaseAddress(addrH);
                            if (selfI) acI.setBaseAddress(addrI);
                            if (selfJ) acJ.setBaseAddress(addrJ);
                            if (selfK) acK.setBaseAddress(addrK);
                            if (selfL) acL.setBaseAddress(addrL);
                            if (selfM) acM.setBaseAddress(addrM);
                            if (selfN) acN.setBaseAddress(addrN);

                            // The views must not be retained after accept returns, because the
                            // next row moves their base addresses.
                            callback.accept(iterWrapper, i, acA, acB, acC, acD, acE, acF, acG, acH, acI, acJ, acK, acL, acM, acN);

                            // Advancing after the callback keeps row i at base + i * size for self
                            // fields.
                            addrA += strideA;
                            addrB += strideB;
                            addrC += strideC;
                            addrD += strideD;
                            addrE += strideE;
                            addrF += strideF;
                            addrG += strideG;
                            addrH += strideH;
                            addrI += strideI;
                            addrJ += strideJ;
                            addrK += strideK;
                            addrL += strideL;
                            addrM += strideM;
                            addrN += strideN;
                        }
                    } finally {
                        // Leaving the iteration here releases the view cache state even on an
                        // exception from a callback or a native call.
                        world.viewCache().exitIteration();
                    }
                },
                world.arena()
        );

        // The stub is attached to desc before build, since build reads desc. The stub lives in the
        // world's arena, so it stays callable for that arena's lifetime.
        ecs_observer_desc_t.callback(desc, callbackStub);
        return build();
    }

    /**
     * Binds fifteen components to fields 0 to 14 in argument order and passes a value read for
     * each row to the callback.
     */
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O> Observer each(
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
            Component15Callback<A, B, C, D, E, F, G, H, I, J, K, L, M, N, O> callback
    ) {
        // Typed lookups let read return A to O directly without casts in the loop.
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

        // Unlike eachView, this callback uses no view cache and reads component values at explicit
        // offsets.
        MemorySegment callbackStub = ecs_iter_action_t.allocate(
                (iter) -> {
                    // A field may come back with address 0. Such a field is passed to the callback
                    // as null rather than read.
                    MemorySegment dataA = flecs_h.ecs_field_w_size(iter, sizeA, (byte) 0);
                    MemorySegment dataB = flecs_h.ecs_field_w_size(iter, sizeB, (byte) 1);
                    MemorySegment dataC = flecs_h.ecs_field_w_size(iter, sizeC, (byte) 2);
                    MemorySegment dataD = flecs_h.ecs_field_w_size(iter, sizeD, (byte) 3);
                    MemorySegment dataE = flecs_h.ecs_field_w_size(iter, sizeE, (byte) 4);
                    MemorySegment dataF = flecs_h.ecs_field_w_size(iter, sizeF, (byte) 5);
                    MemorySegment dataG = flecs_h.ecs_field_w_size(iter, sizeG, (byte) 6);
                    MemorySegment dataH = flecs_h.ecs_field_w_size(iter, sizeH, (byte) 7);
                    MemorySegment dataI = flecs_h.ecs_field_w_size(iter, sizeI, (byte) 8);
                    MemorySegment dataJ = flecs_h.ecs_field_w_size(iter, sizeJ, (byte) 9);
                    MemorySegment dataK = flecs_h.ecs_field_w_size(iter, sizeK, (byte) 10);
                    MemorySegment dataL = flecs_h.ecs_field_w_size(iter, sizeL, (byte) 11);
                    MemorySegment dataM = flecs_h.ecs_field_w_size(iter, sizeM, (byte) 12);
                    MemorySegment dataN = flecs_h.ecs_field_w_size(iter, sizeN, (byte) 13);
                    MemorySegment dataO = flecs_h.ecs_field_w_size(iter, sizeO, (byte) 14);

                    // The count is reset per invocation, since the same stub serves every batch
                    // the observer receives.
                    int count = ecs_iter_t.count(iter);

                    // No table and no entities: still invoke the callback once
                    if (count == 0 && ecs_iter_t.table(iter).address() == 0) {
                        count = 1;
                    }

                    // A field that is not self holds one shared value, read at offset 0 for every
                    // row.
                    boolean selfA = flecs_h.ecs_field_is_self(iter, (byte) 0);
                    boolean selfB = flecs_h.ecs_field_is_self(iter, (byte) 1);
                    boolean selfC = flecs_h.ecs_field_is_self(iter, (byte) 2);
                    boolean selfD = flecs_h.ecs_field_is_self(iter, (byte) 3);
                    boolean selfE = flecs_h.ecs_field_is_self(iter, (byte) 4);
                    boolean selfF = flecs_h.ecs_field_is_self(iter, (byte) 5);
                    boolean selfG = flecs_h.ecs_field_is_self(iter, (byte) 6);
                    boolean selfH = flecs_h.ecs_field_is_self(iter, (byte) 7);
                    boolean selfI = flecs_h.ecs_field_is_self(iter, (byte) 8);
                    boolean selfJ = flecs_h.ecs_field_is_self(iter, (byte) 9);
                    boolean selfK = flecs_h.ecs_field_is_self(iter, (byte) 10);
                    boolean selfL = flecs_h.ecs_field_is_self(iter, (byte) 11);
                    boolean selfM = flecs_h.ecs_field_is_self(iter, (byte) 12);
                    boolean selfN = flecs_h.ecs_field_is_self(iter, (byte) 13);
                    boolean selfO = flecs_h.ecs_field_is_self(iter, (byte) 14);

                    // When no table is present, the single forced pass reads every non-null field
                    // at row 0.
                    for (int i = 0; i < count; i++) {
                        // The offset is the row times the size in bytes; for example, i = 3 and
                        // sizeA = 12 give offset 36. A shared field always uses offset 0. Because
                        // sizeA is a long, the product is computed as a long.
                        A a = dataA.address() == 0 ? null : componentA.read(dataA, (selfA ? i : 0) * sizeA);
                        B b = dataB.address() == 0 ? null : componentB.read(dataB, (selfB ? i : 0) * sizeB);
                        C c = dataC.address() == 0 ? null : componentC.read(dataC, (selfC ? i : 0) * sizeC);
                        D d = dataD.address() == 0 ? null : componentD.read(dataD, (selfD ? i : 0) * sizeD);
                        E e = dataE.address() == 0 ? null : componentE.read(dataE, (selfE ? i : 0) * sizeE);
                        F f = dataF.address() == 0 ? null : componentF.read(dataF, (selfF ? i : 0) * sizeF);
                        G g = dataG.address() == 0 ? null : componentG.read(dataG, (selfG ? i : 0) * sizeG);
                        H h = dataH.address() == 0 ? null : componentH.read(dataH, (selfH ? i : 0) * sizeH);
                        I ii = dataI.address() == 0 ? null : componentI.read(dataI, (selfI ? i : 0) * sizeI);
                        J j = dataJ.address() == 0 ? null : componentJ.read(dataJ, (selfJ ? i : 0) * sizeJ);
                        K k = dataK.address() == 0 ? null : componentK.read(dataK, (selfK ? i : 0) * sizeK);
                        L l = dataL.address() == 0 ? null : componentL.read(dataL, (selfL ? i : 0) * sizeL);
                        M m = dataM.address() == 0 ? null : componentM.read(dataM, (selfM ? i : 0) * sizeM);
                        N n = dataN.address() == 0 ? null : componentN.read(dataN, (selfN ? i : 0) * sizeN);
                        O o = dataO.address() == 0 ? null : componentO.read(dataO, (selfO ? i : 0) * sizeO);

                        callback.accept(a, b, c, d, e, f, g, h, ii, j, k, l, m, n, o);
                    }
                },
                world.arena()
        );

        // As in eachView, the stub must be stored in desc before build reads it.
        ecs_observer_desc_t.callback(desc, callbackStub);
        return build();
    }

}
