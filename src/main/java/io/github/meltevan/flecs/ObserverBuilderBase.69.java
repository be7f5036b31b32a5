package io.github.meltevan.flecs;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;

/**
 * Base implementation for building observers.
 * This class handles configuration specific to observers, such as
 * managing observer descriptors.
 */
public abstract class ObserverBuilderBase extends QueryTermBuilder<ObserverBuilder> {

    /**
     * Native ecs_observer_desc_t that the builder fills in; eachView writes only its callback
     * field before building.
     */
    protected final MemorySegment desc;

    /**
     * Builds an observer that calls the callback once per matched entity, with one mutable view
     * for each of the 23 component classes. The argument order must match the query's field order,
     * because class A is read as field 0, B as field 1, and so on up to W as field 22.
     */
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W,
        VA extends ComponentView, VB extends ComponentView, VC extends ComponentView, VD extends ComponentView,
        VE extends ComponentView, VF extends ComponentView, VG extends ComponentView, VH extends ComponentView,
        VI extends ComponentView, VJ extends ComponentView, VK extends ComponentView, VL extends ComponentView,
        VM extends ComponentView, VN extends ComponentView, VO extends ComponentView, VP extends ComponentView,
        VQ extends ComponentView, VR extends ComponentView, VS extends ComponentView, VT extends ComponentView,
        VU extends ComponentView, VV extends ComponentView, VW extends ComponentView>
    Observer eachView(
        Class<A> componentClassA, Class<B> componentClassB, Class<C> componentClassC, Class<D> componentClassD, Class<E> componentClassE,
        Class<F> componentClassF, Class<G> componentClassG, Class<H> componentClassH, Class<I> componentClassI, Class<J> componentClassJ,
        Class<K> componentClassK, Class<L> componentClassL, Class<M> componentClassM, Class<N> componentClassN, Class<O> componentClassO,
        Class<P> componentClassP, Class<Q> componentClassQ, Class<R> componentClassR, Class<S> componentClassS, Class<T> componentClassT,
        Class<U> componentClassU, Class<V> componentClassV, Class<W> componentClassW,
        ComponentView23WithEntityCallback<VA,VB,VC,VD,VE,VF,VG,VH,VI,VJ,VK,VL,VM,VN,VO,VP,VQ,VR,VS,VT,VU,VV,VW> callback
    ) {
        // Registry lookups happen once, when the observer is built, not on each event. Each
        // component's size is used below as the per-entity stride.
        Component<?> compA = world.componentRegistry().getComponent(componentClassA);
        Component<?> compB = world.componentRegistry().getComponent(componentClassB);
        Component<?> compC = world.componentRegistry().getComponent(componentClassC);
        Component<?> compD = world.componentRegistry().getComponent(componentClassD);
        Component<?> compE = world.componentRegistry().getComponent(componentClassE);
        Component<?> compF = world.componentRegistry().getComponent(componentClassF);
        Component<?> compG = world.componentRegistry().getComponent(componentClassG);
        Component<?> compH = world.componentRegistry().getComponent(componentClassH);
        Component<?> compI = world.componentRegistry().getComponent(componentClassI);
        Component<?> compJ = world.componentRegistry().getComponent(componentClassJ);
        Component<?> compK = world.componentRegistry().getComponent(componentClassK);
        Component<?> compL = world.componentRegistry().getComponent(componentClassL);
        Component<?> compM = world.componentRegistry().getComponent(componentClassM);
        Component<?> compN = world.componentRegistry().getComponent(componentClassN);
        Component<?> compO = world.componentRegistry().getComponent(componentClassO);
        Component<?> compP = world.componentRegistry().getComponent(componentClassP);
        Component<?> compQ = world.componentRegistry().getComponent(componentClassQ);
        Component<?> compR = world.componentRegistry().getComponent(componentClassR);
        Component<?> compS = world.componentRegistry().getComponent(componentClassS);
        Component<?> compT = world.componentRegistry().getComponent(componentClassT);
        Component<?> compU = world.componentRegistry().getComponent(componentClassU);
        Component<?> compV = world.componentRegistry().getComponent(componentClassV);
        Component<?> compW = world.componentRegistry().getComponent(componentClassW);

        // These sizes are captured by the native callback, so the registry is not consulted again
        // while events are dispatched.
        long sA = compA.size(), sB = compB.size(), sC = compC.size(), sD = compD.size(), sE = compE.size(), sF = compF.size(), sG = compG.size(),
            sH = compH.size(), sI = compI.size(), sJ = compJ.size(), sK = compK.size(), sL = compL.size(), sM = compM.size(), sN = compN.size(),
            sO = compO.size(), sP = compP.size(), sQ = compQ.size(), sR = compR.size(), sS = compS.size(), sT = compT.size(), sU = compU.size(),
            sV = compV.size(), sW = compW.size();

        // The upcall stub is allocated in the world's arena, so it stays valid only as long as
        // that arena, and the observer must not fire after the arena is closed.
        MemorySegment cb = ecs_iter_action_t.allocate(it -> {
            // Every enterIteration is paired with the exitIteration in the finally block, so the
            // cache is restored even when the callback throws.
            world.viewCache().enterIteration();
            try {
                // Each view is acquired once per event and reused for every entity. Only its base
                // address changes between calls, so the callback must not keep a view past its own
                // call.
                VA v1 = (VA) world.viewCache().acquireComponentMutView(componentClassA);
                VB v2 = (VB) world.viewCache().acquireComponentMutView(componentClassB);
                VC v3 = (VC) world.viewCache().acquireComponentMutView(componentClassC);
                VD v4 = (VD) world.viewCache().acquireComponentMutView(componentClassD);
                VE v5 = (VE) world.viewCache().acquireComponentMutView(componentClassE);
                VF v6 = (VF) world.viewCache().acquireComponentMutView(componentClassF);
                VG v7 = (VG) world.viewCache().acquireComponentMutView(componentClassG);
                VH v8 = (VH) world.viewCache().acquireComponentMutView(componentClassH);
                VI v9 = (VI) world.viewCache().acquireComponentMutView(componentClassI);
                VJ v10 = (VJ) world.viewCache().acquireComponentMutView(componentClassJ);
                VK v11 = (VK) world.viewCache().acquireComponentMutView(componentClassK);
                VL v12 = (VL) world.viewCache().acquireComponentMutView(componentClassL);
                VM v13 = (VM) world.viewCache().acquireComponentMutView(componentClassM);
                VN v14 = (VN) world.viewCache().acquireComponentMutView(componentClassN);
                VO v15 = (VO) world.viewCache().acquireComponentMutView(componentClassO);
                VP v16 = (VP) world.viewCache().acquireComponentMutView(componentClassP);
                VQ v17 = (VQ) world.viewCache().acquireComponentMutView(componentClassQ);
                VR v18 = (VR) world.viewCache().acquireComponentMutView(componentClassR);
                VS v19 = (VS) world.viewCache().acquireComponentMutView(componentClassS);
                VT v20 = (VT) world.viewCache().acquireComponentMutView(componentClassT);
                VU v21 = (VU) world.viewCache().acquireComponentMutView(componentClassU);
                VV v22 = (VV) world.viewCache().acquireComponentMutView(componentClassV);
                VW v23 = (VW) world.viewCache().acquireComponentMutView(componentClassW);

                // This holds count 64-bit entity ids, and index i lines up with row i of each
                // owned field.
                MemorySegment entities = ecs_iter_t.entities(it);

                // Gets the address of the field's first element. Passing the Java-side size lets
                // the native side read the column with the same element width used for the stride.
                long ptrA = flecs_h.ecs_field_w_size(it, sA, (byte) 0).address();
                long ptrB = flecs_h.ecs_field_w_size(it, sB, (byte) 1).address();
                long ptrC = flecs_h.ecs_field_w_size(it, sC, (byte) 2).address();
                long ptrD = flecs_h.ecs_field_w_size(it, sD, (byte) 3).address();
                long ptrE = flecs_h.ecs_field_w_size(it, sE, (byte) 4).address();
                long ptrF = flecs_h.ecs_field_w_size(it, sF, (byte) 5).address();
                long ptrG = flecs_h.ecs_field_w_size(it, sG, (byte) 6).address();
                long ptrH = flecs_h.ecs_field_w_size(it, sH, (byte) 7).address();
                long ptrI = flecs_h.ecs_field_w_size(it, sI, (byte) 8).address();
                long ptrJ = flecs_h.ecs_field_w_size(it, sJ, (byte) 9).address();
                long ptrK = flecs_h.ecs_field_w_size(it, sK, (byte) 10).address();
                long ptrL = flecs_h.ecs_field_w_size(it, sL, (byte) 11).address();
                long ptrM = flecs_h.ecs_field_w_size(it, sM, (byte) 12).address();
                long ptrN = flecs_h.ecs_field_w_size(it, sN, (byte) 13).address();
                long ptrO = flecs_h.ecs_field_w_size(it, sO, (byte) 14).address();
                long ptrP = flecs_h.ecs_field_w_size(it, sP, (byte) 15).address();
                long ptrQ = flecs_h.ecs_field_w_size(it, sQ, (byte) 16).address();
                long ptrR = flecs_h.ecs_field_w_size(it, sR, (byte) 17).address();
                long ptrS = flecs_h.ecs_field_w_size(it, sS, (byte) 18).address();
                long ptrT = flecs_h.ecs_field_w_size(it, sT, (byte) 19).address();
                long ptrU = flecs_h.ecs_field_w_size(it, sU, (byte) 20).address();
                long ptrV = flecs_h.ecs_field_w_size(it, sV, (byte) 21).address();
                long ptrW = flecs_h.ecs_field_w_size(it, sW, (byte) 22).address();

                // When count is 0 the loop never runs. Views are still acquired, and shared fields
                // still get their base address.
                int count = ecs_iter_t.count(it);

                // When a field is not owned by the iterated entities, it holds a single value for
                // the whole batch instead of one value per entity.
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
                boolean selfV = flecs_h.ecs_field_is_self(it, (byte) 21);
                boolean selfW = flecs_h.ecs_field_is_self(it, (byte) 22);

                // Fields not owned by the entity itself share one address, so their views are set once and never advance.
                long strideA = selfA ? sA : 0, currentA = ptrA;
                if (!selfA) v1.setBaseAddress(ptrA);
                long strideB = selfB ? sB : 0, currentB = ptrB;
                if (!selfB) v2.setBaseAddress(ptrB);
                long strideC = selfC ? sC : 0, currentC = ptrC;
                if (!selfC) v3.setBaseAddress(ptrC);
                long strideD = selfD ? sD : 0, currentD = ptrD;
                if (!selfD) v4.setBaseAddress(ptrD);
                long strideE = selfE ? sE : 0, currentE = ptrE;
                if (!selfE) v5.setBaseAddress(ptrE);
                long strideF = selfF ? sF : 0, currentF = ptrF;
                if (!selfF) v6.setBaseAddress(ptrF);
                long strideG = selfG ? sG : 0, currentG = ptrG;
                if (!selfG) v7.setBaseAddress(ptrG);
                long strideH = selfH ? sH : 0, currentH = ptrH;
                if (!selfH) v8.setBaseAddress(ptrH);
                long strideI = selfI ? sI : 0, currentI = ptrI;
                if (!selfI) v9.setBaseAddress(ptrI);
                long strideJ = selfJ ? sJ : 0, currentJ = ptrJ;
                if (!selfJ) v10.setBaseAddress(ptrJ);
                long strideK = selfK ? sK : 0, currentK = ptrK;
                if (!selfK) v11.setBaseAddress(ptrK);
                long strideL = selfL ? sL : 0, currentL = ptrL;
                if (!selfL) v12.setBaseAddress(ptrL);
                long strideM = selfM ? sM : 0, currentM = ptrM;
                if (!selfM) v13.setBaseAddress(ptrM);
                long strideN = selfN ? sN : 0, currentN = ptrN;
                if (!selfN) v14.setBaseAddress(ptrN);
                long strideO = selfO ? sO : 0, currentO = ptrO;
                if (!selfO) v15.setBaseAddress(ptrO);
                long strideP = selfP ? sP : 0, currentP = ptrP;
                if (!selfP) v16.setBaseAddress(ptrP);
                long strideQ = selfQ ? sQ : 0, currentQ = ptrQ;
                if (!selfQ) v17.setBaseAddress(ptrQ);
                long strideR = selfR ? sR : 0, currentR = ptrR;
                if (!selfR) v18.setBaseAddress(ptrR);
                long strideS = selfS ? sS : 0, currentS = ptrS;
                if (!selfS) v19.setBaseAddress(ptrS);
                long strideT = selfT ? sT : 0, currentT = ptrT;
                if (!selfT) v20.setBaseAddress(ptrT);
                long strideU = selfU ? sU : 0, currentU = ptrU;
                if (!selfU) v21.setBaseAddress(ptrU);
                long strideV = selfV ? sV : 0, currentV = ptrV;
                if (!selfV) v22.setBaseAddress(ptrV);
                long strideW = selfW ? sW : 0, currentW = ptrW;
                if (!selfW) v23.setBaseAddress(ptrW);

                // Owned fields are re-pointed before each call, so every view addresses the
                // current entity's row when the callback runs.
                for (int i = 0; i < count; i++) {
                    long entityId = entities.getAtIndex(ValueLayout.JAVA_LONG, i);
                    if (selfA) v1.setBaseAddress(currentA);
                    if (selfB) v2.setBaseAddress(currentB);
                    if (selfC) v3.setBaseAddress(currentC);
                    if (selfD) v4.setBaseAddress(currentD);
                    if (selfE) v5.setBaseAddress(currentE);
                    if (selfF) v6.setBaseAddress(currentF);
                    if (selfG) v7.setBaseAddress(currentG);
                    if (selfH) v8.setBaseAddress(currentH);
                    if (selfI) v9.setBaseAddress(currentI);
                    if (selfJ) v10.setBaseAddress(currentJ);
                    if (selfK) v11.setBaseAddress(currentK);
                    if (selfL) v12.setBaseAddress(currentL);
                    if (selfM) v13.setBaseAddress(currentM);
                    if (selfN) v14.setBaseAddress(currentN);
                    if (selfO) v15.setBaseAddress(currentO);
                    if (selfP) v16.setBaseAddress(currentP);
                    if (selfQ) v17.setBaseAddress(currentQ);
                    if (selfR) v18.setBaseAddress(currentR);
                    if (selfS) v19.setBaseAddress(currentS);
                    if (selfT) v20.setBaseAddress(currentT);
                    if (selfU) v21.setBaseAddress(currentU);
                    if (selfV) v22.setBaseAddress(currentV);
                    if (selfW) v23.setBaseAddress(currentW);

                    // The same view objects are passed for every entity. Anything read from them
                    // must be used or copied within this call.
                    callback.accept(entityId, v1, v2, v3, v4, v5, v6, v7, v8, v9, v10, v11, v12, v13, v14, v15, v16, v17, v18, v19, v20, v21, v22, v23);
                    // Addresses advance only after the callback returns. A stride of 0 leaves
                    // shared fields on their single value.
                    currentA += strideA;
                    currentB += strideB;
                    currentC += strideC;
                    currentD += strideD;
                    currentE += strideE;
                    currentF += strideF;
                    currentG += strideG;
                    currentH += strideH;
                    currentI += strideI;
                    currentJ += strideJ;
                    currentK += strideK;
                    currentL += strideL;
                    currentM += strideM;
                    currentN += strideN;
                    currentO += strideO;
                    currentP += strideP;
                    currentQ += strideQ;
                    currentR += strideR;
                    currentS += strideS;
                    currentT += strideT;
                    currentU += strideU;
                    currentV += strideV;
                    currentW += strideW;
                }
            } finally {
                // This runs on both normal return and exception, which keeps the cache's iteration
                // state balanced across events.
                world.viewCache().exitIteration();
            }
        }, world.arena());

        // The callback has to be stored in the descriptor before build() is called; building first
        // would leave the observer without this action.
        ecs_observer_desc_t.callback(this.desc, cb);
        return build();
    }
}
