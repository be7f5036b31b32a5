package io.github.meltevan.flecs;
import java.lang.foreign.MemorySegment;

/**
 * Base for observer builders: it owns the native observer descriptor that the callback-registering
 * methods fill in before building.
 */
public abstract class ObserverBuilderBase extends QueryTermBuilder<ObserverBuilder> {

    /**
     * Native observer descriptor. Each callback-registering method writes its stub here, and it
     * must do so before build() is called.
     */
    protected final MemorySegment desc;

    /**
     * Registers a per-entity callback over 18 components. Field index 0 is paired with
     * componentClassA, and so on up to index 17 with componentClassR. The query's first 18 terms
     * must therefore be these components in this same order, or each field would be read with
     * another component's size.
     */
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, VA extends ComponentView, VB extends ComponentView, VC extends ComponentView, VD extends ComponentView, VE extends ComponentView, VF extends ComponentView, VG extends ComponentView, VH extends ComponentView, VI extends ComponentView, VJ extends ComponentView, VK extends ComponentView, VL extends ComponentView, VM extends ComponentView, VN extends ComponentView, VO extends ComponentView, VP extends ComponentView, VQ extends ComponentView, VR extends ComponentView> Observer eachView(Class<A> componentClassA,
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
                                                                                                                                                                                                                                                                                                                                                 ComponentView18WithIterCallback<VA, VB, VC, VD, VE, VF, VG, VH, VI, VJ, VK, VL, VM, VN, VO, VP, VQ, VR> callback) {
        // Components are resolved once, when the observer is built. The native callback then never
        // goes back to the registry for them.
        final Component<?> componentA = this.world.componentRegistry().getComponent(componentClassA);
        final Component<?> componentB = this.world.componentRegistry().getComponent(componentClassB);
        final Component<?> componentC = this.world.componentRegistry().getComponent(componentClassC);
        final Component<?> componentD = this.world.componentRegistry().getComponent(componentClassD);
        final Component<?> componentE = this.world.componentRegistry().getComponent(componentClassE);
        final Component<?> componentF = this.world.componentRegistry().getComponent(componentClassF);
        final Component<?> componentG = this.world.componentRegistry().getComponent(componentClassG);
        final Component<?> componentH = this.world.componentRegistry().getComponent(componentClassH);
        final Component<?> componentI = this.world.componentRegistry().getComponent(componentClassI);
        final Component<?> componentJ = this.world.componentRegistry().getComponent(componentClassJ);
        final Component<?> componentK = this.world.componentRegistry().getComponent(componentClassK);
        final Component<?> componentL = this.world.componentRegistry().getComponent(componentClassL);
        final Component<?> componentM = this.world.componentRegistry().getComponent(componentClassM);
        final Component<?> componentN = this.world.componentRegistry().getComponent(componentClassN);
        final Component<?> componentO = this.world.componentRegistry().getComponent(componentClassO);
        final Component<?> componentP = this.world.componentRegistry().getComponent(componentClassP);
        final Component<?> componentQ = this.world.componentRegistry().getComponent(componentClassQ);
        final Component<?> componentR = this.world.componentRegistry().getComponent(componentClassR);

        // Byte sizes are captured as plain longs for the lambda. Each one is both the size passed
        // to ecs_field_w_size and the per-row stride for fields the entity owns.
        final long sizeA = componentA.size();
        final long sizeB = componentB.size();
        final long sizeC = componentC.size();
        final long sizeD = componentD.size();
        final long sizeE = componentE.size();
        final long sizeF = componentF.size();
        final long sizeG = componentG.size();
        final long sizeH = componentH.size();
        final long sizeI = componentI.size();
        final long sizeJ = componentJ.size();
        final long sizeK = componentK.size();
        final long sizeL = componentL.size();
        final long sizeM = componentM.size();
        final long sizeN = componentN.size();
        final long sizeO = componentO.size();
        final long sizeP = componentP.size();
        final long sizeQ = componentQ.size();
        final long sizeR = componentR.size();

        // The stub is allocated in the world's arena, so the native pointer stays valid for as
        // long as that arena does. Every observer invocation runs this lambda once per matched
        // batch.
        MemorySegment callbackStub = ecs_iter_action_t.allocate(iter -> {
            // This enter call is paired with exitIteration in the finally block. The pair stays
            // balanced even if acquiring a view or the user callback throws.
            this.world.viewCache().enterIteration();
            try {
                // Views are acquired once per batch and reused for every row, so a view handed to
                // the callback is only meaningful during that accept call. Because VA is a type
                // variable, this cast is erased. A view type that does not match the class fails
                // with a ClassCastException inside the caller's callback, not here.
                @SuppressWarnings("unchecked") VA viewA = (VA) this.world.viewCache().acquireComponentMutView(componentClassA);
                @SuppressWarnings("unchecked") VB viewB = (VB) this.world.viewCache().acquireComponentMutView(componentClassB);
                @SuppressWarnings("unchecked") VC viewC = (VC) this.world.viewCache().acquireComponentMutView(componentClassC);
                @SuppressWarnings("unchecked") VD viewD = (VD) this.world.viewCache().acquireComponentMutView(componentClassD);
                @SuppressWarnings("unchecked") VE viewE = (VE) this.world.viewCache().acquireComponentMutView(componentClassE);
                @SuppressWarnings("unchecked") VF viewF = (VF) this.world.viewCache().acquireComponentMutView(componentClassF);
                @SuppressWarnings("unchecked") VG viewG = (VG) this.world.viewCache().acquireComponentMutView(componentClassG);
                @SuppressWarnings("unchecked") VH viewH = (VH) this.world.viewCache().acquireComponentMutView(componentClassH);
                @SuppressWarnings("unchecked") VI viewI = (VI) this.world.viewCache().acquireComponentMutView(componentClassI);
                @SuppressWarnings("unchecked") VJ viewJ = (VJ) this.world.viewCache().acquireComponentMutView(componentClassJ);
                @SuppressWarnings("unchecked") VK viewK = (VK) this.world.viewCache().acquireComponentMutView(componentClassK);
                @SuppressWarnings("unchecked") VL viewL = (VL) this.world.viewCache().acquireComponentMutView(componentClassL);
                @SuppressWarnings("unchecked") VM viewM = (VM) this.world.viewCache().acquireComponentMutView(componentClassM);
                @SuppressWarnings("unchecked") VN viewN = (VN) this.world.viewCache().acquireComponentMutView(componentClassN);
                @SuppressWarnings("unchecked") VO viewO = (VO) this.world.viewCache().acquireComponentMutView(componentClassO);
                @SuppressWarnings("unchecked") VP viewP = (VP) this.world.viewCache().acquireComponentMutView(componentClassP);
                @SuppressWarnings("unchecked") VQ viewQ = (VQ) this.world.viewCache().acquireComponentMutView(componentClassQ);
                @SuppressWarnings("unchecked") VR viewR = (VR) this.world.viewCache().acquireComponentMutView(componentClassR);

                // One Iter wrapper is shared by all rows of this batch.
                Iter wrapper = this.iterFor(iter);

                // Each call returns the start of the column for that field, or the single value
                // when the field is not owned by the entity. The field index is passed as a byte.
                final long rawA = flecs_h.ecs_field_w_size(iter, sizeA, (byte) 0).address();
                final long rawB = flecs_h.ecs_field_w_size(iter, sizeB, (byte) 1).address();
                final long rawC = flecs_h.ecs_field_w_size(iter, sizeC, (byte) 2).address();
                final long rawD = flecs_h.ecs_field_w_size(iter, sizeD, (byte) 3).address();
                final long rawE = flecs_h.ecs_field_w_size(iter, sizeE, (byte) 4).address();
                final long rawF = flecs_h.ecs_field_w_size(iter, sizeF, (byte) 5).address();
                final long rawG = flecs_h.ecs_field_w_size(iter, sizeG, (byte) 6).address();
                final long rawH = flecs_h.ecs_field_w_size(iter, sizeH, (byte) 7).address();
                final long rawI = flecs_h.ecs_field_w_size(iter, sizeI, (byte) 8).address();
                final long rawJ = flecs_h.ecs_field_w_size(iter, sizeJ, (byte) 9).address();
                final long rawK = flecs_h.ecs_field_w_size(iter, sizeK, (byte) 10).address();
                final long rawL = flecs_h.ecs_field_w_size(iter, sizeL, (byte) 11).address();
                final long rawM = flecs_h.ecs_field_w_size(iter, sizeM, (byte) 12).address();
                final long rawN = flecs_h.ecs_field_w_size(iter, sizeN, (byte) 13).address();
                final long rawO = flecs_h.ecs_field_w_size(iter, sizeO, (byte) 14).address();
                final long rawP = flecs_h.ecs_field_w_size(iter, sizeP, (byte) 15).address();
                final long rawQ = flecs_h.ecs_field_w_size(iter, sizeQ, (byte) 16).address();
                final long rawR = flecs_h.ecs_field_w_size(iter, sizeR, (byte) 17).address();

                // Number of rows in this batch. When it is 0 the loop body never runs, but views
                // are still acquired and the iteration is still exited.
                int count = ecs_iter_t.count(iter);

                // True when the field's data belongs to each iterated entity, which means one
                // element per row. False when all rows see the same value from another entity.
                final boolean isSelfA = flecs_h.ecs_field_is_self(iter, (byte) 0);
                final boolean isSelfB = flecs_h.ecs_field_is_self(iter, (byte) 1);
                final boolean isSelfC = flecs_h.ecs_field_is_self(iter, (byte) 2);
                final boolean isSelfD = flecs_h.ecs_field_is_self(iter, (byte) 3);
                final boolean isSelfE = flecs_h.ecs_field_is_self(iter, (byte) 4);
                final boolean isSelfF = flecs_h.ecs_field_is_self(iter, (byte) 5);
                final boolean isSelfG = flecs_h.ecs_field_is_self(iter, (byte) 6);
                final boolean isSelfH = flecs_h.ecs_field_is_self(iter, (byte) 7);
                final boolean isSelfI = flecs_h.ecs_field_is_self(iter, (byte) 8);
                final boolean isSelfJ = flecs_h.ecs_field_is_self(iter, (byte) 9);
                final boolean isSelfK = flecs_h.ecs_field_is_self(iter, (byte) 10);
                final boolean isSelfL = flecs_h.ecs_field_is_self(iter, (byte) 11);
                final boolean isSelfM = flecs_h.ecs_field_is_self(iter, (byte) 12);
                final boolean isSelfN = flecs_h.ecs_field_is_self(iter, (byte) 13);
                final boolean isSelfO = flecs_h.ecs_field_is_self(iter, (byte) 14);
                final boolean isSelfP = flecs_h.ecs_field_is_self(iter, (byte) 15);
                final boolean isSelfQ = flecs_h.ecs_field_is_self(iter, (byte) 16);
                final boolean isSelfR = flecs_h.ecs_field_is_self(iter, (byte) 17);

                // Fields not owned by the entity itself point at one shared value, so their address stays fixed
                final long strideA = isSelfA ? sizeA : 0;
                final long strideB = isSelfB ? sizeB : 0;
                final long strideC = isSelfC ? sizeC : 0;
                final long strideD = isSelfD ? sizeD : 0;
                final long strideE = isSelfE ? sizeE : 0;
                final long strideF = isSelfF ? sizeF : 0;
                final long strideG = isSelfG ? sizeG : 0;
                final long strideH = isSelfH ? sizeH : 0;
                final long strideI = isSelfI ? sizeI : 0;
                final long strideJ = isSelfJ ? sizeJ : 0;
                final long strideK = isSelfK ? sizeK : 0;
                final long strideL = isSelfL ? sizeL : 0;
                final long strideM = isSelfM ? sizeM : 0;
                final long strideN = isSelfN ? sizeN : 0;
                final long strideO = isSelfO ? sizeO : 0;
                final long strideP = isSelfP ? sizeP : 0;
                final long strideQ = isSelfQ ? sizeQ : 0;
                final long strideR = isSelfR ? sizeR : 0;

                // Running addresses start at each field's base and advance by that field's stride
                // after every row.
                long addrA = rawA;
                long addrB = rawB;
                long addrC = rawC;
                long addrD = rawD;
                long addrE = rawE;
                long addrF = rawF;
                long addrG = rawG;
                long addrH = rawH;
                long addrI = rawI;
                long addrJ = rawJ;
                long addrK = rawK;
                long addrL = rawL;
                long addrM = rawM;
                long addrN = rawN;
                long addrO = rawO;
                long addrP = rawP;
                long addrQ = rawQ;
                long addrR = rawR;

                // Shared fields keep one address for the whole batch, so their views are pointed
                // once here instead of once per row.
                if (!isSelfA) { viewA.setBaseAddress(rawA); }
                if (!isSelfB) { viewB.setBaseAddress(rawB); }
                if (!isSelfC) { viewC.setBaseAddress(rawC); }
                if (!isSelfD) { viewD.setBaseAddress(rawD); }
                if (!isSelfE) { viewE.setBaseAddress(rawE); }
                if (!isSelfF) { viewF.setBaseAddress(rawF); }
                if (!isSelfG) { viewG.setBaseAddress(rawG); }
                if (!isSelfH) { viewH.setBaseAddress(rawH); }
                if (!isSelfI) { viewI.setBaseAddress(rawI); }
                if (!isSelfJ) { viewJ.setBaseAddress(rawJ); }
                if (!isSelfK) { viewK.setBaseAddress(rawK); }
                if (!isSelfL) { viewL.setBaseAddress(rawL); }
                if (!isSelfM) { viewM.setBaseAddress(rawM); }
                if (!isSelfN) { viewN.setBaseAddress(rawN); }
                if (!isSelfO) { viewO.setBaseAddress(rawO); }
                if (!isSelfP) { viewP.setBaseAddress(rawP); }
                if (!isSelfQ) { viewQ.setBaseAddress(rawQ); }
                if (!isSelfR) { viewR.setBaseAddress(rawR); }

                // On row i, an owned field's view points at raw + i * size. For example, a 12-byte
                // component on row 3 is read at raw + 36.
                for (int i = 0; i < count; i++) {
                    // Owned fields are re-pointed on every row. This happens before accept so the
                    // callback sees row i's data.
                    if (isSelfA) { viewA.setBaseAddress(addrA); }
                    if (isSelfB) { viewB.setBaseAddress(addrB); }
                    if (isSelfC) { viewC.setBaseAddress(addrC); }
                    if (isSelfD) { viewD.setBaseAddress(addrD); }
                    if (isSelfE) { viewE.setBaseAddress(addrE); }
                    if (isSelfF) { viewF.setBaseAddress(addrF); }
                    if (isSelfG) { viewG.setBaseAddress(addrG); }
                    if (isSelfH) { viewH.setBaseAddress(addrH); }
                    if (isSelfI) { viewI.setBaseAddress(addrI); }
                    if (isSelfJ) { viewJ.setBaseAddress(addrJ); }
                    if (isSelfK) { viewK.setBaseAddress(addrK); }
                    if (isSelfL) { viewL.setBaseAddress(addrL); }
                    if (isSelfM) { viewM.setBaseAddress(addrM); }
                    if (isSelfN) { viewN.setBaseAddress(addrN); }
                    if (isSelfO) { viewO.setBaseAddress(addrO); }
                    if (isSelfP) { viewP.setBaseAddress(addrP); }
                    if (isSelfQ) { viewQ.setBaseAddress(addrQ); }
                    if (isSelfR) { viewR.setBaseAddress(addrR); }

                    // The callback receives the row index and the views for that row. A view kept
                    // after this call will point at the next row once the loop re-points it.
                    callback.accept(wrapper, i, viewA, viewB, viewC, viewD, viewE, viewF, viewG, viewH, viewI, viewJ, viewK, viewL, viewM, viewN, viewO, viewP, viewQ, viewR);

                    // The advance happens after the callback so that row 0 uses the raw base
                    // unchanged. Shared fields add a stride of 0 and stay fixed.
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
                    addrO += strideO;
                    addrP += strideP;
                    addrQ += strideQ;
                    addrR += strideR;
                }
            } finally {
                // Always runs, so the view cache leaves iteration mode whether the batch ends
                // normally or by an exception.
                this.world.viewCache().exitIteration();
            }
        }, world.arena());

        // The stub goes into the descriptor before build() so the observer is created with this
        // callback.
        ecs_observer_desc_t.callback(desc, callbackStub);

        // The observer comes from the shared build step, which uses the descriptor just filled in.
        return this.build();
    }


}
