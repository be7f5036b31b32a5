package io.github.meltevan.flecs;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;

/**
 * Shared base for system builders. It keeps the native system descriptor that the `eachView`
 * variants fill in before `build()` reads it.
 */
public abstract class SystemBuilderBase extends QueryTermBuilder<SystemBuilder> {
    /**
     * Native system descriptor. Setting the run action on it has to happen before `build()`, which
     * builds the system from this descriptor.
     */
    protected final MemorySegment desc;

    // Builds a system whose callback receives the entity id and one component view per type parameter,
    // iterating over the matched entities in each batch and advancing the per-component base addresses.
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X, Y, Z, AA, AB, VA extends ComponentView, VB extends ComponentView, VC extends ComponentView, VD extends ComponentView, VE extends ComponentView, VF extends ComponentView, VG extends ComponentView, VH extends ComponentView, VI extends ComponentView, VJ extends ComponentView, VK extends ComponentView, VL extends ComponentView, VM extends ComponentView, VN extends ComponentView, VO extends ComponentView, VP extends ComponentView, VQ extends ComponentView, VR extends ComponentView, VS extends ComponentView, VT extends ComponentView, VU extends ComponentView, VV extends ComponentView, VW extends ComponentView, VX extends ComponentView, VY extends ComponentView, VZ extends ComponentView, VAA extends ComponentView, VAB extends ComponentView> FlecsSystem eachView(final Class<A> componentClassA, final Class<B> componentClassB, final Class<C> componentClassC, final Class<D> componentClassD, final Class<E> componentClassE, final Class<F> componentClassF, final Class<G> componentClassG, final Class<H> componentClassH, final Class<I> componentClassI, final Class<J> componentClassJ, final Class<K> componentClassK, final Class<L> componentClassL, final Class<M> componentClassM, final Class<N> componentClassN, final Class<O> componentClassO, final Class<P> componentClassP, final Class<Q> componentClassQ, final Class<R> componentClassR, final Class<S> componentClassS, final Class<T> componentClassT, final Class<U> componentClassU, final Class<V> componentClassV, final Class<W> componentClassW, final Class<X> componentClassX, final Class<Y> componentClassY, final Class<Z> componentClassZ, final Class<AA> componentClassAA, final Class<AB> componentClassAB, final ComponentView28WithEntityCallback<VA, VB, VC, VD, VE, VF, VG, VH, VI, VJ, VK, VL, VM, VN, VO, VP, VQ, VR, VS, VT, VU, VV, VW, VX, VY, VZ, VAA, VAB> callback) {
        // Components are looked up once, when the system is built, not on every run. A class
        // passed here must already resolve in the registry when this method is called.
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
        final Component<?> componentS = this.world.componentRegistry().getComponent(componentClassS);
        final Component<?> componentT = this.world.componentRegistry().getComponent(componentClassT);
        final Component<?> componentU = this.world.componentRegistry().getComponent(componentClassU);
        final Component<?> componentV = this.world.componentRegistry().getComponent(componentClassV);
        final Component<?> componentW = this.world.componentRegistry().getComponent(componentClassW);
        final Component<?> componentX = this.world.componentRegistry().getComponent(componentClassX);
        final Component<?> componentY = this.world.componentRegistry().getComponent(componentClassY);
        final Component<?> componentZ = this.world.componentRegistry().getComponent(componentClassZ);
        final Component<?> componentAA = this.world.componentRegistry().getComponent(componentClassAA);
        final Component<?> componentAB = this.world.componentRegistry().getComponent(componentClassAB);
        // Component sizes are cached outside the callback. They serve two purposes: the expected
        // field size passed to `ecs_field_w_size`, and the per-entity stride for self-owned
        // fields.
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
        final long sizeZ = componentZ.size();
        final long sizeAA = componentAA.size();
        final long sizeAB = componentAB.size();
        // The stub is allocated in the world's arena, so it stays callable only while that arena
        // is open. Because it is installed as a run action, the callback itself must drain the
        // iterator with `ecs_iter_next`.
        final MemorySegment callbackStub = ecs_run_action_t.allocate(iterSegment -> {
            // Views come from the cache of the world tied to this iterator, not from the builder's
            // world. A run on a different stage therefore uses that stage's views.
            final World stageWorld = this.iterFor(iterSegment).world();
            // Every `enterIteration` is matched by the `exitIteration` in the finally block. That
            // call still runs when the callback throws partway through a batch.
            stageWorld.viewCache().enterIteration();
            try {
                // Each view is acquired once per run and reused for every entity in every batch.
                // Only its base address changes between calls, so a callback must not keep a view
                // after it returns. The unchecked cast assumes the cache returns the view type the
                // callback declares for this class.
                final VA componentViewA = (VA) stageWorld.viewCache().acquireComponentMutView(componentClassA);
                final VB componentViewB = (VB) stageWorld.viewCache().acquireComponentMutView(componentClassB);
                final VC componentViewC = (VC) stageWorld.viewCache().acquireComponentMutView(componentClassC);
                final VD componentViewD = (VD) stageWorld.viewCache().acquireComponentMutView(componentClassD);
                final VE componentViewE = (VE) stageWorld.viewCache().acquireComponentMutView(componentClassE);
                final VF componentViewF = (VF) stageWorld.viewCache().acquireComponentMutView(componentClassF);
                final VG componentViewG = (VG) stageWorld.viewCache().acquireComponentMutView(componentClassG);
                final VH componentViewH = (VH) stageWorld.viewCache().acquireComponentMutView(componentClassH);
                final VI componentViewI = (VI) stageWorld.viewCache().acquireComponentMutView(componentClassI);
                final VJ componentViewJ = (VJ) stageWorld.viewCache().acquireComponentMutView(componentClassJ);
                final VK componentViewK = (VK) stageWorld.viewCache().acquireComponentMutView(componentClassK);
                final VL componentViewL = (VL) stageWorld.viewCache().acquireComponentMutView(componentClassL);
                final VM componentViewM = (VM) stageWorld.viewCache().acquireComponentMutView(componentClassM);
                final VN componentViewN = (VN) stageWorld.viewCache().acquireComponentMutView(componentClassN);
                final VO componentViewO = (VO) stageWorld.viewCache().acquireComponentMutView(componentClassO);
                final VP componentViewP = (VP) stageWorld.viewCache().acquireComponentMutView(componentClassP);
                final VQ componentViewQ = (VQ) stageWorld.viewCache().acquireComponentMutView(componentClassQ);
                final VR componentViewR = (VR) stageWorld.viewCache().acquireComponentMutView(componentClassR);
                final VS componentViewS = (VS) stageWorld.viewCache().acquireComponentMutView(componentClassS);
                final VT componentViewT = (VT) stageWorld.viewCache().acquireComponentMutView(componentClassT);
                final VU componentViewU = (VU) stageWorld.viewCache().acquireComponentMutView(componentClassU);
                final VV componentViewV = (VV) stageWorld.viewCache().acquireComponentMutView(componentClassV);
                final VW componentViewW = (VW) stageWorld.viewCache().acquireComponentMutView(componentClassW);
                final VX componentViewX = (VX) stageWorld.viewCache().acquireComponentMutView(componentClassX);
                final VY componentViewY = (VY) stageWorld.viewCache().acquireComponentMutView(componentClassY);
                final VZ componentViewZ = (VZ) stageWorld.viewCache().acquireComponentMutView(componentClassZ);
                final VAA componentViewAA = (VAA) stageWorld.viewCache().acquireComponentMutView(componentClassAA);
                final VAB componentViewAB = (VAB) stageWorld.viewCache().acquireComponentMutView(componentClassAB);

                // Each successful `ecs_iter_next` yields one batch of matched entities with fresh
                // field pointers. Every pointer, flag and count below must be re-read per batch
                // and must not be carried over from the previous one.
                while (flecs_h.ecs_iter_next(iterSegment)) {
                    // Entity ids are read as 64-bit values, one per matched row, indexed by the
                    // same `i` used for the component cursors.
                    final MemorySegment entities = ecs_iter_t.entities(iterSegment);

                    // Field index `n` is hard-wired to the n-th class parameter. The query's n-th
                    // term must hold that same component; otherwise the view reads memory laid out
                    // for a different type. The indices stop at 27, which fits in the byte
                    // argument.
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
                    final long baseZ = flecs_h.ecs_field_w_size(iterSegment, sizeZ, (byte) 25).address();
                    final long baseAA = flecs_h.ecs_field_w_size(iterSegment, sizeAA, (byte) 26).address();
                    final long baseAB = flecs_h.ecs_field_w_size(iterSegment, sizeAB, (byte) 27).address();

                    // When `count` is zero the inner loop does not run and the callback is never
                    // invoked. The shared-field base addresses are still set in that case.
                    final int count = ecs_iter_t.count(iterSegment);

                    // A field that is not self-owned comes from another entity, so one value
                    // serves the whole batch. It gets a fixed address instead of a per-entity
                    // slot.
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
                    final boolean isSelfZ = flecs_h.ecs_field_is_self(iterSegment, (byte) 25);
                    final boolean isSelfAA = flecs_h.ecs_field_is_self(iterSegment, (byte) 26);
                    final boolean isSelfAB = flecs_h.ecs_field_is_self(iterSegment, (byte) 27);

                    // A zero step pins the cursor for shared fields. For example, with `sizeA` of
                    // 12 and three entities, a self field visits base, base+12 and base+24, while
                    // a shared field stays at base for all three.
                    final long stepA = isSelfA ? sizeA : 0L;
                    long cursorA = baseA;
                    // Shared fields are positioned once per batch here. The inner loop then leaves
                    // them alone.
                    if (!isSelfA) componentViewA.setBaseAddress(baseA);

                    // Each remaining field follows the same step, cursor and shared-address
                    // pattern as field A, with its own size and index.
                    final long stepB = isSelfB ? sizeB : 0L;
                    long cursorB = baseB;
                    if (!isSelfB) componentViewB.setBaseAddress(baseB);

                    final long stepC = isSelfC ? sizeC : 0L;
                    long cursorC = baseC;
                    if (!isSelfC) componentViewC.setBaseAddress(baseC);

                    final long stepD = isSelfD ? sizeD : 0L;
                    long cursorD = baseD;
                    if (!isSelfD) componentViewD.setBaseAddress(baseD);

                    final long stepE = isSelfE ? sizeE : 0L;
                    long cursorE = baseE;
                    if (!isSelfE) componentViewE.setBaseAddress(baseE);

                    final long stepF = isSelfF ? sizeF : 0L;
                    long cursorF = baseF;
                    if (!isSelfF) componentViewF.setBaseAddress(baseF);

                    final long stepG = isSelfG ? sizeG : 0L;
                    long cursorG = baseG;
                    if (!isSelfG) componentViewG.setBaseAddress(baseG);

                    final long stepH = isSelfH ? sizeH : 0L;
                    long cursorH = baseH;
                    if (!isSelfH) componentViewH.setBaseAddress(baseH);

                    final long stepI = isSelfI ? sizeI : 0L;
                    long cursorI = baseI;
                    if (!isSelfI) componentViewI.setBaseAddress(baseI);

                    final long stepJ = isSelfJ ? sizeJ : 0L;
                    long cursorJ = baseJ;
                    if (!isSelfJ) componentViewJ.setBaseAddress(baseJ);

                    final long stepK = isSelfK ? sizeK : 0L;
                    long cursorK = baseK;
                    if (!isSelfK) componentViewK.setBaseAddress(baseK);

                    final long stepL = isSelfL ? sizeL : 0L;
                    long cursorL = baseL;
                    if (!isSelfL) componentViewL.setBaseAddress(baseL);

                    final long stepM = isSelfM ? sizeM : 0L;
                    long cursorM = baseM;
                    if (!isSelfM) componentViewM.setBaseAddress(baseM);

                    final long stepN = isSelfN ? sizeN : 0L;
                    long cursorN = baseN;
                    if (!isSelfN) componentViewN.setBaseAddress(baseN);

                    final long stepO = isSelfO ? sizeO : 0L;
                    long cursorO = baseO;
                    if (!isSelfO) componentViewO.setBaseAddress(baseO);

                    final long stepP = isSelfP ? sizeP : 0L;
                    long cursorP = baseP;
                    if (!isSelfP) componentViewP.setBaseAddress(baseP);

                    final long stepQ = isSelfQ ? sizeQ : 0L;
                    long cursorQ = baseQ;
                    if (!isSelfQ) componentViewQ.setBaseAddress(baseQ);

                    final long stepR = isSelfR ? sizeR : 0L;
                    long cursorR = baseR;
                    if (!isSelfR) componentViewR.setBaseAddress(baseR);

                    final long stepS = isSelfS ? sizeS : 0L;
                    long cursorS = baseS;
                    if (!isSelfS) componentViewS.setBaseAddress(baseS);

                    final long stepT = isSelfT ? sizeT : 0L;
                    long cursorT = baseT;
                    if (!isSelfT) componentViewT.setBaseAddress(baseT);

                    final long stepU = isSelfU ? sizeU : 0L;
                    long cursorU = baseU;
                    if (!isSelfU) componentViewU.setBaseAddress(baseU);

                    final long stepV = isSelfV ? sizeV : 0L;
                    long cursorV = baseV;
                    if (!isSelfV) componentViewV.setBaseAddress(baseV);

                    final long stepW = isSelfW ? sizeW : 0L;
                    long cursorW = baseW;
                    if (!isSelfW) componentViewW.setBaseAddress(baseW);

                    final long stepX = isSelfX ? sizeX : 0L;
                    long cursorX = baseX;
                    if (!isSelfX) componentViewX.setBaseAddress(baseX);

                    final long stepY = isSelfY ? sizeY : 0L;
                    long cursorY = baseY;
                    if (!isSelfY) componentViewY.setBaseAddress(baseY);

                    final long stepZ = isSelfZ ? sizeZ : 0L;
                    long cursorZ = baseZ;
                    if (!isSelfZ) componentViewZ.setBaseAddress(baseZ);

                    final long stepAA = isSelfAA ? sizeAA : 0L;
                    long cursorAA = baseAA;
                    if (!isSelfAA) componentViewAA.setBaseAddress(baseAA);

                    final long stepAB = isSelfAB ? sizeAB : 0L;
                    long cursorAB = baseAB;
                    if (!isSelfAB) componentViewAB.setBaseAddress(baseAB);

                    // The loop index doubles as the row into the entities array. Each cursor
                    // advances by exactly one step per pass, keeping every self field aligned with
                    // the entity at `i`.
                    for (int i = 0; i < count; i++) {
                        final long entityId = entities.getAtIndex(ValueLayout.JAVA_LONG, i);
                        // Only self-owned views are moved per entity. Moving a shared view by a
                        // non-zero stride would read past the single shared value.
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
                        if (isSelfV) componentViewV.setBaseAddress(cursorV);
                        if (isSelfW) componentViewW.setBaseAddress(cursorW);
                        if (isSelfX) componentViewX.setBaseAddress(cursorX);
                        if (isSelfY) componentViewY.setBaseAddress(cursorY);
                        if (isSelfZ) componentViewZ.setBaseAddress(cursorZ);
                        if (isSelfAA) componentViewAA.setBaseAddress(cursorAA);
                        if (isSelfAB) componentViewAB.setBaseAddress(cursorAB);

                        // All 28 views are the same objects on every call, each pointing at the
                        // current entity's data or at the batch's shared value. Arguments are
                        // passed in the class-parameter order, so callback parameter n corresponds
                        // to field n.
                        callback.accept(entityId, componentViewA, componentViewB, componentViewC, componentViewD, componentViewE, componentViewF, componentViewG, componentViewH, componentViewI, componentViewJ, componentViewK, componentViewL, componentViewM, componentViewN, componentViewO, componentViewP, componentViewQ, componentViewR, componentViewS, componentViewT, componentViewU, componentViewV, componentViewW, componentViewX, componentViewY, componentViewZ, componentViewAA, componentViewAB);
                        // Cursors advance only after the callback returns. After the last entity
                        // they point one element past the batch, but that address is never handed
                        // to a view.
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
                        cursorZ += stepZ;
                        cursorAA += stepAA;
                        cursorAB += stepAB;
                    }
                }
            } finally {
                // Runs even when `ecs_iter_next` or the callback throws, so the view cache is not
                // left marked as mid-iteration.
                stageWorld.viewCache().exitIteration();
            }
        }, this.world.arena());

        // The stub is stored as the run action in the descriptor. `build()` must come after this
        // line so the system is created with it.
        ecs_system_desc_t.run(this.desc, callbackStub);
        return build();
    }
}
