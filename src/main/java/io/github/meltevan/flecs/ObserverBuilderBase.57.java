package io.github.meltevan.flecs;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;

/**
 * Base for observer builders that own a native observer descriptor; the eachView variants fill its
 * callback with an upcall that walks the matched entities and exposes each component through a
 * reusable view.
 */
public abstract class ObserverBuilderBase extends QueryTermBuilder<ObserverBuilder> {

    /**
     * The native observer descriptor; its callback slot is written by eachView before build() is
     * called.
     */
    protected final MemorySegment desc;

    // ==================== Typed generated eachView callbacks ====================
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, VA extends ComponentView, VB extends ComponentView, VC extends ComponentView, VD extends ComponentView, VE extends ComponentView, VF extends ComponentView, VG extends ComponentView, VH extends ComponentView, VI extends ComponentView, VJ extends ComponentView, VK extends ComponentView, VL extends ComponentView, VM extends ComponentView, VN extends ComponentView, VO extends ComponentView, VP extends ComponentView, VQ extends ComponentView, VR extends ComponentView, VS extends ComponentView, VT extends ComponentView, VU extends ComponentView> Observer eachView(Class<A> componentClassA, Class<B> componentClassB, Class<C> componentClassC, Class<D> componentClassD, Class<E> componentClassE, Class<F> componentClassF, Class<G> componentClassG, Class<H> componentClassH, Class<I> componentClassI, Class<J> componentClassJ, Class<K> componentClassK, Class<L> componentClassL, Class<M> componentClassM, Class<N> componentClassN, Class<O> componentClassO, Class<P> componentClassP, Class<Q> componentClassQ, Class<R> componentClassR, Class<S> componentClassS, Class<T> componentClassT, Class<U> componentClassU, ComponentView21WithEntityCallback<VA, VB, VC, VD, VE, VF, VG, VH, VI, VJ, VK, VL, VM, VN, VO, VP, VQ, VR, VS, VT, VU> callback) {
        // Components are resolved once, when the observer is built, not on each event, so each
        // class must already be known to the registry at this point.
        var componentA = this.world.componentRegistry().getComponent(componentClassA);
        var componentB = this.world.componentRegistry().getComponent(componentClassB);
        var componentC = this.world.componentRegistry().getComponent(componentClassC);
        var componentD = this.world.componentRegistry().getComponent(componentClassD);
        var componentE = this.world.componentRegistry().getComponent(componentClassE);
        var componentF = this.world.componentRegistry().getComponent(componentClassF);
        var componentG = this.world.componentRegistry().getComponent(componentClassG);
        var componentH = this.world.componentRegistry().getComponent(componentClassH);
        var componentI = this.world.componentRegistry().getComponent(componentClassI);
        var componentJ = this.world.componentRegistry().getComponent(componentClassJ);
        var componentK = this.world.componentRegistry().getComponent(componentClassK);
        var componentL = this.world.componentRegistry().getComponent(componentClassL);
        var componentM = this.world.componentRegistry().getComponent(componentClassM);
        var componentN = this.world.componentRegistry().getComponent(componentClassN);
        var componentO = this.world.componentRegistry().getComponent(componentClassO);
        var componentP = this.world.componentRegistry().getComponent(componentClassP);
        var componentQ = this.world.componentRegistry().getComponent(componentClassQ);
        var componentR = this.world.componentRegistry().getComponent(componentClassR);
        var componentS = this.world.componentRegistry().getComponent(componentClassS);
        var componentT = this.world.componentRegistry().getComponent(componentClassT);
        var componentU = this.world.componentRegistry().getComponent(componentClassU);
        // Sizes are taken outside the upcall so each event reuses them; they are both the size
        // passed to ecs_field_w_size and the per-entity stride for self fields.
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
        long sizeP = componentP.size();
        long sizeQ = componentQ.size();
        long sizeR = componentR.size();
        long sizeS = componentS.size();
        long sizeT = componentT.size();
        long sizeU = componentU.size();

        // The upcall stub is allocated in the world's arena, so it stays callable until that arena
        // closes, which also frees it; the observer must not fire after that.
        MemorySegment callbackStub = ecs_iter_action_t.allocate(it -> {
            // Iteration is entered before any view is acquired, so every acquisition below happens
            // inside this iteration scope.
            this.world.viewCache().enterIteration();
            try {
                // The cast to a type variable erases to ComponentView and checks only that; a view
                // of the wrong concrete type fails later, where the callback uses it.
                var viewA = (VA) this.world.viewCache().acquireComponentMutView(componentClassA);
                var viewB = (VB) this.world.viewCache().acquireComponentMutView(componentClassB);
                var viewC = (VC) this.world.viewCache().acquireComponentMutView(componentClassC);
                var viewD = (VD) this.world.viewCache().acquireComponentMutView(componentClassD);
                var viewE = (VE) this.world.viewCache().acquireComponentMutView(componentClassE);
                var viewF = (VF) this.world.viewCache().acquireComponentMutView(componentClassF);
                var viewG = (VG) this.world.viewCache().acquireComponentMutView(componentClassG);
                var viewH = (VH) this.world.viewCache().acquireComponentMutView(componentClassH);
                var viewI = (VI) this.world.viewCache().acquireComponentMutView(componentClassI);
                var viewJ = (VJ) this.world.viewCache().acquireComponentMutView(componentClassJ);
                var viewK = (VK) this.world.viewCache().acquireComponentMutView(componentClassK);
                var viewL = (VL) this.world.viewCache().acquireComponentMutView(componentClassL);
                var viewM = (VM) this.world.viewCache().acquireComponentMutView(componentClassM);
                var viewN = (VN) this.world.viewCache().acquireComponentMutView(componentClassN);
                var viewO = (VO) this.world.viewCache().acquireComponentMutView(componentClassO);
                var viewP = (VP) this.world.viewCache().acquireComponentMutView(componentClassP);
                var viewQ = (VQ) this.world.viewCache().acquireComponentMutView(componentClassQ);
                var viewR = (VR) this.world.viewCache().acquireComponentMutView(componentClassR);
                var viewS = (VS) this.world.viewCache().acquireComponentMutView(componentClassS);
                var viewT = (VT) this.world.viewCache().acquireComponentMutView(componentClassT);
                var viewU = (VU) this.world.viewCache().acquireComponentMutView(componentClassU);

                var entities = ecs_iter_t.entities(it);
                // Field index N is read with the size of the N-th class argument, so the class
                // arguments must follow the same order as the observer's terms, starting at index
                // 0.
                long addrA = flecs_h.ecs_field_w_size(it, sizeA, (byte) 0).address();
                long addrB = flecs_h.ecs_field_w_size(it, sizeB, (byte) 1).address();
                long addrC = flecs_h.ecs_field_w_size(it, sizeC, (byte) 2).address();
                long addrD = flecs_h.ecs_field_w_size(it, sizeD, (byte) 3).address();
                long addrE = flecs_h.ecs_field_w_size(it, sizeE, (byte) 4).address();
                long addrF = flecs_h.ecs_field_w_size(it, sizeF, (byte) 5).address();
                long addrG = flecs_h.ecs_field_w_size(it, sizeG, (byte) 6).address();
                long addrH = flecs_h.ecs_field_w_size(it, sizeH, (byte) 7).address();
                long addrI = flecs_h.ecs_field_w_size(it, sizeI, (byte) 8).address();
                long addrJ = flecs_h.ecs_field_w_size(it, sizeJ, (byte) 9).address();
                long addrK = flecs_h.ecs_field_w_size(it, sizeK, (byte) 10).address();
                long addrL = flecs_h.ecs_field_w_size(it, sizeL, (byte) 11).address();
                long addrM = flecs_h.ecs_field_w_size(it, sizeM, (byte) 12).address();
                long addrN = flecs_h.ecs_field_w_size(it, sizeN, (byte) 13).address();
                long addrO = flecs_h.ecs_field_w_size(it, sizeO, (byte) 14).address();
                long addrP = flecs_h.ecs_field_w_size(it, sizeP, (byte) 15).address();
                long addrQ = flecs_h.ecs_field_w_size(it, sizeQ, (byte) 16).address();
                long addrR = flecs_h.ecs_field_w_size(it, sizeR, (byte) 17).address();
                long addrS = flecs_h.ecs_field_w_size(it, sizeS, (byte) 18).address();
                long addrT = flecs_h.ecs_field_w_size(it, sizeT, (byte) 19).address();
                long addrU = flecs_h.ecs_field_w_size(it, sizeU, (byte) 20).address();

                int count = ecs_iter_t.count(it);

                // The self flag is read once per table, not per entity, so the choice between a
                // per-entity address and a shared one holds for the whole batch of count entities.
                boolean isSelfA = flecs_h.ecs_field_is_self(it, (byte) 0);
                boolean isSelfB = flecs_h.ecs_field_is_self(it, (byte) 1);
                boolean isSelfC = flecs_h.ecs_field_is_self(it, (byte) 2);
                boolean isSelfD = flecs_h.ecs_field_is_self(it, (byte) 3);
                boolean isSelfE = flecs_h.ecs_field_is_self(it, (byte) 4);
                boolean isSelfF = flecs_h.ecs_field_is_self(it, (byte) 5);
                boolean isSelfG = flecs_h.ecs_field_is_self(it, (byte) 6);
                boolean isSelfH = flecs_h.ecs_field_is_self(it, (byte) 7);
                boolean isSelfI = flecs_h.ecs_field_is_self(it, (byte) 8);
                boolean isSelfJ = flecs_h.ecs_field_is_self(it, (byte) 9);
                boolean isSelfK = flecs_h.ecs_field_is_self(it, (byte) 10);
                boolean isSelfL = flecs_h.ecs_field_is_self(it, (byte) 11);
                boolean isSelfM = flecs_h.ecs_field_is_self(it, (byte) 12);
                boolean isSelfN = flecs_h.ecs_field_is_self(it, (byte) 13);
                boolean isSelfO = flecs_h.ecs_field_is_self(it, (byte) 14);
                boolean isSelfP = flecs_h.ecs_field_is_self(it, (byte) 15);
                boolean isSelfQ = flecs_h.ecs_field_is_self(it, (byte) 16);
                boolean isSelfR = flecs_h.ecs_field_is_self(it, (byte) 17);
                boolean isSelfS = flecs_h.ecs_field_is_self(it, (byte) 18);
                boolean isSelfT = flecs_h.ecs_field_is_self(it, (byte) 19);
                boolean isSelfU = flecs_h.ecs_field_is_self(it, (byte) 20);

                // Fields not owned by the entity keep a single base address; owned fields advance per entity.
                long strideA = isSelfA ? sizeA : 0L;
                long currA = addrA;
                // A shared field is positioned once here and never moved inside the loop, because
                // its stride is 0.
                if (!isSelfA) viewA.setBaseAddress(addrA);
                long strideB = isSelfB ? sizeB : 0L;
                long currB = addrB;
                if (!isSelfB) viewB.setBaseAddress(addrB);
                long strideC = isSelfC ? sizeC : 0L;
                long currC = addrC;
                if (!isSelfC) viewC.setBaseAddress(addrC);
                long strideD = isSelfD ? sizeD : 0L;
                long currD = addrD;
                if (!isSelfD) viewD.setBaseAddress(addrD);
                long strideE = isSelfE ? sizeE : 0L;
                long currE = addrE;
                if (!isSelfE) viewE.setBaseAddress(addrE);
                long strideF = isSelfF ? sizeF : 0L;
                long currF = addrF;
                if (!isSelfF) viewF.setBaseAddress(addrF);
                long strideG = isSelfG ? sizeG : 0L;
                long currG = addrG;
                if (!isSelfG) viewG.setBaseAddress(addrG);
                long strideH = isSelfH ? sizeH : 0L;
                long currH = addrH;
                if (!isSelfH) viewH.setBaseAddress(addrH);
                long strideI = isSelfI ? sizeI : 0L;
                long currI = addrI;
                if (!isSelfI) viewI.setBaseAddress(addrI);
                long strideJ = isSelfJ ? sizeJ : 0L;
                long currJ = addrJ;
                if (!isSelfJ) viewJ.setBaseAddress(addrJ);
                long strideK = isSelfK ? sizeK : 0L;
                long currK = addrK;
                if (!isSelfK) viewK.setBaseAddress(addrK);
                long strideL = isSelfL ? sizeL : 0L;
                long currL = addrL;
                if (!isSelfL) viewL.setBaseAddress(addrL);
                long strideM = isSelfM ? sizeM : 0L;
                long currM = addrM;
                if (!isSelfM) viewM.setBaseAddress(addrM);
                long strideN = isSelfN ? sizeN : 0L;
                long currN = addrN;
                if (!isSelfN) viewN.setBaseAddress(addrN);
                long strideO = isSelfO ? sizeO : 0L;
                long currO = addrO;
                if (!isSelfO) viewO.setBaseAddress(addrO);
                long strideP = isSelfP ? sizeP : 0L;
                long currP = addrP;
                if (!isSelfP) viewP.setBaseAddress(addrP);
                long strideQ = isSelfQ ? sizeQ : 0L;
                long currQ = addrQ;
                if (!isSelfQ) viewQ.setBaseAddress(addrQ);
                long strideR = isSelfR ? sizeR : 0L;
                long currR = addrR;
                if (!isSelfR) viewR.setBaseAddress(addrR);
                long strideS = isSelfS ? sizeS : 0L;
                long currS = addrS;
                if (!isSelfS) viewS.setBaseAddress(addrS);
                long strideT = isSelfT ? sizeT : 0L;
                long currT = addrT;
                if (!isSelfT) viewT.setBaseAddress(addrT);
                long strideU = isSelfU ? sizeU : 0L;
                long currU = addrU;
                if (!isSelfU) viewU.setBaseAddress(addrU);

                // With count 0 the loop never runs and the callback is not invoked, but the views
                // are still acquired and exitIteration still runs.
                for (int i = 0; i < count; i++) {
                    // Entity ids are read as 64-bit values at index i, matching the row whose
                    // component addresses are current.
                    long entityId = entities.getAtIndex(ValueLayout.JAVA_LONG, i);
                    if (isSelfA) viewA.setBaseAddress(currA);

                    if (isSelfB) viewB.setBaseAddress(currB);

                    if (isSelfC) viewC.setBaseAddress(currC);

                    if (isSelfD) viewD.setBaseAddress(currD);

                    if (isSelfE) viewE.setBaseAddress(currE);

                    if (isSelfF) viewF.setBaseAddress(currF);

                    if (isSelfG) viewG.setBaseAddress(currG);

                    if (isSelfH) viewH.setBaseAddress(currH);

                    if (isSelfI) viewI.setBaseAddress(currI);

                    if (isSelfJ) viewJ.setBaseAddress(currJ);

                    if (isSelfK) viewK.setBaseAddress(currK);

                    if (isSelfL) viewL.setBaseAddress(currL);

                    if (isSelfM) viewM.setBaseAddress(currM);

                    if (isSelfN) viewN.setBaseAddress(currN);

                    if (isSelfO) viewO.setBaseAddress(currO);

                    if (isSelfP) viewP.setBaseAddress(currP);

                    if (isSelfQ) viewQ.setBaseAddress(currQ);

                    if (isSelfR) viewR.setBaseAddress(currR);

                    if (isSelfS) viewS.setBaseAddress(currS);

                    if (isSelfT) viewT.setBaseAddress(currT);

                    if (isSelfU) viewU.setBaseAddress(currU);
                    // Each view is the same object for every entity and is repositioned before the
                    // next call, so the callback must not keep a view past this call; later it
                    // would point at another entity's data.
                    callback.accept(entityId, viewA, viewB, viewC, viewD, viewE, viewF, viewG, viewH, viewI, viewJ, viewK, viewL, viewM, viewN, viewO, viewP, viewQ, viewR, viewS, viewT, viewU);
                    // Addresses advance only after the callback, so entity i sees base plus i
                    // times stride. For example, with sizeA 8 and a self field, entities 0, 1 and
                    // 2 read at addrA, addrA+8 and addrA+16; with a shared field all three read at
                    // addrA.
                    currA += strideA;
                    currB += strideB;
                    currC += strideC;
                    currD += strideD;
                    currE += strideE;
                    currF += strideF;
                    currG += strideG;
                    currH += strideH;
                    currI += strideI;
                    currJ += strideJ;
                    currK += strideK;
                    currL += strideL;
                    currM += strideM;
                    currN += strideN;
                    currO += strideO;
                    currP += strideP;
                    currQ += strideQ;
                    currR += strideR;
                    currS += strideS;
                    currT += strideT;
                    currU += strideU;
                }
            } finally {
                // Running in finally keeps enterIteration and exitIteration paired even when the
                // callback or a native call throws.
                this.world.viewCache().exitIteration();
            }
        }, this.world.arena());

        // The callback is stored in the descriptor before build(), so the observer that build()
        // creates picks it up.
        ecs_observer_desc_t.callback(this.desc, callbackStub);
        return this.build();
    }

}
