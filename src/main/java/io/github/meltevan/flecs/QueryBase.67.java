package io.github.meltevan.flecs;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;

/**
 * Base for query types. Holds the owning world and the native query segment that every iteration
 * is run against.
 */
public abstract class QueryBase {

    protected final World world;
    protected final MemorySegment querySeg;

    /**
     * Executes the query and iterates over matching entities with mutable (writable) component views.
     * <p>
     * Component views are acquired <strong>once</strong> before iterating tables. For fields that are not owned by
     * the matched entities, the view's <strong>base address</strong> is set once per table; for owned fields it is
     * advanced by the component size for each entity. The <strong>callback</strong> is invoked for each entity.
     * <p>
     * This method allows modification of the components.
     * <p>
     * Due to Java Generics, the callback must be tailored using the appropriate {@code ComponentViewNWithEntityCallback}
     * suffix (e.g., 2 for two components, 3 for three, etc.) that matches the number of components in the query.
     *
     * @param <A>                 Type of the first component
     * @param <B>                 Type of the second component
     * @param <VA>                Concrete type of the first component view
     * @param <VB>                Concrete type of the second component view
     * @param componentClassA     Class token for the first component
     * @param componentClassB     Class token for the second component
     * @param callback            The N-Component callback containing the entity ID and N component views (read/write)
     */
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, VA extends ComponentView, VB extends ComponentView, VC extends ComponentView, VD extends ComponentView, VE extends ComponentView, VF extends ComponentView, VG extends ComponentView, VH extends ComponentView, VI extends ComponentView, VJ extends ComponentView, VK extends ComponentView, VL extends ComponentView, VM extends ComponentView, VN extends ComponentView, VO extends ComponentView, VP extends ComponentView, VQ extends ComponentView, VR extends ComponentView, VS extends ComponentView, VT extends ComponentView> void eachView(
            final Class<A> componentClassA,
            final Class<B> componentClassB,
            final Class<C> componentClassC,
            final Class<D> componentClassD,
            final Class<E> componentClassE,
            final Class<F> componentClassF,
            final Class<G> componentClassG,
            final Class<H> componentClassH,
            final Class<I> componentClassI,
            final Class<J> componentClassJ,
            final Class<K> componentClassK,
            final Class<L> componentClassL,
            final Class<M> componentClassM,
            final Class<N> componentClassN,
            final Class<O> componentClassO,
            final Class<P> componentClassP,
            final Class<Q> componentClassQ,
            final Class<R> componentClassR,
            final Class<S> componentClassS,
            final Class<T> componentClassT,
            final ComponentView20WithEntityCallback<VA, VB, VC, VD, VE, VF, VG, VH, VI, VJ, VK, VL, VM, VN, VO, VP, VQ, VR, VS, VT> callback
    ) {
        // This runs before any native call, so a destroyed query fails in Java instead of handing
        // a released segment to the native library.
        checkDestroyed();
        // The iterator is allocated in this confined arena and freed when the try block ends. It
        // is only valid for the duration of this call, and only on the calling thread.
        try (Arena tmpArena = Arena.ofConfined()) {

            final MemorySegment iterSeg = flecs_h.ecs_query_iter(tmpArena, this.world.worldSeg(), this.querySeg);

            // A zero address means no iterator was created, so the method stops before touching
            // any registry or view state.
            if (iterSeg.address() == 0) {
                throw new IllegalStateException("ecs_query_iter returned a null iterator");
            }

            @SuppressWarnings("unchecked")
            Component<A> compA = (Component<A>) this.world.componentRegistry().getComponent(componentClassA);
            @SuppressWarnings("unchecked")
            Component<B> compB = (Component<B>) this.world.componentRegistry().getComponent(componentClassB);
            @SuppressWarnings("unchecked")
            Component<C> compC = (Component<C>) this.world.componentRegistry().getComponent(componentClassC);
            @SuppressWarnings("unchecked")
            Component<D> compD = (Component<D>) this.world.componentRegistry().getComponent(componentClassD);
            @SuppressWarnings("unchecked")
            Component<E> compE = (Component<E>) this.world.componentRegistry().getComponent(componentClassE);
            @SuppressWarnings("unchecked")
            Component<F> compF = (Component<F>) this.world.componentRegistry().getComponent(componentClassF);
            @SuppressWarnings("unchecked")
            Component<G> compG = (Component<G>) this.world.componentRegistry().getComponent(componentClassG);
            @SuppressWarnings("unchecked")
            Component<H> compH = (Component<H>) this.world.componentRegistry().getComponent(componentClassH);
            @SuppressWarnings("unchecked")
            Component<I> compI = (Component<I>) this.world.componentRegistry().getComponent(componentClassI);
            @SuppressWarnings("unchecked")
            Component<J> compJ = (Component<J>) this.world.componentRegistry().getComponent(componentClassJ);
            @SuppressWarnings("unchecked")
            Component<K> compK = (Component<K>) this.world.componentRegistry().getComponent(componentClassK);
            @SuppressWarnings("unchecked")
            Component<L> compL = (Component<L>) this.world.componentRegistry().getComponent(componentClassL);
            @SuppressWarnings("unchecked")
            Component<M> compM = (Component<M>) this.world.componentRegistry().getComponent(componentClassM);
            @SuppressWarnings("unchecked")
            Component<N> compN = (Component<N>) this.world.componentRegistry().getComponent(componentClassN);
            @SuppressWarnings("unchecked")
            Component<O> compO = (Component<O>) this.world.componentRegistry().getComponent(componentClassO);
            @SuppressWarnings("unchecked")
            Component<P> compP = (Component<P>) this.world.componentRegistry().getComponent(componentClassP);
            @SuppressWarnings("unchecked")
            Component<Q> compQ = (Component<Q>) this.world.componentRegistry().getComponent(componentClassQ);
            @SuppressWarnings("unchecked")
            Component<R> compR = (Component<R>) this.world.componentRegistry().getComponent(componentClassR);
            @SuppressWarnings("unchecked")
            Component<S> compS = (Component<S>) this.world.componentRegistry().getComponent(componentClassS);
            @SuppressWarnings("unchecked")
            Component<T> compT = (Component<T>) this.world.componentRegistry().getComponent(componentClassT);

            // Component sizes are read once, outside the table loop. They feed both the
            // ecs_field_w_size calls and the per-entity step.
            final long sizeA = compA.size();
            final long sizeB = compB.size();
            final long sizeC = compC.size();
            final long sizeD = compD.size();
            final long sizeE = compE.size();
            final long sizeF = compF.size();
            final long sizeG = compG.size();
            final long sizeH = compH.size();
            final long sizeI = compI.size();
            final long sizeJ = compJ.size();
            final long sizeK = compK.size();
            final long sizeL = compL.size();
            final long sizeM = compM.size();
            final long sizeN = compN.size();
            final long sizeO = compO.size();
            final long sizeP = compP.size();
            final long sizeQ = compQ.size();
            final long sizeR = compR.size();
            final long sizeS = compS.size();
            final long sizeT = compT.size();

            // Entering iteration mode comes before any view is acquired. It is paired with
            // exitIteration in the finally block, so the cache leaves iteration mode even when the
            // callback or a native call throws.
            this.world.viewCache().enterIteration();

            try {
                // The cast is unchecked, so a view type that does not match the component class is
                // not caught here. Under erasure it only shows up as a ClassCastException where
                // the callback uses the view. All twenty views are acquired once, before the first
                // table.
                VA viewA = (VA) this.world.viewCache().acquireComponentMutView(componentClassA);
                VB viewB = (VB) this.world.viewCache().acquireComponentMutView(componentClassB);
                VC viewC = (VC) this.world.viewCache().acquireComponentMutView(componentClassC);
                VD viewD = (VD) this.world.viewCache().acquireComponentMutView(componentClassD);
                VE viewE = (VE) this.world.viewCache().acquireComponentMutView(componentClassE);
                VF viewF = (VF) this.world.viewCache().acquireComponentMutView(componentClassF);
                VG viewG = (VG) this.world.viewCache().acquireComponentMutView(componentClassG);
                VH viewH = (VH) this.world.viewCache().acquireComponentMutView(componentClassH);
                VI viewI = (VI) this.world.viewCache().acquireComponentMutView(componentClassI);
                VJ viewJ = (VJ) this.world.viewCache().acquireComponentMutView(componentClassJ);
                VK viewK = (VK) this.world.viewCache().acquireComponentMutView(componentClassK);
                VL viewL = (VL) this.world.viewCache().acquireComponentMutView(componentClassL);
                VM viewM = (VM) this.world.viewCache().acquireComponentMutView(componentClassM);
                VN viewN = (VN) this.world.viewCache().acquireComponentMutView(componentClassN);
                VO viewO = (VO) this.world.viewCache().acquireComponentMutView(componentClassO);
                VP viewP = (VP) this.world.viewCache().acquireComponentMutView(componentClassP);
                VQ viewQ = (VQ) this.world.viewCache().acquireComponentMutView(componentClassQ);
                VR viewR = (VR) this.world.viewCache().acquireComponentMutView(componentClassR);
                VS viewS = (VS) this.world.viewCache().acquireComponentMutView(componentClassS);
                VT viewT = (VT) this.world.viewCache().acquireComponentMutView(componentClassT);

                // Each successful step moves to the next matching table. The loop ends when
                // ecs_iter_next returns false, and a query with no matches never runs the body.
                while (flecs_h.ecs_iter_next(iterSeg)) {
                    final MemorySegment entities = ecs_iter_t.entities(iterSeg);

                    // Field indexes 0 to 19 follow the order of the class arguments. The query's
                    // terms must be declared in that same order, or a view reads another
                    // component's memory with the wrong size. Each field is read once per table
                    // because each table keeps its own column storage.
                    final long basePointerA = flecs_h.ecs_field_w_size(iterSeg, sizeA, (byte) 0).address();
                    final long basePointerB = flecs_h.ecs_field_w_size(iterSeg, sizeB, (byte) 1).address();
                    final long basePointerC = flecs_h.ecs_field_w_size(iterSeg, sizeC, (byte) 2).address();
                    final long basePointerD = flecs_h.ecs_field_w_size(iterSeg, sizeD, (byte) 3).address();
                    final long basePointerE = flecs_h.ecs_field_w_size(iterSeg, sizeE, (byte) 4).address();
                    final long basePointerF = flecs_h.ecs_field_w_size(iterSeg, sizeF, (byte) 5).address();
                    final long basePointerG = flecs_h.ecs_field_w_size(iterSeg, sizeG, (byte) 6).address();
                    final long basePointerH = flecs_h.ecs_field_w_size(iterSeg, sizeH, (byte) 7).address();
                    final long basePointerI = flecs_h.ecs_field_w_size(iterSeg, sizeI, (byte) 8).address();
                    final long basePointerJ = flecs_h.ecs_field_w_size(iterSeg, sizeJ, (byte) 9).address();
                    final long basePointerK = flecs_h.ecs_field_w_size(iterSeg, sizeK, (byte) 10).address();
                    final long basePointerL = flecs_h.ecs_field_w_size(iterSeg, sizeL, (byte) 11).address();
                    final long basePointerM = flecs_h.ecs_field_w_size(iterSeg, sizeM, (byte) 12).address();
                    final long basePointerN = flecs_h.ecs_field_w_size(iterSeg, sizeN, (byte) 13).address();
                    final long basePointerO = flecs_h.ecs_field_w_size(iterSeg, sizeO, (byte) 14).address();
                    final long basePointerP = flecs_h.ecs_field_w_size(iterSeg, sizeP, (byte) 15).address();
                    final long basePointerQ = flecs_h.ecs_field_w_size(iterSeg, sizeQ, (byte) 16).address();
                    final long basePointerR = flecs_h.ecs_field_w_size(iterSeg, sizeR, (byte) 17).address();
                    final long basePointerS = flecs_h.ecs_field_w_size(iterSeg, sizeS, (byte) 18).address();
                    final long basePointerT = flecs_h.ecs_field_w_size(iterSeg, sizeT, (byte) 19).address();

                    // A table may report zero entities. The inner loop is then skipped, although
                    // the shared fields have already been pinned above.
                    int count = ecs_iter_t.count(iterSeg);

                    // This is true when the field's data lives in this table's own columns. It is
                    // false when the value comes from another entity and is shared by every entity
                    // in the table. It is looked up again for every table, because the same field
                    // can be owned in one table and shared in another.
                    boolean selfA = flecs_h.ecs_field_is_self(iterSeg, (byte) 0);
                    boolean selfB = flecs_h.ecs_field_is_self(iterSeg, (byte) 1);
                    boolean selfC = flecs_h.ecs_field_is_self(iterSeg, (byte) 2);
                    boolean selfD = flecs_h.ecs_field_is_self(iterSeg, (byte) 3);
                    boolean selfE = flecs_h.ecs_field_is_self(iterSeg, (byte) 4);
                    boolean selfF = flecs_h.ecs_field_is_self(iterSeg, (byte) 5);
                    boolean selfG = flecs_h.ecs_field_is_self(iterSeg, (byte) 6);
                    boolean selfH = flecs_h.ecs_field_is_self(iterSeg, (byte) 7);
                    boolean selfI = flecs_h.ecs_field_is_self(iterSeg, (byte) 8);
                    boolean selfJ = flecs_h.ecs_field_is_self(iterSeg, (byte) 9);
                    boolean selfK = flecs_h.ecs_field_is_self(iterSeg, (byte) 10);
                    boolean selfL = flecs_h.ecs_field_is_self(iterSeg, (byte) 11);
                    boolean selfM = flecs_h.ecs_field_is_self(iterSeg, (byte) 12);
                    boolean selfN = flecs_h.ecs_field_is_self(iterSeg, (byte) 13);
                    boolean selfO = flecs_h.ecs_field_is_self(iterSeg, (byte) 14);
                    boolean selfP = flecs_h.ecs_field_is_self(iterSeg, (byte) 15);
                    boolean selfQ = flecs_h.ecs_field_is_self(iterSeg, (byte) 16);
                    boolean selfR = flecs_h.ecs_field_is_self(iterSeg, (byte) 17);
                    boolean selfS = flecs_h.ecs_field_is_self(iterSeg, (byte) 18);
                    boolean selfT = flecs_h.ecs_field_is_self(iterSeg, (byte) 19);

                    // A field that is not owned by the matched entities points at one shared value
                    // for the whole table, so its step is 0 and its view is pinned here once. An
                    // owned field steps by the component size: with sizeA = 8 and count = 3, view
                    // A sees base, base + 8 and base + 16.
                    long stepA = selfA ? sizeA : 0;
                    long currentPointerA = basePointerA;
                    if (!selfA) {
                        viewA.setBaseAddress(basePointerA);
                    }
                    long stepB = selfB ? sizeB : 0;
                    long currentPointerB = basePointerB;
                    if (!selfB) {
                        viewB.setBaseAddress(basePointerB);
                    }
                    long stepC = selfC ? sizeC : 0;
                    long currentPointerC = basePointerC;
                    if (!selfC) {
                        viewC.setBaseAddress(basePointerC);
                    }
                    long stepD = selfD ? sizeD : 0;
                    long currentPointerD = basePointerD;
                    if (!selfD) {
                        viewD.setBaseAddress(basePointerD);
                    }
                    long stepE = selfE ? sizeE : 0;
                    long currentPointerE = basePointerE;
                    if (!selfE) {
                        viewE.setBaseAddress(basePointerE);
                    }
                    long stepF = selfF ? sizeF : 0;
                    long currentPointerF = basePointerF;
                    if (!selfF) {
                        viewF.setBaseAddress(basePointerF);
                    }
                    long stepG = selfG ? sizeG : 0;
                    long currentPointerG = basePointerG;
                    if (!selfG) {
                        viewG.setBaseAddress(basePointerG);
                    }
                    long stepH = selfH ? sizeH : 0;
                    long currentPointerH = basePointerH;
                    if (!selfH) {
                        viewH.setBaseAddress(basePointerH);
                    }
                    long stepI = selfI ? sizeI : 0;
                    long currentPointerI = basePointerI;
                    if (!selfI) {
                        viewI.setBaseAddress(basePointerI);
                    }
                    long stepJ = selfJ ? sizeJ : 0;
                    long currentPointerJ = basePointerJ;
                    if (!selfJ) {
                        viewJ.setBaseAddress(basePointerJ);
                    }
                    long stepK = selfK ? sizeK : 0;
                    long currentPointerK = basePointerK;
                    if (!selfK) {
                        viewK.setBaseAddress(basePointerK);
                    }
                    long stepL = selfL ? sizeL : 0;
                    long currentPointerL = basePointerL;
                    if (!selfL) {
                        viewL.setBaseAddress(basePointerL);
                    }
                    long stepM = selfM ? sizeM : 0;
                    long currentPointerM = basePointerM;
                    if (!selfM) {
                        viewM.setBaseAddress(basePointerM);
                    }
                    long stepN = selfN ? sizeN : 0;
                    long currentPointerN = basePointerN;
                    if (!selfN) {
                        viewN.setBaseAddress(basePointerN);
                    }
                    long stepO = selfO ? sizeO : 0;
                    long currentPointerO = basePointerO;
                    if (!selfO) {
                        viewO.setBaseAddress(basePointerO);
                    }
                    long stepP = selfP ? sizeP : 0;
                    long currentPointerP = basePointerP;
                    if (!selfP) {
                        viewP.setBaseAddress(basePointerP);
                    }
                    long stepQ = selfQ ? sizeQ : 0;
                    long currentPointerQ = basePointerQ;
                    if (!selfQ) {
                        viewQ.setBaseAddress(basePointerQ);
                    }
                    long stepR = selfR ? sizeR : 0;
                    long currentPointerR = basePointerR;
                    if (!selfR) {
                        viewR.setBaseAddress(basePointerR);
                    }
                    long stepS = selfS ? sizeS : 0;
                    long currentPointerS = basePointerS;
                    if (!selfS) {
                        viewS.setBaseAddress(basePointerS);
                    }
                    long stepT = selfT ? sizeT : 0;
                    long currentPointerT = basePointerT;
                    if (!selfT) {
                        viewT.setBaseAddress(basePointerT);
                    }

                    for (int i = 0; i < count; i++) {
                        // Entity ids form a contiguous array of 64-bit values, indexed the same
                        // way as the owned component columns.
                        final long entityId = entities.getAtIndex(ValueLayout.JAVA_LONG, i);

                        // The same view objects are reused for every entity and every table. Each
                        // owned field is moved to the current entity here, right before the
                        // callback. A view kept after the callback returns will point at whatever
                        // entity or table comes next.
                        if (selfA) {
                            viewA.setBaseAddress(currentPointerA);
                        }
                        if (selfB) {
                            viewB.setBaseAddress(currentPointerB);
                        }
                        if (selfC) {
                            viewC.setBaseAddress(currentPointerC);
                        }
                        if (selfD) {
                            viewD.setBaseAddress(currentPointerD);
                        }
                        if (selfE) {
                            viewE.setBaseAddress(currentPointerE);
                        }
                        if (selfF) {
                            viewF.setBaseAddress(currentPointerF);
                        }
                        if (selfG) {
                            viewG.setBaseAddress(currentPointerG);
                        }
                        if (selfH) {
                            viewH.setBaseAddress(currentPointerH);
                        }
                        if (selfI) {
                            viewI.setBaseAddress(currentPointerI);
                        }
                        if (selfJ) {
                            viewJ.setBaseAddress(currentPointerJ);
                        }
                        if (selfK) {
                            viewK.setBaseAddress(currentPointerK);
                        }
                        if (selfL) {
                            viewL.setBaseAddress(currentPointerL);
                        }
                        if (selfM) {
                            viewM.setBaseAddress(currentPointerM);
                        }
                        if (selfN) {
                            viewN.setBaseAddress(currentPointerN);
                        }
                        if (selfO) {
                            viewO.setBaseAddress(currentPointerO);
                        }
                        if (selfP) {
                            viewP.setBaseAddress(currentPointerP);
                        }
                        if (selfQ) {
                            viewQ.setBaseAddress(currentPointerQ);
                        }
                        if (selfR) {
                            viewR.setBaseAddress(currentPointerR);
                        }
                        if (selfS) {
                            viewS.setBaseAddress(currentPointerS);
                        }
                        if (selfT) {
                            viewT.setBaseAddress(currentPointerT);
                        }

                        callback.accept(
                                entityId,
                                viewA, viewB, viewC, viewD, viewE, viewF, viewG, viewH, viewI, viewJ,
                                viewK, viewL, viewM, viewN, viewO, viewP, viewQ, viewR, viewS, viewT
                        );

                        // Pointers advance only after the callback, so entity i always sees base +
                        // i * size. Non-owned fields add 0 and stay on the shared value.
                        currentPointerA += stepA;
                        currentPointerB += stepB;
                        currentPointerC += stepC;
                        currentPointerD += stepD;
                        currentPointerE += stepE;
                        currentPointerF += stepF;
                        currentPointerG += stepG;
                        currentPointerH += stepH;
                        currentPointerI += stepI;
                        currentPointerJ += stepJ;
                        currentPointerK += stepK;
                        currentPointerL += stepL;
                        currentPointerM += stepM;
                        currentPointerN += stepN;
                        currentPointerO += stepO;
                        currentPointerP += stepP;
                        currentPointerQ += stepQ;
                        currentPointerR += stepR;
                        currentPointerS += stepS;
                        currentPointerT += stepT;
                    }
                }
            } finally {
                // Runs on every exit path, including exceptions thrown from the callback.
                this.world.viewCache().exitIteration();
            }
        }
    }
}
