package io.github.meltevan.flecs;
import java.lang.foreign.MemorySegment;

/**
 * Shared base for system builders. It writes into the native system descriptor and turns native
 * run callbacks into calls that receive component views.
 */
public abstract class SystemBuilderBase extends QueryTermBuilder<SystemBuilder> {

    /**
     * Native system descriptor that this builder fills in and that build() later reads.
     */
    protected final MemorySegment desc;

    /*
     * Builds a system whose callback receives twenty-five component views per entity,
     * then registers the run action on the system descriptor.
     */
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X, Y,
            VA extends ComponentView, VB extends ComponentView, VC extends ComponentView, VD extends ComponentView,
            VE extends ComponentView, VF extends ComponentView, VG extends ComponentView, VH extends ComponentView,
            VI extends ComponentView, VJ extends ComponentView, VK extends ComponentView, VL extends ComponentView,
            VM extends ComponentView, VN extends ComponentView, VO extends ComponentView, VP extends ComponentView,
            VQ extends ComponentView, VR extends ComponentView, VS extends ComponentView, VT extends ComponentView,
            VU extends ComponentView, VV extends ComponentView, VW extends ComponentView, VX extends ComponentView,
            VY extends ComponentView>
    FlecsSystem eachView(Class<A> componentClassA, Class<B> componentClassB, Class<C> componentClassC,
                     Class<D> componentClassD, Class<E> componentClassE, Class<F> componentClassF,
                     Class<G> componentClassG, Class<H> componentClassH, Class<I> componentClassI,
                     Class<J> componentClassJ, Class<K> componentClassK, Class<L> componentClassL,
                     Class<M> componentClassM, Class<N> componentClassN, Class<O> componentClassO,
                     Class<P> componentClassP, Class<Q> componentClassQ, Class<R> componentClassR,
                     Class<S> componentClassS, Class<T> componentClassT, Class<U> componentClassU,
                     Class<V> componentClassV, Class<W> componentClassW, Class<X> componentClassX,
                     Class<Y> componentClassY,
                     ComponentView25WithIterCallback<VA, VB, VC, VD, VE, VF, VG, VH, VI, VJ, VK, VL, VM, VN, VO, VP, VQ, VR, VS, VT, VU, VV, VW, VX, VY> callback) {

        // The order of the class arguments sets the field indices used in the run action; each
        // class has to be known to the registry for its Component and size to be found.
        final Component<?> componentA = world.componentRegistry().getComponent(componentClassA);
        final Component<?> componentB = world.componentRegistry().getComponent(componentClassB);
        final Component<?> componentC = world.componentRegistry().getComponent(componentClassC);
        final Component<?> componentD = world.componentRegistry().getComponent(componentClassD);
        final Component<?> componentE = world.componentRegistry().getComponent(componentClassE);
        final Component<?> componentF = world.componentRegistry().getComponent(componentClassF);
        final Component<?> componentG = world.componentRegistry().getComponent(componentClassG);
        final Component<?> componentH = world.componentRegistry().getComponent(componentClassH);
        final Component<?> componentI = world.componentRegistry().getComponent(componentClassI);
        final Component<?> componentJ = world.componentRegistry().getComponent(componentClassJ);
        final Component<?> componentK = world.componentRegistry().getComponent(componentClassK);
        final Component<?> componentL = world.componentRegistry().getComponent(componentClassL);
        final Component<?> componentM = world.componentRegistry().getComponent(componentClassM);
        final Component<?> componentN = world.componentRegistry().getComponent(componentClassN);
        final Component<?> componentO = world.componentRegistry().getComponent(componentClassO);
        final Component<?> componentP = world.componentRegistry().getComponent(componentClassP);
        final Component<?> componentQ = world.componentRegistry().getComponent(componentClassQ);
        final Component<?> componentR = world.componentRegistry().getComponent(componentClassR);
        final Component<?> componentS = world.componentRegistry().getComponent(componentClassS);
        final Component<?> componentT = world.componentRegistry().getComponent(componentClassT);
        final Component<?> componentU = world.componentRegistry().getComponent(componentClassU);
        final Component<?> componentV = world.componentRegistry().getComponent(componentClassV);
        final Component<?> componentW = world.componentRegistry().getComponent(componentClassW);
        final Component<?> componentX = world.componentRegistry().getComponent(componentClassX);
        final Component<?> componentY = world.componentRegistry().getComponent(componentClassY);

        // Sizes are read once here, when the system is built, so the run action does not go back
        // to the registry on every invocation.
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
        final long sizeS = componentS.size();
        final long sizeT = componentT.size();
        final long sizeU = componentU.size();
        final long sizeV = componentV.size();
        final long sizeW = componentW.size();
        final long sizeX = componentX.size();
        final long sizeY = componentY.size();

        // The upcall stub is allocated in the world's arena, so it stays callable only as long as
        // that arena is open; it captures the component classes and sizes given here.
        final MemorySegment callbackStub = ecs_run_action_t.allocate(iterSegment -> {
            // The world is taken from the iterator rather than from the builder, so views come
            // from the cache of the world that is running the system.
            final World stageWorld = iterFor(iterSegment).world();
            // Paired with exitIteration in the finally block, so the cache leaves the iteration
            // state even if the callback or ecs_iter_next throws.
            stageWorld.viewCache().enterIteration();
            try {
                // Views are acquired once per run call and reused for every table and row; only
                // their base addresses change. Each cast is unchecked because of erasure, so a
                // view type that does not match what the cache returns for that component class
                // only fails where the callback uses it.
                final VA viewA = (VA) stageWorld.viewCache().acquireComponentMutView(componentClassA);
                final VB viewB = (VB) stageWorld.viewCache().acquireComponentMutView(componentClassB);
                final VC viewC = (VC) stageWorld.viewCache().acquireComponentMutView(componentClassC);
                final VD viewD = (VD) stageWorld.viewCache().acquireComponentMutView(componentClassD);
                final VE viewE = (VE) stageWorld.viewCache().acquireComponentMutView(componentClassE);
                final VF viewF = (VF) stageWorld.viewCache().acquireComponentMutView(componentClassF);
                final VG viewG = (VG) stageWorld.viewCache().acquireComponentMutView(componentClassG);
                final VH viewH = (VH) stageWorld.viewCache().acquireComponentMutView(componentClassH);
                final VI viewI = (VI) stageWorld.viewCache().acquireComponentMutView(componentClassI);
                final VJ viewJ = (VJ) stageWorld.viewCache().acquireComponentMutView(componentClassJ);
                final VK viewK = (VK) stageWorld.viewCache().acquireComponentMutView(componentClassK);
                final VL viewL = (VL) stageWorld.viewCache().acquireComponentMutView(componentClassL);
                final VM viewM = (VM) stageWorld.viewCache().acquireComponentMutView(componentClassM);
                final VN viewN = (VN) stageWorld.viewCache().acquireComponentMutView(componentClassN);
                final VO viewO = (VO) stageWorld.viewCache().acquireComponentMutView(componentClassO);
                final VP viewP = (VP) stageWorld.viewCache().acquireComponentMutView(componentClassP);
                final VQ viewQ = (VQ) stageWorld.viewCache().acquireComponentMutView(componentClassQ);
                final VR viewR = (VR) stageWorld.viewCache().acquireComponentMutView(componentClassR);
                final VS viewS = (VS) stageWorld.viewCache().acquireComponentMutView(componentClassS);
                final VT viewT = (VT) stageWorld.viewCache().acquireComponentMutView(componentClassT);
                final VU viewU = (VU) stageWorld.viewCache().acquireComponentMutView(componentClassU);
                final VV viewV = (VV) stageWorld.viewCache().acquireComponentMutView(componentClassV);
                final VW viewW = (VW) stageWorld.viewCache().acquireComponentMutView(componentClassW);
                final VX viewX = (VX) stageWorld.viewCache().acquireComponentMutView(componentClassX);
                final VY viewY = (VY) stageWorld.viewCache().acquireComponentMutView(componentClassY);

                // Each call moves to the next matching table and refills the fields read below;
                // columns, counts and self flags are only valid until the next call.
                while (flecs_h.ecs_iter_next(iterSegment)) {
                    // Rebuilt for every table so the Iter handed to the callback reflects the
                    // table being visited.
                    final Iter iter = iterFor(iterSegment);
                    // The field index for each letter must match the order of the terms the query
                    // was built with: A is field 0 and Y is field 24. Passing the cached size lets
                    // the returned column be read with the same stride the cursors use below.
                    final long baseA = flecs_h.ecs_field_w_size(iterSegment, sizeA, (byte) 0).address();
                    final long baseB = flecs_h.ecs_field_w_size(iterSegment, sizeB, (byte) 1).address();
                    final long baseC = flecs_h.ecs_field_w_size(iterSegment, sizeC, (byte) 2).address();
                    final long baseD = flecs_h.ecs_field_w_size(iterSegment, sizeD, (byte) 3).address();
                    final long baseE = flecs_h.ecs_field_w_size(iterSegment, sizeE, (byte) 4).address();
                    final long baseF = flecs_h.ecs_field_w_size(iterSegment, sizeF, (byte) 5).address();
                    final long baseG = flecs_h.ecs_field_w_size(iterSegment, sizeG, (byte) 6).address();
                    final long baseH = flecs_h.ecs_field_w_size(iterSegment, sizeH, (byte) 7).address();
                    final long baseI = flecs_h.ecs_field_w_size(iterSegment, sizeI, (byte) 8).address();
                    final long baseJ = flecs_h.ecs_field_w_size(iterSegment, sizeJ, (byte) 9).address();
                    final long baseK = flecs_h.ecs_field_w_size(iterSegment, sizeK, (byte) 10).address();
                    final long baseL = flecs_h.ecs_field_w_size(iterSegment, sizeL, (byte) 11).address();
                    final long baseM = flecs_h.ecs_field_w_size(iterSegment, sizeM, (byte) 12).address();
                    final long baseN = flecs_h.ecs_field_w_size(iterSegment, sizeN, (byte) 13).address();
                    final long baseO = flecs_h.ecs_field_w_size(iterSegment, sizeO, (byte) 14).address();
                    final long baseP = flecs_h.ecs_field_w_size(iterSegment, sizeP, (byte) 15).address();
                    final long baseQ = flecs_h.ecs_field_w_size(iterSegment, sizeQ, (byte) 16).address();
                    final long baseR = flecs_h.ecs_field_w_size(iterSegment, sizeR, (byte) 17).address();
                    final long baseS = flecs_h.ecs_field_w_size(iterSegment, sizeS, (byte) 18).address();
                    final long baseT = flecs_h.ecs_field_w_size(iterSegment, sizeT, (byte) 19).address();
                    final long baseU = flecs_h.ecs_field_w_size(iterSegment, sizeU, (byte) 20).address();
                    final long baseV = flecs_h.ecs_field_w_size(iterSegment, sizeV, (byte) 21).address();
                    final long baseW = flecs_h.ecs_field_w_size(iterSegment, sizeW, (byte) 22).address();
                    final long baseX = flecs_h.ecs_field_w_size(iterSegment, sizeX, (byte) 23).address();
                    final long baseY = flecs_h.ecs_field_w_size(iterSegment, sizeY, (byte) 24).address();
                    // Rows in the current table; if it is 0 the row loop is skipped and the
                    // callback is not called for this table.
                    final int count = ecs_iter_t.count(iterSegment);
                    // Checked again for every table, because one field can be owned in one table
                    // and shared in another during the same run.
                    final boolean isSelfA = flecs_h.ecs_field_is_self(iterSegment, (byte) 0);
                    final boolean isSelfB = flecs_h.ecs_field_is_self(iterSegment, (byte) 1);
                    final boolean isSelfC = flecs_h.ecs_field_is_self(iterSegment, (byte) 2);
                    final boolean isSelfD = flecs_h.ecs_field_is_self(iterSegment, (byte) 3);
                    final boolean isSelfE = flecs_h.ecs_field_is_self(iterSegment, (byte) 4);
                    final boolean isSelfF = flecs_h.ecs_field_is_self(iterSegment, (byte) 5);
                    final boolean isSelfG = flecs_h.ecs_field_is_self(iterSegment, (byte) 6);
                    final boolean isSelfH = flecs_h.ecs_field_is_self(iterSegment, (byte) 7);
                    final boolean isSelfI = flecs_h.ecs_field_is_self(iterSegment, (byte) 8);
                    final boolean isSelfJ = flecs_h.ecs_field_is_self(iterSegment, (byte) 9);
                    final boolean isSelfK = flecs_h.ecs_field_is_self(iterSegment, (byte) 10);
                    final boolean isSelfL = flecs_h.ecs_field_is_self(iterSegment, (byte) 11);
                    final boolean isSelfM = flecs_h.ecs_field_is_self(iterSegment, (byte) 12);
                    final boolean isSelfN = flecs_h.ecs_field_is_self(iterSegment, (byte) 13);
                    final boolean isSelfO = flecs_h.ecs_field_is_self(iterSegment, (byte) 14);
                    final boolean isSelfP = flecs_h.ecs_field_is_self(iterSegment, (byte) 15);
                    final boolean isSelfQ = flecs_h.ecs_field_is_self(iterSegment, (byte) 16);
                    final boolean isSelfR = flecs_h.ecs_field_is_self(iterSegment, (byte) 17);
                    final boolean isSelfS = flecs_h.ecs_field_is_self(iterSegment, (byte) 18);
                    final boolean isSelfT = flecs_h.ecs_field_is_self(iterSegment, (byte) 19);
                    final boolean isSelfU = flecs_h.ecs_field_is_self(iterSegment, (byte) 20);
                    final boolean isSelfV = flecs_h.ecs_field_is_self(iterSegment, (byte) 21);
                    final boolean isSelfW = flecs_h.ecs_field_is_self(iterSegment, (byte) 22);
                    final boolean isSelfX = flecs_h.ecs_field_is_self(iterSegment, (byte) 23);
                    final boolean isSelfY = flecs_h.ecs_field_is_self(iterSegment, (byte) 24);

                    // A field with is_self set is stored per entity, so its cursor walks the
                    // column by one component size per row; otherwise the value is shared by every
                    // row of the table, so the step is 0 and the cursor stays on the base. For
                    // example, with sizeA = 12 and count = 3, a self field visits base, base+12
                    // and base+24, while a shared field stays at base for all three rows.
                    final long stepA = isSelfA ? sizeA : 0;
                    long cursorA = baseA;
                    // A shared field's view is pointed at its single value once per table, so the
                    // row loop below only has to move the views of self fields.
                    if (!isSelfA) viewA.setBaseAddress(baseA);
                    final long stepB = isSelfB ? sizeB : 0;
                    long cursorB = baseB;
                    if (!isSelfB) viewB.setBaseAddress(baseB);
                    final long stepC = isSelfC ? sizeC : 0;
                    long cursorC = baseC;
                    if (!isSelfC) viewC.setBaseAddress(baseC);
                    final long stepD = isSelfD ? sizeD : 0;
                    long cursorD = baseD;
                    if (!isSelfD) viewD.setBaseAddress(baseD);
                    final long stepE = isSelfE ? sizeE : 0;
                    long cursorE = baseE;
                    if (!isSelfE) viewE.setBaseAddress(baseE);
                    final long stepF = isSelfF ? sizeF : 0;
                    long cursorF = baseF;
                    if (!isSelfF) viewF.setBaseAddress(baseF);
                    final long stepG = isSelfG ? sizeG : 0;
                    long cursorG = baseG;
                    if (!isSelfG) viewG.setBaseAddress(baseG);
                    final long stepH = isSelfH ? sizeH : 0;
                    long cursorH = baseH;
                    if (!isSelfH) viewH.setBaseAddress(baseH);
                    final long stepI = isSelfI ? sizeI : 0;
                    long cursorI = baseI;
                    if (!isSelfI) viewI.setBaseAddress(baseI);
                    final long stepJ = isSelfJ ? sizeJ : 0;
                    long cursorJ = baseJ;
                    if (!isSelfJ) viewJ.setBaseAddress(baseJ);
                    final long stepK = isSelfK ? sizeK : 0;
                    long cursorK = baseK;
                    if (!isSelfK) viewK.setBaseAddress(baseK);
                    final long stepL = isSelfL ? sizeL : 0;
                    long cursorL = baseL;
                    if (!isSelfL) viewL.setBaseAddress(baseL);
                    final long stepM = isSelfM ? sizeM : 0;
                    long cursorM = baseM;
                    if (!isSelfM) viewM.setBaseAddress(baseM);
                    final long stepN = isSelfN ? sizeN : 0;
                    long cursorN = baseN;
                    if (!isSelfN) viewN.setBaseAddress(baseN);
                    final long stepO = isSelfO ? sizeO : 0;
                    long cursorO = baseO;
                    if (!isSelfO) viewO.setBaseAddress(baseO);
                    final long stepP = isSelfP ? sizeP : 0;
                    long cursorP = baseP;
                    if (!isSelfP) viewP.setBaseAddress(baseP);
                    final long stepQ = isSelfQ ? sizeQ : 0;
                    long cursorQ = baseQ;
                    if (!isSelfQ) viewQ.setBaseAddress(baseQ);
                    final long stepR = isSelfR ? sizeR : 0;
                    long cursorR = baseR;
                    if (!isSelfR) viewR.setBaseAddress(baseR);
                    final long stepS = isSelfS ? sizeS : 0;
                    long cursorS = baseS;
                    if (!isSelfS) viewS.setBaseAddress(baseS);
                    final long stepT = isSelfT ? sizeT : 0;
                    long cursorT = baseT;
                    if (!isSelfT) viewT.setBaseAddress(baseT);
                    final long stepU = isSelfU ? sizeU : 0;
                    long cursorU = baseU;
                    if (!isSelfU) viewU.setBaseAddress(baseU);
                    final long stepV = isSelfV ? sizeV : 0;
                    long cursorV = baseV;
                    if (!isSelfV) viewV.setBaseAddress(baseV);
                    final long stepW = isSelfW ? sizeW : 0;
                    long cursorW = baseW;
                    if (!isSelfW) viewW.setBaseAddress(baseW);
                    final long stepX = isSelfX ? sizeX : 0;
                    long cursorX = baseX;
                    if (!isSelfX) viewX.setBaseAddress(baseX);
                    final long stepY = isSelfY ? sizeY : 0;
                    long cursorY = baseY;
                    if (!isSelfY) viewY.setBaseAddress(baseY);

                    // Each callback call sees every view aimed at row i. The same view objects are
                    // moved again on the next row, so a callback must not keep a view and read it
                    // after it returns.
                    for (int i = 0; i < count; i++) {
                        if (isSelfA) viewA.setBaseAddress(cursorA);
                        if (isSelfB) viewB.setBaseAddress(cursorB);
                        if (isSelfC) viewC.setBaseAddress(cursorC);
                        if (isSelfD) viewD.setBaseAddress(cursorD);
                        if (isSelfE) viewE.setBaseAddress(cursorE);
                        if (isSelfF) viewF.setBaseAddress(cursorF);
                        if (isSelfG) viewG.setBaseAddress(cursorG);
                        if (isSelfH) viewH.setBaseAddress(cursorH);
                        if (isSelfI) viewI.setBaseAddress(cursorI);
                        if (isSelfJ) viewJ.setBaseAddress(cursorJ);
                        if (isSelfK) viewK.setBaseAddress(cursorK);
                        if (isSelfL) viewL.setBaseAddress(cursorL);
                        if (isSelfM) viewM.setBaseAddress(cursorM);
                        if (isSelfN) viewN.setBaseAddress(cursorN);
                        if (isSelfO) viewO.setBaseAddress(cursorO);
                        if (isSelfP) viewP.setBaseAddress(cursorP);
                        if (isSelfQ) viewQ.setBaseAddress(cursorQ);
                        if (isSelfR) viewR.setBaseAddress(cursorR);
                        if (isSelfS) viewS.setBaseAddress(cursorS);
                        if (isSelfT) viewT.setBaseAddress(cursorT);
                        if (isSelfU) viewU.setBaseAddress(cursorU);
                        if (isSelfV) viewV.setBaseAddress(cursorV);
                        if (isSelfW) viewW.setBaseAddress(cursorW);
                        if (isSelfX) viewX.setBaseAddress(cursorX);
                        if (isSelfY) viewY.setBaseAddress(cursorY);

                        callback.accept(iter, i, viewA, viewB, viewC, viewD, viewE, viewF, viewG, viewH,
                                viewI, viewJ, viewK, viewL, viewM, viewN, viewO, viewP, viewQ, viewR,
                                viewS, viewT, viewU, viewV, viewW, viewX, viewY);

                        // Cursors advance only after the callback has run, so row 0 reads from the
                        // base address itself.
                        cursorA += stepA;
                        cursorB += stepB;
                        cursorC += stepC;
                        cursorD += stepD;
                        cursorE += stepE;
                        cursorF += stepF;
                        cursorG += stepG;
                        cursorH += stepH;
                        cursorI += stepI;
                        cursorJ += stepJ;
                        cursorK += stepK;
                        cursorL += stepL;
                        cursorM += stepM;
                        cursorN += stepN;
                        cursorO += stepO;
                        cursorP += stepP;
                        cursorQ += stepQ;
                        cursorR += stepR;
                        cursorS += stepS;
                        cursorT += stepT;
                        cursorU += stepU;
                        cursorV += stepV;
                        cursorW += stepW;
                        cursorX += stepX;
                        cursorY += stepY;
                    }
                }
            } finally {
                // Runs after every table has been visited, or as soon as anything inside the try
                // throws.
                stageWorld.viewCache().exitIteration();
            }
        }, world.arena());

        // The run action has to be stored in the descriptor before build() reads it, otherwise the
        // system is created without this callback.
        ecs_system_desc_t.run(this.desc, callbackStub);

        // The system is created from the descriptor holding the run action set just above.
        return build();
    }

}
