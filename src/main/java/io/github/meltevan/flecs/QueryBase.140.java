package io.github.meltevan.flecs;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;

/**
 * Base for query types: it pairs a world with a native query handle and walks the query's matches
 * from Java. Both fields are final, so a query stays bound to one world and one handle for its
 * whole lifetime.
 */
public abstract class QueryBase {

    protected final World world;

    /**
     * The native query handle. It is used together with world.worldSeg() and must belong to that
     * world.
     */
    protected final MemorySegment querySeg;

    /**
     * Finds the first entity that satisfies a condition over views of its components.
     *
     * <p>This method iterates through the entities of the query and, for each one,
     * provides a {@link ComponentView} over each of its requested components. The
     * method stops and returns the entity ID at the first entity for which the
     * predicate returns {@code true}.</p>
     *
     * @param componentClassA The class of the first requested component.
     * @param componentClassB The class of the second requested component.
     * @param predicate A predicate that accepts twenty-nine component views. It tests each
     * entity in the query and returns {@code true} to stop the search and return
     * that entity.
     * @param <A> The type of the first component.
     * @param <B> The type of the second component.
     * @param <VA> The specific view type for the first component (e.g., {@code PositionView}).
     * @param <VB> The specific view type for the second component (e.g., {@code VelocityView}).
     * @return The ID of the first entity that matches the condition, or {@code 0}
     * if no such entity is found.
     */
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X, Y, Z, AA, AB, AC,
            VA extends ComponentView,
            VB extends ComponentView,
            VC extends ComponentView,
            VD extends ComponentView,
            VE extends ComponentView,
            VF extends ComponentView,
            VG extends ComponentView,
            VH extends ComponentView,
            VI extends ComponentView,
            VJ extends ComponentView,
            VK extends ComponentView,
            VL extends ComponentView,
            VM extends ComponentView,
            VN extends ComponentView,
            VO extends ComponentView,
            VP extends ComponentView,
            VQ extends ComponentView,
            VR extends ComponentView,
            VS extends ComponentView,
            VT extends ComponentView,
            VU extends ComponentView,
            VV extends ComponentView,
            VW extends ComponentView,
            VX extends ComponentView,
            VY extends ComponentView,
            VZ extends ComponentView,
            VAA extends ComponentView,
            VAB extends ComponentView,
            VAC extends ComponentView> long findView(
            Class<A> componentClassA, Class<B> componentClassB, Class<C> componentClassC, Class<D> componentClassD,
            Class<E> componentClassE, Class<F> componentClassF, Class<G> componentClassG, Class<H> componentClassH,
            Class<I> componentClassI, Class<J> componentClassJ, Class<K> componentClassK, Class<L> componentClassL,
            Class<M> componentClassM, Class<N> componentClassN, Class<O> componentClassO, Class<P> componentClassP,
            Class<Q> componentClassQ, Class<R> componentClassR, Class<S> componentClassS, Class<T> componentClassT,
            Class<U> componentClassU, Class<V> componentClassV, Class<W> componentClassW, Class<X> componentClassX,
            Class<Y> componentClassY, Class<Z> componentClassZ, Class<AA> componentClassAA, Class<AB> componentClassAB,
            Class<AC> componentClassAC,
            ComponentView29Predicate<VA, VB, VC, VD, VE, VF, VG, VH, VI, VJ, VK, VL, VM, VN, VO, VP, VQ, VR, VS, VT, VU, VV, VW, VX, VY, VZ, VAA, VAB, VAC> predicate) {
        // The check runs before any native call, so a destroyed query never has its handle passed
        // to ecs_query_iter.
        checkDestroyed();

        // The confined arena owns the native iterator struct and frees it when this block ends, so
        // iterSeg and any segment read from it must not be used after the block. Being confined,
        // the arena may only be used from the calling thread.
        try (Arena tmpArena = Arena.ofConfined()) {
            final MemorySegment iterSeg = flecs_h.ecs_query_iter(tmpArena, world.worldSeg(), this.querySeg);
            // A zero address means no iterator was produced; failing here stops the loop below
            // from passing a null iterator to ecs_iter_next.
            if (iterSeg.address() == 0L) throw new IllegalStateException("ecs_query_iter returned a null iterator");

            // Components are looked up once per call rather than once per batch. Their sizes fix
            // both the stride of each column and the size check done by ecs_field_w_size.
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
            final Component<?> componentZ = world.componentRegistry().getComponent(componentClassZ);
            final Component<?> componentAA = world.componentRegistry().getComponent(componentClassAA);
            final Component<?> componentAB = world.componentRegistry().getComponent(componentClassAB);
            final Component<?> componentAC = world.componentRegistry().getComponent(componentClassAC);

            // Sizes are read once here so that the per-batch and per-row code only works with
            // plain longs.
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
            final long sizeAC = componentAC.size();

            // enterIteration and exitIteration bracket every view acquisition. The exit sits in
            // the finally block so the pair stays balanced when the predicate matches and returns
            // early, and also when it throws.
            world.viewCache().enterIteration();

            try {
                // Each view is acquired once and reused for every entity in every batch; only its
                // base address moves. A predicate must therefore read what it needs during the
                // call and must not keep a view, because after it returns the same object is
                // pointed at the next entity.
                @SuppressWarnings("unchecked") final VA componentViewA = (VA) world.viewCache().acquireComponentMutView(componentClassA);
                @SuppressWarnings("unchecked") final VB componentViewB = (VB) world.viewCache().acquireComponentMutView(componentClassB);
                @SuppressWarnings("unchecked") final VC componentViewC = (VC) world.viewCache().acquireComponentMutView(componentClassC);
                @SuppressWarnings("unchecked") final VD componentViewD = (VD) world.viewCache().acquireComponentMutView(componentClassD);
                @SuppressWarnings("unchecked") final VE componentViewE = (VE) world.viewCache().acquireComponentMutView(componentClassE);
                @SuppressWarnings("unchecked") final VF componentViewF = (VF) world.viewCache().acquireComponentMutView(componentClassF);
                @SuppressWarnings("unchecked") final VG componentViewG = (VG) world.viewCache().acquireComponentMutView(componentClassG);
                @SuppressWarnings("unchecked") final VH componentViewH = (VH) world.viewCache().acquireComponentMutView(componentClassH);
                @SuppressWarnings("unchecked") final VI componentViewI = (VI) world.viewCache().acquireComponentMutView(componentClassI);
                @SuppressWarnings("unchecked") final VJ componentViewJ = (VJ) world.viewCache().acquireComponentMutView(componentClassJ);
                @SuppressWarnings("unchecked") final VK componentViewK = (VK) world.viewCache().acquireComponentMutView(componentClassK);
                @SuppressWarnings("unchecked") final VL componentViewL = (VL) world.viewCache().acquireComponentMutView(componentClassL);
                @SuppressWarnings("unchecked") final VM componentViewM = (VM) world.viewCache().acquireComponentMutView(componentClassM);
                @SuppressWarnings("unchecked") final VN componentViewN = (VN) world.viewCache().acquireComponentMutView(componentClassN);
                @SuppressWarnings("unchecked") final VO componentViewO = (VO) world.viewCache().acquireComponentMutView(componentClassO);
                @SuppressWarnings("unchecked") final VP componentViewP = (VP) world.viewCache().acquireComponentMutView(componentClassP);
                @SuppressWarnings("unchecked") final VQ componentViewQ = (VQ) world.viewCache().acquireComponentMutView(componentClassQ);
                @SuppressWarnings("unchecked") final VR componentViewR = (VR) world.viewCache().acquireComponentMutView(componentClassR);
                @SuppressWarnings("unchecked") final VS componentViewS = (VS) world.viewCache().acquireComponentMutView(componentClassS);
                @SuppressWarnings("unchecked") final VT componentViewT = (VT) world.viewCache().acquireComponentMutView(componentClassT);
                @SuppressWarnings("unchecked") final VU componentViewU = (VU) world.viewCache().acquireComponentMutView(componentClassU);
                @SuppressWarnings("unchecked") final VV componentViewV = (VV) world.viewCache().acquireComponentMutView(componentClassV);
                @SuppressWarnings("unchecked") final VW componentViewW = (VW) world.viewCache().acquireComponentMutView(componentClassW);
                @SuppressWarnings("unchecked") final VX componentViewX = (VX) world.viewCache().acquireComponentMutView(componentClassX);
                @SuppressWarnings("unchecked") final VY componentViewY = (VY) world.viewCache().acquireComponentMutView(componentClassY);
                @SuppressWarnings("unchecked") final VZ componentViewZ = (VZ) world.viewCache().acquireComponentMutView(componentClassZ);
                @SuppressWarnings("unchecked") final VAA componentViewAA = (VAA) world.viewCache().acquireComponentMutView(componentClassAA);
                @SuppressWarnings("unchecked") final VAB componentViewAB = (VAB) world.viewCache().acquireComponentMutView(componentClassAB);
                @SuppressWarnings("unchecked") final VAC componentViewAC = (VAC) world.viewCache().acquireComponentMutView(componentClassAC);

                // Each successful ecs_iter_next yields one batch of entities that share a storage
                // layout. The column addresses, the ownership flags and count are all valid only
                // for this batch, so they are fetched again every time round.
                while (flecs_h.ecs_iter_next(iterSeg)) {
                    // The entity ids for the current batch, indexed by row in the same way as the
                    // component columns.
                    final MemorySegment entities = ecs_iter_t.entities(iterSeg);

                    // Field indices 0 to 28 follow the order of the class arguments, so
                    // componentClassA must describe the query's first term, componentClassB its
                    // second, and so on. Passing the classes in another order pairs a view with
                    // the wrong column. The size is passed along so the native side can check it
                    // against the field, and it is the same size later used as the per-row stride.
                    final long baseA = flecs_h.ecs_field_w_size(iterSeg, sizeA, (byte) 0).address();
                    final long baseB = flecs_h.ecs_field_w_size(iterSeg, sizeB, (byte) 1).address();
                    final long baseC = flecs_h.ecs_field_w_size(iterSeg, sizeC, (byte) 2).address();
                    final long baseD = flecs_h.ecs_field_w_size(iterSeg, sizeD, (byte) 3).address();
                    final long baseE = flecs_h.ecs_field_w_size(iterSeg, sizeE, (byte) 4).address();
                    final long baseF = flecs_h.ecs_field_w_size(iterSeg, sizeF, (byte) 5).address();
                    final long baseG = flecs_h.ecs_field_w_size(iterSeg, sizeG, (byte) 6).address();
                    final long baseH = flecs_h.ecs_field_w_size(iterSeg, sizeH, (byte) 7).address();
                    final long baseI = flecs_h.ecs_field_w_size(iterSeg, sizeI, (byte) 8).address();
                    final long baseJ = flecs_h.ecs_field_w_size(iterSeg, sizeJ, (byte) 9).address();
                    final long baseK = flecs_h.ecs_field_w_size(iterSeg, sizeK, (byte) 10).address();
                    final long baseL = flecs_h.ecs_field_w_size(iterSeg, sizeL, (byte) 11).address();
                    final long baseM = flecs_h.ecs_field_w_size(iterSeg, sizeM, (byte) 12).address();
                    final long baseN = flecs_h.ecs_field_w_size(iterSeg, sizeN, (byte) 13).address();
                    final long baseO = flecs_h.ecs_field_w_size(iterSeg, sizeO, (byte) 14).address();
                    final long baseP = flecs_h.ecs_field_w_size(iterSeg, sizeP, (byte) 15).address();
                    final long baseQ = flecs_h.ecs_field_w_size(iterSeg, sizeQ, (byte) 16).address();
                    final long baseR = flecs_h.ecs_field_w_size(iterSeg, sizeR, (byte) 17).address();
                    final long baseS = flecs_h.ecs_field_w_size(iterSeg, sizeS, (byte) 18).address();
                    final long baseT = flecs_h.ecs_field_w_size(iterSeg, sizeT, (byte) 19).address();
                    final long baseU = flecs_h.ecs_field_w_size(iterSeg, sizeU, (byte) 20).address();
                    final long baseV = flecs_h.ecs_field_w_size(iterSeg, sizeV, (byte) 21).address();
                    final long baseW = flecs_h.ecs_field_w_size(iterSeg, sizeW, (byte) 22).address();
                    final long baseX = flecs_h.ecs_field_w_size(iterSeg, sizeX, (byte) 23).address();
                    final long baseY = flecs_h.ecs_field_w_size(iterSeg, sizeY, (byte) 24).address();
                    final long baseZ = flecs_h.ecs_field_w_size(iterSeg, sizeZ, (byte) 25).address();
                    final long baseAA = flecs_h.ecs_field_w_size(iterSeg, sizeAA, (byte) 26).address();
                    final long baseAB = flecs_h.ecs_field_w_size(iterSeg, sizeAB, (byte) 27).address();
                    final long baseAC = flecs_h.ecs_field_w_size(iterSeg, sizeAC, (byte) 28).address();

                    // A count of 0 skips the row loop entirely and moves on to the next batch.
                    final int count = ecs_iter_t.count(iterSeg);

                    // Ownership is decided per field and per batch, so one field can be owned in
                    // one batch and shared in the next. The flags are read again after every
                    // ecs_iter_next.
                    final boolean isSelfA = flecs_h.ecs_field_is_self(iterSeg, (byte) 0);
                    final boolean isSelfB = flecs_h.ecs_field_is_self(iterSeg, (byte) 1);
                    final boolean isSelfC = flecs_h.ecs_field_is_self(iterSeg, (byte) 2);
                    final boolean isSelfD = flecs_h.ecs_field_is_self(iterSeg, (byte) 3);
                    final boolean isSelfE = flecs_h.ecs_field_is_self(iterSeg, (byte) 4);
                    final boolean isSelfF = flecs_h.ecs_field_is_self(iterSeg, (byte) 5);
                    final boolean isSelfG = flecs_h.ecs_field_is_self(iterSeg, (byte) 6);
                    final boolean isSelfH = flecs_h.ecs_field_is_self(iterSeg, (byte) 7);
                    final boolean isSelfI = flecs_h.ecs_field_is_self(iterSeg, (byte) 8);
                    final boolean isSelfJ = flecs_h.ecs_field_is_self(iterSeg, (byte) 9);
                    final boolean isSelfK = flecs_h.ecs_field_is_self(iterSeg, (byte) 10);
                    final boolean isSelfL = flecs_h.ecs_field_is_self(iterSeg, (byte) 11);
                    final boolean isSelfM = flecs_h.ecs_field_is_self(iterSeg, (byte) 12);
                    final boolean isSelfN = flecs_h.ecs_field_is_self(iterSeg, (byte) 13);
                    final boolean isSelfO = flecs_h.ecs_field_is_self(iterSeg, (byte) 14);
                    final boolean isSelfP = flecs_h.ecs_field_is_self(iterSeg, (byte) 15);
                    final boolean isSelfQ = flecs_h.ecs_field_is_self(iterSeg, (byte) 16);
                    final boolean isSelfR = flecs_h.ecs_field_is_self(iterSeg, (byte) 17);
                    final boolean isSelfS = flecs_h.ecs_field_is_self(iterSeg, (byte) 18);
                    final boolean isSelfT = flecs_h.ecs_field_is_self(iterSeg, (byte) 19);
                    final boolean isSelfU = flecs_h.ecs_field_is_self(iterSeg, (byte) 20);
                    final boolean isSelfV = flecs_h.ecs_field_is_self(iterSeg, (byte) 21);
                    final boolean isSelfW = flecs_h.ecs_field_is_self(iterSeg, (byte) 22);
                    final boolean isSelfX = flecs_h.ecs_field_is_self(iterSeg, (byte) 23);
                    final boolean isSelfY = flecs_h.ecs_field_is_self(iterSeg, (byte) 24);
                    final boolean isSelfZ = flecs_h.ecs_field_is_self(iterSeg, (byte) 25);
                    final boolean isSelfAA = flecs_h.ecs_field_is_self(iterSeg, (byte) 26);
                    final boolean isSelfAB = flecs_h.ecs_field_is_self(iterSeg, (byte) 27);
                    final boolean isSelfAC = flecs_h.ecs_field_is_self(iterSeg, (byte) 28);

                    long cursorA = baseA;
                    long cursorB = baseB;
                    long cursorC = baseC;
                    long cursorD = baseD;
                    long cursorE = baseE;
                    long cursorF = baseF;
                    long cursorG = baseG;
                    long cursorH = baseH;
                    long cursorI = baseI;
                    long cursorJ = baseJ;
                    long cursorK = baseK;
                    long cursorL = baseL;
                    long cursorM = baseM;
                    long cursorN = baseN;
                    long cursorO = baseO;
                    long cursorP = baseP;
                    long cursorQ = baseQ;
                    long cursorR = baseR;
                    long cursorS = baseS;
                    long cursorT = baseT;
                    long cursorU = baseU;
                    long cursorV = baseV;
                    long cursorW = baseW;
                    long cursorX = baseX;
                    long cursorY = baseY;
                    long cursorZ = baseZ;
                    long cursorAA = baseAA;
                    long cursorAB = baseAB;
                    long cursorAC = baseAC;

                    // Fields not owned by the entity itself point at a single shared value, so their cursor does not advance
                    final long stepA = isSelfA ? sizeA : 0;
                    final long stepB = isSelfB ? sizeB : 0;
                    final long stepC = isSelfC ? sizeC : 0;
                    final long stepD = isSelfD ? sizeD : 0;
                    final long stepE = isSelfE ? sizeE : 0;
                    final long stepF = isSelfF ? sizeF : 0;
                    final long stepG = isSelfG ? sizeG : 0;
                    final long stepH = isSelfH ? sizeH : 0;
                    final long stepI = isSelfI ? sizeI : 0;
                    final long stepJ = isSelfJ ? sizeJ : 0;
                    final long stepK = isSelfK ? sizeK : 0;
                    final long stepL = isSelfL ? sizeL : 0;
                    final long stepM = isSelfM ? sizeM : 0;
                    final long stepN = isSelfN ? sizeN : 0;
                    final long stepO = isSelfO ? sizeO : 0;
                    final long stepP = isSelfP ? sizeP : 0;
                    final long stepQ = isSelfQ ? sizeQ : 0;
                    final long stepR = isSelfR ? sizeR : 0;
                    final long stepS = isSelfS ? sizeS : 0;
                    final long stepT = isSelfT ? sizeT : 0;
                    final long stepU = isSelfU ? sizeU : 0;
                    final long stepV = isSelfV ? sizeV : 0;
                    final long stepW = isSelfW ? sizeW : 0;
                    final long stepX = isSelfX ? sizeX : 0;
                    final long stepY = isSelfY ? sizeY : 0;
                    final long stepZ = isSelfZ ? sizeZ : 0;
                    final long stepAA = isSelfAA ? sizeAA : 0;
                    final long stepAB = isSelfAB ? sizeAB : 0;
                    final long stepAC = isSelfAC ? sizeAC : 0;

                    // Fields that are not owned point at a single value for the whole batch, so
                    // their view is positioned once here and left alone inside the row loop.
                    if (!isSelfA) componentViewA.setBaseAddress(baseA);
                    if (!isSelfB) componentViewB.setBaseAddress(baseB);
                    if (!isSelfC) componentViewC.setBaseAddress(baseC);
                    if (!isSelfD) componentViewD.setBaseAddress(baseD);
                    if (!isSelfE) componentViewE.setBaseAddress(baseE);
                    if (!isSelfF) componentViewF.setBaseAddress(baseF);
                    if (!isSelfG) componentViewG.setBaseAddress(baseG);
                    if (!isSelfH) componentViewH.setBaseAddress(baseH);
                    if (!isSelfI) componentViewI.setBaseAddress(baseI);
                    if (!isSelfJ) componentViewJ.setBaseAddress(baseJ);
                    if (!isSelfK) componentViewK.setBaseAddress(baseK);
                    if (!isSelfL) componentViewL.setBaseAddress(baseL);
                    if (!isSelfM) componentViewM.setBaseAddress(baseM);
                    if (!isSelfN) componentViewN.setBaseAddress(baseN);
                    if (!isSelfO) componentViewO.setBaseAddress(baseO);
                    if (!isSelfP) componentViewP.setBaseAddress(baseP);
                    if (!isSelfQ) componentViewQ.setBaseAddress(baseQ);
                    if (!isSelfR) componentViewR.setBaseAddress(baseR);
                    if (!isSelfS) componentViewS.setBaseAddress(baseS);
                    if (!isSelfT) componentViewT.setBaseAddress(baseT);
                    if (!isSelfU) componentViewU.setBaseAddress(baseU);
                    if (!isSelfV) componentViewV.setBaseAddress(baseV);
                    if (!isSelfW) componentViewW.setBaseAddress(baseW);
                    if (!isSelfX) componentViewX.setBaseAddress(baseX);
                    if (!isSelfY) componentViewY.setBaseAddress(baseY);
                    if (!isSelfZ) componentViewZ.setBaseAddress(baseZ);
                    if (!isSelfAA) componentViewAA.setBaseAddress(baseAA);
                    if (!isSelfAB) componentViewAB.setBaseAddress(baseAB);
                    if (!isSelfAC) componentViewAC.setBaseAddress(baseAC);

                    // Rows are tested in the order the native iterator hands them out. "First"
                    // means first in that order, not lowest id.
                    for (int i = 0; i < count; i++) {
                        // Only owned fields are repositioned per row; the shared ones were set
                        // before the loop and stay valid for every row of this batch.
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
                        if (isSelfAC) componentViewAC.setBaseAddress(cursorAC);

                        if (predicate.test(componentViewA, componentViewB, componentViewC, componentViewD, componentViewE, componentViewF, componentViewG, componentViewH, componentViewI, componentViewJ, componentViewK, componentViewL, componentViewM, componentViewN, componentViewO, componentViewP, componentViewQ, componentViewR, componentViewS, componentViewT, componentViewU, componentViewV, componentViewW, componentViewX, componentViewY, componentViewZ, componentViewAA, componentViewAB, componentViewAC)) {
                            flecs_h.ecs_iter_fini(iterSeg);
                            // The iterator has to be finished here because the search leaves it
                            // before ecs_iter_next has returned false. Flecs only releases an
                            // iterator's resources by itself once it has been run to the end. The
                            // entity id is taken from row i of the current batch, and i stays in
                            // step with the cursors because they are only advanced after the
                            // predicate has been tested.
                            return entities.getAtIndex(ValueLayout.JAVA_LONG, i);
                        }

                        // The cursors advance after the test and not before it, so on the row that
                        // matches they still point at row i, the same row whose id is returned.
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
                        cursorAC += stepAC;
                    }
                }
            } finally {
                // This runs on every exit from the try block: a normal end, an early return on a
                // match, or an exception from the predicate or a native call.
                world.viewCache().exitIteration();
            }
        }
        // Reached only when every batch has been used up without a match, which includes a query
        // that matches no entities at all. 0 is the "not found" result.
        return 0L;
    }
}
