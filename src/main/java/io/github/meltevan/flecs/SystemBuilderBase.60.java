package io.github.meltevan.flecs;
import java.lang.foreign.MemorySegment;

/**
 * Base for system builders that turn a typed per-row callback into a native run action stored on
 * the system descriptor.
 */
public abstract class SystemBuilderBase extends QueryTermBuilder<SystemBuilder> {

    /**
     * Native system descriptor; eachView writes the run callback into it just before build().
     */
    protected final MemorySegment desc;

    /**
     * Builds a system whose callback gets the iterator, the row index within the current batch,
     * and one view per component. The class arguments must follow the query's term order, because
     * the class at position n is read from field n.
     */
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U,
            VA extends ComponentView, VB extends ComponentView, VC extends ComponentView, VD extends ComponentView, VE extends ComponentView, VF extends ComponentView, VG extends ComponentView, VH extends ComponentView, VI extends ComponentView, VJ extends ComponentView, VK extends ComponentView, VL extends ComponentView, VM extends ComponentView, VN extends ComponentView, VO extends ComponentView, VP extends ComponentView, VQ extends ComponentView, VR extends ComponentView, VS extends ComponentView, VT extends ComponentView, VU extends ComponentView> FlecsSystem eachView(
            Class<A> ca,
            Class<B> cb,
            Class<C> cc,
            Class<D> cd,
            Class<E> ce,
            Class<F> cf,
            Class<G> cg,
            Class<H> ch,
            Class<I> ci,
            Class<J> cj,
            Class<K> ck,
            Class<L> cl,
            Class<M> cm,
            Class<N> cn,
            Class<O> co,
            Class<P> cp,
            Class<Q> cq,
            Class<R> cr,
            Class<S> cs,
            Class<T> ct,
            Class<U> cu,
            ComponentView21WithIterCallback<VA, VB, VC, VD, VE, VF, VG, VH, VI, VJ, VK, VL, VM, VN, VO, VP, VQ, VR, VS, VT, VU> callback
    ) {
        // Components and sizes are resolved once, when the system is registered. The native
        // callback then reuses them on every run without looking them up again.
        Component<?> componentA = world.componentRegistry().getComponent(ca);
        Component<?> componentB = world.componentRegistry().getComponent(cb);
        Component<?> componentC = world.componentRegistry().getComponent(cc);
        Component<?> componentD = world.componentRegistry().getComponent(cd);
        Component<?> componentE = world.componentRegistry().getComponent(ce);
        Component<?> componentF = world.componentRegistry().getComponent(cf);
        Component<?> componentG = world.componentRegistry().getComponent(cg);
        Component<?> componentH = world.componentRegistry().getComponent(ch);
        Component<?> componentI = world.componentRegistry().getComponent(ci);
        Component<?> componentJ = world.componentRegistry().getComponent(cj);
        Component<?> componentK = world.componentRegistry().getComponent(ck);
        Component<?> componentL = world.componentRegistry().getComponent(cl);
        Component<?> componentM = world.componentRegistry().getComponent(cm);
        Component<?> componentN = world.componentRegistry().getComponent(cn);
        Component<?> componentO = world.componentRegistry().getComponent(co);
        Component<?> componentP = world.componentRegistry().getComponent(cp);
        Component<?> componentQ = world.componentRegistry().getComponent(cq);
        Component<?> componentR = world.componentRegistry().getComponent(cr);
        Component<?> componentS = world.componentRegistry().getComponent(cs);
        Component<?> componentT = world.componentRegistry().getComponent(ct);
        Component<?> componentU = world.componentRegistry().getComponent(cu);

        // Each size is the byte stride between rows of an owned field. It is also the size passed
        // to ecs_field_w_size.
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

        // The stub lives in the world's arena, so it stays valid as long as that arena does. As a
        // run action it drives the whole iteration itself, not one table at a time.
        MemorySegment callbackStub = ecs_run_action_t.allocate((iterSegment) -> {
            // Views come from the cache of the world bound to this iterator, not the builder's
            // world. This lets each stage use its own view instances.
            World stageWorld = iterFor(iterSegment).world();
            // Paired with exitIteration in the finally block, so the cache leaves iteration state
            // even if the callback throws.
            stageWorld.viewCache().enterIteration();
            try {
                // Views are acquired once per run and reused for every batch and row; only their
                // base address changes. A view kept after the callback returns will show later
                // rows. The cast is unchecked: VA must match the view type the cache returns for
                // ca.
                VA componentViewA = (VA) stageWorld.viewCache().acquireComponentMutView(ca);
                VB componentViewB = (VB) stageWorld.viewCache().acquireComponentMutView(cb);
                VC componentViewC = (VC) stageWorld.viewCache().acquireComponentMutView(cc);
                VD componentViewD = (VD) stageWorld.viewCache().acquireComponentMutView(cd);
                VE componentViewE = (VE) stageWorld.viewCache().acquireComponentMutView(ce);
                VF componentViewF = (VF) stageWorld.viewCache().acquireComponentMutView(cf);
                VG componentViewG = (VG) stageWorld.viewCache().acquireComponentMutView(cg);
                VH componentViewH = (VH) stageWorld.viewCache().acquireComponentMutView(ch);
                VI componentViewI = (VI) stageWorld.viewCache().acquireComponentMutView(ci);
                VJ componentViewJ = (VJ) stageWorld.viewCache().acquireComponentMutView(cj);
                VK componentViewK = (VK) stageWorld.viewCache().acquireComponentMutView(ck);
                VL componentViewL = (VL) stageWorld.viewCache().acquireComponentMutView(cl);
                VM componentViewM = (VM) stageWorld.viewCache().acquireComponentMutView(cm);
                VN componentViewN = (VN) stageWorld.viewCache().acquireComponentMutView(cn);
                VO componentViewO = (VO) stageWorld.viewCache().acquireComponentMutView(co);
                VP componentViewP = (VP) stageWorld.viewCache().acquireComponentMutView(cp);
                VQ componentViewQ = (VQ) stageWorld.viewCache().acquireComponentMutView(cq);
                VR componentViewR = (VR) stageWorld.viewCache().acquireComponentMutView(cr);
                VS componentViewS = (VS) stageWorld.viewCache().acquireComponentMutView(cs);
                VT componentViewT = (VT) stageWorld.viewCache().acquireComponentMutView(ct);
                VU componentViewU = (VU) stageWorld.viewCache().acquireComponentMutView(cu);

                // A run action has to advance the iterator itself. Each true result exposes one
                // batch of rows that share the same field layout.
                while (flecs_h.ecs_iter_next(iterSegment)) {
                    Iter iter = iterFor(iterSegment);

                    // Field indices 0 to 20 follow the argument order a to u, so the query must
                    // declare its terms in that order.
                    long baseA = flecs_h.ecs_field_w_size(iterSegment, sizeA, (byte) 0L).address();
                    long baseB = flecs_h.ecs_field_w_size(iterSegment, sizeB, (byte) 1L).address();
                    long baseC = flecs_h.ecs_field_w_size(iterSegment, sizeC, (byte) 2L).address();
                    long baseD = flecs_h.ecs_field_w_size(iterSegment, sizeD, (byte) 3L).address();
                    long baseE = flecs_h.ecs_field_w_size(iterSegment, sizeE, (byte) 4L).address();
                    long baseF = flecs_h.ecs_field_w_size(iterSegment, sizeF, (byte) 5L).address();
                    long baseG = flecs_h.ecs_field_w_size(iterSegment, sizeG, (byte) 6L).address();
                    long baseH = flecs_h.ecs_field_w_size(iterSegment, sizeH, (byte) 7L).address();
                    long baseI = flecs_h.ecs_field_w_size(iterSegment, sizeI, (byte) 8L).address();
                    long baseJ = flecs_h.ecs_field_w_size(iterSegment, sizeJ, (byte) 9L).address();
                    long baseK = flecs_h.ecs_field_w_size(iterSegment, sizeK, (byte) 10L).address();
                    long baseL = flecs_h.ecs_field_w_size(iterSegment, sizeL, (byte) 11L).address();
                    long baseM = flecs_h.ecs_field_w_size(iterSegment, sizeM, (byte) 12L).address();
                    long baseN = flecs_h.ecs_field_w_size(iterSegment, sizeN, (byte) 13L).address();
                    long baseO = flecs_h.ecs_field_w_size(iterSegment, sizeO, (byte) 14L).address();
                    long baseP = flecs_h.ecs_field_w_size(iterSegment, sizeP, (byte) 15L).address();
                    long baseQ = flecs_h.ecs_field_w_size(iterSegment, sizeQ, (byte) 16L).address();
                    long baseR = flecs_h.ecs_field_w_size(iterSegment, sizeR, (byte) 17L).address();
                    long baseS = flecs_h.ecs_field_w_size(iterSegment, sizeS, (byte) 18L).address();
                    long baseT = flecs_h.ecs_field_w_size(iterSegment, sizeT, (byte) 19L).address();
                    long baseU = flecs_h.ecs_field_w_size(iterSegment, sizeU, (byte) 20L).address();

                    // Number of rows in this batch. If it is zero, the row loop is skipped and no
                    // view is rebound.
                    int count = ecs_iter_t.count(iterSegment);

                    // False means the field's value comes from another entity than the row. One
                    // value then applies to every row in the batch.
                    boolean isSelfA = flecs_h.ecs_field_is_self(iterSegment, (byte) 0L);
                    boolean isSelfB = flecs_h.ecs_field_is_self(iterSegment, (byte) 1L);
                    boolean isSelfC = flecs_h.ecs_field_is_self(iterSegment, (byte) 2L);
                    boolean isSelfD = flecs_h.ecs_field_is_self(iterSegment, (byte) 3L);
                    boolean isSelfE = flecs_h.ecs_field_is_self(iterSegment, (byte) 4L);
                    boolean isSelfF = flecs_h.ecs_field_is_self(iterSegment, (byte) 5L);
                    boolean isSelfG = flecs_h.ecs_field_is_self(iterSegment, (byte) 6L);
                    boolean isSelfH = flecs_h.ecs_field_is_self(iterSegment, (byte) 7L);
                    boolean isSelfI = flecs_h.ecs_field_is_self(iterSegment, (byte) 8L);
                    boolean isSelfJ = flecs_h.ecs_field_is_self(iterSegment, (byte) 9L);
                    boolean isSelfK = flecs_h.ecs_field_is_self(iterSegment, (byte) 10L);
                    boolean isSelfL = flecs_h.ecs_field_is_self(iterSegment, (byte) 11L);
                    boolean isSelfM = flecs_h.ecs_field_is_self(iterSegment, (byte) 12L);
                    boolean isSelfN = flecs_h.ecs_field_is_self(iterSegment, (byte) 13L);
                    boolean isSelfO = flecs_h.ecs_field_is_self(iterSegment, (byte) 14L);
                    boolean isSelfP = flecs_h.ecs_field_is_self(iterSegment, (byte) 15L);
                    boolean isSelfQ = flecs_h.ecs_field_is_self(iterSegment, (byte) 16L);
                    boolean isSelfR = flecs_h.ecs_field_is_self(iterSegment, (byte) 17L);
                    boolean isSelfS = flecs_h.ecs_field_is_self(iterSegment, (byte) 18L);
                    boolean isSelfT = flecs_h.ecs_field_is_self(iterSegment, (byte) 19L);
                    boolean isSelfU = flecs_h.ecs_field_is_self(iterSegment, (byte) 20L);

                    // Shared (non-self) fields keep one fixed address; owned fields advance one element per row.
                    long stepA = isSelfA ? sizeA : 0L;
                    long cursorA = baseA;
                    // A shared field is bound once per batch, since its address never changes
                    // across rows.
                    if (!isSelfA) componentViewA.setBaseAddress(baseA);

                    long stepB = isSelfB ? sizeB : 0L;
                    long cursorB = baseB;
                    if (!isSelfB) componentViewB.setBaseAddress(baseB);

                    long stepC = isSelfC ? sizeC : 0L;
                    long cursorC = baseC;
                    if (!isSelfC) componentViewC.setBaseAddress(baseC);

                    long stepD = isSelfD ? sizeD : 0L;
                    long cursorD = baseD;
                    if (!isSelfD) componentViewD.setBaseAddress(baseD);

                    long stepE = isSelfE ? sizeE : 0L;
                    long cursorE = baseE;
                    if (!isSelfE) componentViewE.setBaseAddress(baseE);

                    long stepF = isSelfF ? sizeF : 0L;
                    long cursorF = baseF;
                    if (!isSelfF) componentViewF.setBaseAddress(baseF);

                    long stepG = isSelfG ? sizeG : 0L;
                    long cursorG = baseG;
                    if (!isSelfG) componentViewG.setBaseAddress(baseG);

                    long stepH = isSelfH ? sizeH : 0L;
                    long cursorH = baseH;
                    if (!isSelfH) componentViewH.setBaseAddress(baseH);

                    long stepI = isSelfI ? sizeI : 0L;
                    long cursorI = baseI;
                    if (!isSelfI) componentViewI.setBaseAddress(baseI);

                    long stepJ = isSelfJ ? sizeJ : 0L;
                    long cursorJ = baseJ;
                    if (!isSelfJ) componentViewJ.setBaseAddress(baseJ);

                    long stepK = isSelfK ? sizeK : 0L;
                    long cursorK = baseK;
                    if (!isSelfK) componentViewK.setBaseAddress(baseK);

                    long stepL = isSelfL ? sizeL : 0L;
                    long cursorL = baseL;
                    if (!isSelfL) componentViewL.setBaseAddress(baseL);

                    long stepM = isSelfM ? sizeM : 0L;
                    long cursorM = baseM;
                    if (!isSelfM) componentViewM.setBaseAddress(baseM);

                    long stepN = isSelfN ? sizeN : 0L;
                    long cursorN = baseN;
                    if (!isSelfN) componentViewN.setBaseAddress(baseN);

                    long stepO = isSelfO ? sizeO : 0L;
                    long cursorO = baseO;
                    if (!isSelfO) componentViewO.setBaseAddress(baseO);

                    long stepP = isSelfP ? sizeP : 0L;
                    long cursorP = baseP;
                    if (!isSelfP) componentViewP.setBaseAddress(baseP);

                    long stepQ = isSelfQ ? sizeQ : 0L;
                    long cursorQ = baseQ;
                    if (!isSelfQ) componentViewQ.setBaseAddress(baseQ);

                    long stepR = isSelfR ? sizeR : 0L;
                    long cursorR = baseR;
                    if (!isSelfR) componentViewR.setBaseAddress(baseR);

                    long stepS = isSelfS ? sizeS : 0L;
                    long cursorS = baseS;
                    if (!isSelfS) componentViewS.setBaseAddress(baseS);

                    long stepT = isSelfT ? sizeT : 0L;
                    long cursorT = baseT;
                    if (!isSelfT) componentViewT.setBaseAddress(baseT);

                    long stepU = isSelfU ? sizeU : 0L;
                    long cursorU = baseU;
                    if (!isSelfU) componentViewU.setBaseAddress(baseU);

                    // For an owned field, row i reads at base + i * size. For example, with sizeA
                    // = 12, row 3 of A starts at baseA + 36.
                    for (int i = 0; i < count; i++) {
                        // Owned views must be rebound before the callback so it sees the current
                        // row's data.
                        if (isSelfA) componentViewA.setBaseAddress(cursorA);
                        if (isSelfB) componentViewB.setBaseAddress(cursorB);
                        if (isSelfC) componentViewC.setBaseAddress(cursorC);
                        if (isSelfD) componentViewD.setBaseAddress(cursorD);
                        if (isSelfE) componentViewE.setBaseAddress(cursorE);
                        if (isSelfF) componentViewF.setBaseAddress(cursorF);
                        if (isSelfG) componentViewG.setBaseAddress(cursorG);
                        if (isSelfH) componentViewH.setBaseAddress(cursorH);
                        if (isSelfI) componentViewI.setBaseAddress(cursorI);
                        if (isSelfJ) componentViewJ.setBaseAddress(cursorJ);
                        if (isSelfK) componentViewK.setBaseAddress(cursorK);
                        if (isSelfL) componentViewL.setBaseAddress(cursorL);
                        if (isSelfM) componentViewM.setBaseAddress(cursorM);
                        if (isSelfN) componentViewN.setBaseAddress(cursorN);
                        if (isSelfO) componentViewO.setBaseAddress(cursorO);
                        if (isSelfP) componentViewP.setBaseAddress(cursorP);
                        if (isSelfQ) componentViewQ.setBaseAddress(cursorQ);
                        if (isSelfR) componentViewR.setBaseAddress(cursorR);
                        if (isSelfS) componentViewS.setBaseAddress(cursorS);
                        if (isSelfT) componentViewT.setBaseAddress(cursorT);
                        if (isSelfU) componentViewU.setBaseAddress(cursorU);

                        // i counts from zero within this batch, not across the whole run.
                        callback.accept(iter, i, componentViewA, componentViewB, componentViewC, componentViewD, componentViewE, componentViewF, componentViewG, componentViewH, componentViewI, componentViewJ, componentViewK, componentViewL, componentViewM, componentViewN, componentViewO, componentViewP, componentViewQ, componentViewR, componentViewS, componentViewT, componentViewU);

                        // Cursors advance only after the callback, so row 0 uses the base address
                        // as is. A shared field's step is 0, so its cursor stays put.
                        cursorA += stepA; cursorB += stepB; cursorC += stepC; cursorD += stepD;
                        cursorE += stepE; cursorF += stepF; cursorG += stepG; cursorH += stepH;
                        cursorI += stepI; cursorJ += stepJ; cursorK += stepK; cursorL += stepL;
                        cursorM += stepM; cursorN += stepN; cursorO += stepO; cursorP += stepP;
                        cursorQ += stepQ; cursorR += stepR; cursorS += stepS; cursorT += stepT;
                        cursorU += stepU;
                    }
                }
            } finally {
                // Runs on normal exit and on exceptions alike, so enter and exit stay balanced.
                stageWorld.viewCache().exitIteration();
            }
        }, world.arena());

        // Registers the stub as the system's run callback. It must be set before build() reads the
        // descriptor.
        ecs_system_desc_t.run(desc, callbackStub);
        return build();
    }
}
