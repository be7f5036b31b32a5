package io.github.meltevan.flecs;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;

/**
 * Base for query wrappers: holds the owning world and the native query handle that every iteration
 * method here runs against.
 */
public abstract class QueryBase {
    protected final World world;
    protected final MemorySegment querySeg;

    /**
     * Returns the id of the first matched entity for which the predicate returns true, or 0 when
     * no row satisfies it. The 32 component classes map in order to query fields 0 to 31, so they
     * must be passed in the same order as the query's terms.
     */
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X, Y, Z, AA,
            AB, AC, AD, AE, AF, VA extends ComponentView, VB extends ComponentView,
            VC extends ComponentView, VD extends ComponentView, VE extends ComponentView,
            VF extends ComponentView, VG extends ComponentView, VH extends ComponentView,
            VI extends ComponentView, VJ extends ComponentView, VK extends ComponentView,
            VL extends ComponentView, VM extends ComponentView, VN extends ComponentView,
            VO extends ComponentView, VP extends ComponentView, VQ extends ComponentView,
            VR extends ComponentView, VS extends ComponentView, VT extends ComponentView,
            VU extends ComponentView, VV extends ComponentView, VW extends ComponentView,
            VX extends ComponentView, VY extends ComponentView, VZ extends ComponentView,
            VAA extends ComponentView, VAB extends ComponentView, VAC extends ComponentView,
            VAD extends ComponentView, VAE extends ComponentView, VAF extends ComponentView> long findView(
            Class<A> componentClassA, Class<B> componentClassB, Class<C> componentClassC, Class<D> componentClassD,
            Class<E> componentClassE, Class<F> componentClassF, Class<G> componentClassG, Class<H> componentClassH,
            Class<I> componentClassI, Class<J> componentClassJ, Class<K> componentClassK, Class<L> componentClassL,
            Class<M> componentClassM, Class<N> componentClassN, Class<O> componentClassO, Class<P> componentClassP,
            Class<Q> componentClassQ, Class<R> componentClassR, Class<S> componentClassS, Class<T> componentClassT,
            Class<U> componentClassU, Class<V> componentClassV, Class<W> componentClassW, Class<X> componentClassX,
            Class<Y> componentClassY, Class<Z> componentClassZ, Class<AA> componentClassAA, Class<AB> componentClassAB,
            Class<AC> componentClassAC, Class<AD> componentClassAD, Class<AE> componentClassAE, Class<AF> componentClassAF,
            ComponentView32Predicate<VA, VB, VC, VD, VE, VF, VG, VH, VI, VJ, VK, VL, VM, VN, VO,
                    VP, VQ, VR, VS, VT, VU, VV, VW, VX, VY, VZ, VAA, VAB, VAC, VAD, VAE, VAF> predicate) {
        // Runs before any native call, so a destroyed query fails here instead of passing its
        // handle to ecs_query_iter.
        this.checkDestroyed();
        // The native iterator is allocated in this confined arena and freed when the try block
        // ends. iterSeg must therefore not outlive this method or be used from another thread.
        try (Arena tmpArena = Arena.ofConfined()) {
            MemorySegment iterSeg = flecs_h.ecs_query_iter(tmpArena, this.world.worldSeg(), querySeg);
            // Guards against a zero address before ecs_iter_next dereferences it.
            if (iterSeg.address() == 0L) {
                throw new IllegalStateException("ecs_query_iter returned a null iterator");
            }

            // Component lookups happen once per call, outside the row loop, so the per-row path
            // makes no registry calls.
            Component<?> componentA = this.world.componentRegistry().getComponent(componentClassA);
            Component<?> componentB = this.world.componentRegistry().getComponent(componentClassB);
            Component<?> componentC = this.world.componentRegistry().getComponent(componentClassC);
            Component<?> componentD = this.world.componentRegistry().getComponent(componentClassD);
            Component<?> componentE = this.world.componentRegistry().getComponent(componentClassE);
            Component<?> componentF = this.world.componentRegistry().getComponent(componentClassF);
            Component<?> componentG = this.world.componentRegistry().getComponent(componentClassG);
            Component<?> componentH = this.world.componentRegistry().getComponent(componentClassH);
            Component<?> componentI = this.world.componentRegistry().getComponent(componentClassI);
            Component<?> componentJ = this.world.componentRegistry().getComponent(componentClassJ);
            Component<?> componentK = this.world.componentRegistry().getComponent(componentClassK);
            Component<?> componentL = this.world.componentRegistry().getComponent(componentClassL);
            Component<?> componentM = this.world.componentRegistry().getComponent(componentClassM);
            Component<?> componentN = this.world.componentRegistry().getComponent(componentClassN);
            Component<?> componentO = this.world.componentRegistry().getComponent(componentClassO);
            Component<?> componentP = this.world.componentRegistry().getComponent(componentClassP);
            Component<?> componentQ = this.world.componentRegistry().getComponent(componentClassQ);
            Component<?> componentR = this.world.componentRegistry().getComponent(componentClassR);
            Component<?> componentS = this.world.componentRegistry().getComponent(componentClassS);
            Component<?> componentT = this.world.componentRegistry().getComponent(componentClassT);
            Component<?> componentU = this.world.componentRegistry().getComponent(componentClassU);
            Component<?> componentV = this.world.componentRegistry().getComponent(componentClassV);
            Component<?> componentW = this.world.componentRegistry().getComponent(componentClassW);
            Component<?> componentX = this.world.componentRegistry().getComponent(componentClassX);
            Component<?> componentY = this.world.componentRegistry().getComponent(componentClassY);
            Component<?> componentZ = this.world.componentRegistry().getComponent(componentClassZ);
            Component<?> componentAA = this.world.componentRegistry().getComponent(componentClassAA);
            Component<?> componentAB = this.world.componentRegistry().getComponent(componentClassAB);
            Component<?> componentAC = this.world.componentRegistry().getComponent(componentClassAC);
            Component<?> componentAD = this.world.componentRegistry().getComponent(componentClassAD);
            Component<?> componentAE = this.world.componentRegistry().getComponent(componentClassAE);
            Component<?> componentAF = this.world.componentRegistry().getComponent(componentClassAF);

            // Each size serves twice: as the expected element size for ecs_field_w_size, and as
            // the byte stride between consecutive owned rows.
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
            long sizeV = componentV.size();
            long sizeW = componentW.size();
            long sizeX = componentX.size();
            long sizeY = componentY.size();
            long sizeZ = componentZ.size();
            long sizeAA = componentAA.size();
            long sizeAB = componentAB.size();
            long sizeAC = componentAC.size();
            long sizeAD = componentAD.size();
            long sizeAE = componentAE.size();
            long sizeAF = componentAF.size();

            // Paired with exitIteration in the finally block. It runs on normal completion, on the
            // early return when a match is found, and when the predicate throws.
            this.world.viewCache().enterIteration();
            try {
                // Each view is acquired once and re-pointed for every row. The predicate sees the
                // same objects with a different base address each time, so it must not keep them
                // past its call. These casts are checked only against ComponentView; a view type
                // that doesn't match its class fails only when the predicate uses it.
                VA componentViewA = (VA) this.world.viewCache().acquireComponentMutView(componentClassA);
                VB componentViewB = (VB) this.world.viewCache().acquireComponentMutView(componentClassB);
                VC componentViewC = (VC) this.world.viewCache().acquireComponentMutView(componentClassC);
                VD componentViewD = (VD) this.world.viewCache().acquireComponentMutView(componentClassD);
                VE componentViewE = (VE) this.world.viewCache().acquireComponentMutView(componentClassE);
                VF componentViewF = (VF) this.world.viewCache().acquireComponentMutView(componentClassF);
                VG componentViewG = (VG) this.world.viewCache().acquireComponentMutView(componentClassG);
                VH componentViewH = (VH) this.world.viewCache().acquireComponentMutView(componentClassH);
                VI componentViewI = (VI) this.world.viewCache().acquireComponentMutView(componentClassI);
                VJ componentViewJ = (VJ) this.world.viewCache().acquireComponentMutView(componentClassJ);
                VK componentViewK = (VK) this.world.viewCache().acquireComponentMutView(componentClassK);
                VL componentViewL = (VL) this.world.viewCache().acquireComponentMutView(componentClassL);
                VM componentViewM = (VM) this.world.viewCache().acquireComponentMutView(componentClassM);
                VN componentViewN = (VN) this.world.viewCache().acquireComponentMutView(componentClassN);
                VO componentViewO = (VO) this.world.viewCache().acquireComponentMutView(componentClassO);
                VP componentViewP = (VP) this.world.viewCache().acquireComponentMutView(componentClassP);
                VQ componentViewQ = (VQ) this.world.viewCache().acquireComponentMutView(componentClassQ);
                VR componentViewR = (VR) this.world.viewCache().acquireComponentMutView(componentClassR);
                VS componentViewS = (VS) this.world.viewCache().acquireComponentMutView(componentClassS);
                VT componentViewT = (VT) this.world.viewCache().acquireComponentMutView(componentClassT);
                VU componentViewU = (VU) this.world.viewCache().acquireComponentMutView(componentClassU);
                VV componentViewV = (VV) this.world.viewCache().acquireComponentMutView(componentClassV);
                VW componentViewW = (VW) this.world.viewCache().acquireComponentMutView(componentClassW);
                VX componentViewX = (VX) this.world.viewCache().acquireComponentMutView(componentClassX);
                VY componentViewY = (VY) this.world.viewCache().acquireComponentMutView(componentClassY);
                VZ componentViewZ = (VZ) this.world.viewCache().acquireComponentMutView(componentClassZ);
                VAA componentViewAA = (VAA) this.world.viewCache().acquireComponentMutView(componentClassAA);
                VAB componentViewAB = (VAB) this.world.viewCache().acquireComponentMutView(componentClassAB);
                VAC componentViewAC = (VAC) this.world.viewCache().acquireComponentMutView(componentClassAC);
                VAD componentViewAD = (VAD) this.world.viewCache().acquireComponentMutView(componentClassAD);
                VAE componentViewAE = (VAE) this.world.viewCache().acquireComponentMutView(componentClassAE);
                VAF componentViewAF = (VAF) this.world.viewCache().acquireComponentMutView(componentClassAF);

                // Each successful ecs_iter_next yields one batch of rows that share storage. Field
                // addresses, self flags and count are re-read per batch because they change
                // between batches.
                while (flecs_h.ecs_iter_next(iterSeg)) {
                    MemorySegment entities = ecs_iter_t.entities(iterSeg);
                    // The index argument is the query field index, passed as a byte to match the
                    // native signature. Field n reads the column for componentClass n, so
                    // reordering these arguments or the query terms silently binds the wrong data.
                    long baseA = flecs_h.ecs_field_w_size(iterSeg, sizeA, (byte) 0).address();
                    long baseB = flecs_h.ecs_field_w_size(iterSeg, sizeB, (byte) 1).address();
                    long baseC = flecs_h.ecs_field_w_size(iterSeg, sizeC, (byte) 2).address();
                    long baseD = flecs_h.ecs_field_w_size(iterSeg, sizeD, (byte) 3).address();
                    long baseE = flecs_h.ecs_field_w_size(iterSeg, sizeE, (byte) 4).address();
                    long baseF = flecs_h.ecs_field_w_size(iterSeg, sizeF, (byte) 5).address();
                    long baseG = flecs_h.ecs_field_w_size(iterSeg, sizeG, (byte) 6).address();
                    long baseH = flecs_h.ecs_field_w_size(iterSeg, sizeH, (byte) 7).address();
                    long baseI = flecs_h.ecs_field_w_size(iterSeg, sizeI, (byte) 8).address();
                    long baseJ = flecs_h.ecs_field_w_size(iterSeg, sizeJ, (byte) 9).address();
                    long baseK = flecs_h.ecs_field_w_size(iterSeg, sizeK, (byte) 10).address();
                    long baseL = flecs_h.ecs_field_w_size(iterSeg, sizeL, (byte) 11).address();
                    long baseM = flecs_h.ecs_field_w_size(iterSeg, sizeM, (byte) 12).address();
                    long baseN = flecs_h.ecs_field_w_size(iterSeg, sizeN, (byte) 13).address();
                    long baseO = flecs_h.ecs_field_w_size(iterSeg, sizeO, (byte) 14).address();
                    long baseP = flecs_h.ecs_field_w_size(iterSeg, sizeP, (byte) 15).address();
                    long baseQ = flecs_h.ecs_field_w_size(iterSeg, sizeQ, (byte) 16).address();
                    long baseR = flecs_h.ecs_field_w_size(iterSeg, sizeR, (byte) 17).address();
                    long baseS = flecs_h.ecs_field_w_size(iterSeg, sizeS, (byte) 18).address();
                    long baseT = flecs_h.ecs_field_w_size(iterSeg, sizeT, (byte) 19).address();
                    long baseU = flecs_h.ecs_field_w_size(iterSeg, sizeU, (byte) 20).address();
                    long baseV = flecs_h.ecs_field_w_size(iterSeg, sizeV, (byte) 21).address();
                    long baseW = flecs_h.ecs_field_w_size(iterSeg, sizeW, (byte) 22).address();
                    long baseX = flecs_h.ecs_field_w_size(iterSeg, sizeX, (byte) 23).address();
                    long baseY = flecs_h.ecs_field_w_size(iterSeg, sizeY, (byte) 24).address();
                    long baseZ = flecs_h.ecs_field_w_size(iterSeg, sizeZ, (byte) 25).address();
                    long baseAA = flecs_h.ecs_field_w_size(iterSeg, sizeAA, (byte) 26).address();
                    long baseAB = flecs_h.ecs_field_w_size(iterSeg, sizeAB, (byte) 27).address();
                    long baseAC = flecs_h.ecs_field_w_size(iterSeg, sizeAC, (byte) 28).address();
                    long baseAD = flecs_h.ecs_field_w_size(iterSeg, sizeAD, (byte) 29).address();
                    long baseAE = flecs_h.ecs_field_w_size(iterSeg, sizeAE, (byte) 30).address();
                    long baseAF = flecs_h.ecs_field_w_size(iterSeg, sizeAF, (byte) 31).address();
                    // count can be 0; the row loop then does nothing and iteration moves to the
                    // next batch.
                    int count = ecs_iter_t.count(iterSeg);

                    // A field that is not self is matched on a source other than the row's entity.
                    // It has one value shared by every row in this batch, not a column with one
                    // element per row.
                    boolean isSelfA = flecs_h.ecs_field_is_self(iterSeg, (byte) 0);
                    boolean isSelfB = flecs_h.ecs_field_is_self(iterSeg, (byte) 1);
                    boolean isSelfC = flecs_h.ecs_field_is_self(iterSeg, (byte) 2);
                    boolean isSelfD = flecs_h.ecs_field_is_self(iterSeg, (byte) 3);
                    boolean isSelfE = flecs_h.ecs_field_is_self(iterSeg, (byte) 4);
                    boolean isSelfF = flecs_h.ecs_field_is_self(iterSeg, (byte) 5);
                    boolean isSelfG = flecs_h.ecs_field_is_self(iterSeg, (byte) 6);
                    boolean isSelfH = flecs_h.ecs_field_is_self(iterSeg, (byte) 7);
                    boolean isSelfI = flecs_h.ecs_field_is_self(iterSeg, (byte) 8);
                    boolean isSelfJ = flecs_h.ecs_field_is_self(iterSeg, (byte) 9);
                    boolean isSelfK = flecs_h.ecs_field_is_self(iterSeg, (byte) 10);
                    boolean isSelfL = flecs_h.ecs_field_is_self(iterSeg, (byte) 11);
                    boolean isSelfM = flecs_h.ecs_field_is_self(iterSeg, (byte) 12);
                    boolean isSelfN = flecs_h.ecs_field_is_self(iterSeg, (byte) 13);
                    boolean isSelfO = flecs_h.ecs_field_is_self(iterSeg, (byte) 14);
                    boolean isSelfP = flecs_h.ecs_field_is_self(iterSeg, (byte) 15);
                    boolean isSelfQ = flecs_h.ecs_field_is_self(iterSeg, (byte) 16);
                    boolean isSelfR = flecs_h.ecs_field_is_self(iterSeg, (byte) 17);
                    boolean isSelfS = flecs_h.ecs_field_is_self(iterSeg, (byte) 18);
                    boolean isSelfT = flecs_h.ecs_field_is_self(iterSeg, (byte) 19);
                    boolean isSelfU = flecs_h.ecs_field_is_self(iterSeg, (byte) 20);
                    boolean isSelfV = flecs_h.ecs_field_is_self(iterSeg, (byte) 21);
                    boolean isSelfW = flecs_h.ecs_field_is_self(iterSeg, (byte) 22);
                    boolean isSelfX = flecs_h.ecs_field_is_self(iterSeg, (byte) 23);
                    boolean isSelfY = flecs_h.ecs_field_is_self(iterSeg, (byte) 24);
                    boolean isSelfZ = flecs_h.ecs_field_is_self(iterSeg, (byte) 25);
                    boolean isSelfAA = flecs_h.ecs_field_is_self(iterSeg, (byte) 26);
                    boolean isSelfAB = flecs_h.ecs_field_is_self(iterSeg, (byte) 27);
                    boolean isSelfAC = flecs_h.ecs_field_is_self(iterSeg, (byte) 28);
                    boolean isSelfAD = flecs_h.ecs_field_is_self(iterSeg, (byte) 29);
                    boolean isSelfAE = flecs_h.ecs_field_is_self(iterSeg, (byte) 30);
                    boolean isSelfAF = flecs_h.ecs_field_is_self(iterSeg, (byte) 31);

                    // Owned fields advance one element per row; shared fields keep a single fixed address.
                    long stepA = isSelfA ? sizeA : 0L; long cursorA = baseA; if (!isSelfA) componentViewA.setBaseAddress(baseA);
                    // For a shared field, the view is pointed at its single value here, once per
                    // batch. The row loop below never moves it again.
                    long stepB = isSelfB ? sizeB : 0L; long cursorB = baseB; if (!isSelfB) componentViewB.setBaseAddress(baseB);
                    long stepC = isSelfC ? sizeC : 0L; long cursorC = baseC; if (!isSelfC) componentViewC.setBaseAddress(baseC);
                    long stepD = isSelfD ? sizeD : 0L; long cursorD = baseD; if (!isSelfD) componentViewD.setBaseAddress(baseD);
                    long stepE = isSelfE ? sizeE : 0L; long cursorE = baseE; if (!isSelfE) componentViewE.setBaseAddress(baseE);
                    long stepF = isSelfF ? sizeF : 0L; long cursorF = baseF; if (!isSelfF) componentViewF.setBaseAddress(baseF);
                    long stepG = isSelfG ? sizeG : 0L; long cursorG = baseG; if (!isSelfG) componentViewG.setBaseAddress(baseG);
                    long stepH = isSelfH ? sizeH : 0L; long cursorH = baseH; if (!isSelfH) componentViewH.setBaseAddress(baseH);
                    long stepI = isSelfI ? sizeI : 0L; long cursorI = baseI; if (!isSelfI) componentViewI.setBaseAddress(baseI);
                    long stepJ = isSelfJ ? sizeJ : 0L; long cursorJ = baseJ; if (!isSelfJ) componentViewJ.setBaseAddress(baseJ);
                    long stepK = isSelfK ? sizeK : 0L; long cursorK = baseK; if (!isSelfK) componentViewK.setBaseAddress(baseK);
                    long stepL = isSelfL ? sizeL : 0L; long cursorL = baseL; if (!isSelfL) componentViewL.setBaseAddress(baseL);
                    long stepM = isSelfM ? sizeM : 0L; long cursorM = baseM; if (!isSelfM) componentViewM.setBaseAddress(baseM);
                    long stepN = isSelfN ? sizeN : 0L; long cursorN = baseN; if (!isSelfN) componentViewN.setBaseAddress(baseN);
                    long stepO = isSelfO ? sizeO : 0L; long cursorO = baseO; if (!isSelfO) componentViewO.setBaseAddress(baseO);
                    long stepP = isSelfP ? sizeP : 0L; long cursorP = baseP; if (!isSelfP) componentViewP.setBaseAddress(baseP);
                    long stepQ = isSelfQ ? sizeQ : 0L; long cursorQ = baseQ; if (!isSelfQ) componentViewQ.setBaseAddress(baseQ);
                    long stepR = isSelfR ? sizeR : 0L; long cursorR = baseR; if (!isSelfR) componentViewR.setBaseAddress(baseR);
                    long stepS = isSelfS ? sizeS : 0L; long cursorS = baseS; if (!isSelfS) componentViewS.setBaseAddress(baseS);
                    long stepT = isSelfT ? sizeT : 0L; long cursorT = baseT; if (!isSelfT) componentViewT.setBaseAddress(baseT);
                    long stepU = isSelfU ? sizeU : 0L; long cursorU = baseU; if (!isSelfU) componentViewU.setBaseAddress(baseU);
                    long stepV = isSelfV ? sizeV : 0L; long cursorV = baseV; if (!isSelfV) componentViewV.setBaseAddress(baseV);
                    long stepW = isSelfW ? sizeW : 0L; long cursorW = baseW; if (!isSelfW) componentViewW.setBaseAddress(baseW);
                    long stepX = isSelfX ? sizeX : 0L; long cursorX = baseX; if (!isSelfX) componentViewX.setBaseAddress(baseX);
                    long stepY = isSelfY ? sizeY : 0L; long cursorY = baseY; if (!isSelfY) componentViewY.setBaseAddress(baseY);
                    long stepZ = isSelfZ ? sizeZ : 0L; long cursorZ = baseZ; if (!isSelfZ) componentViewZ.setBaseAddress(baseZ);
                    long stepAA = isSelfAA ? sizeAA : 0L; long cursorAA = baseAA; if (!isSelfAA) componentViewAA.setBaseAddress(baseAA);
                    long stepAB = isSelfAB ? sizeAB : 0L; long cursorAB = baseAB; if (!isSelfAB) componentViewAB.setBaseAddress(baseAB);
                    long stepAC = isSelfAC ? sizeAC : 0L; long cursorAC = baseAC; if (!isSelfAC) componentViewAC.setBaseAddress(baseAC);
                    long stepAD = isSelfAD ? sizeAD : 0L; long cursorAD = baseAD; if (!isSelfAD) componentViewAD.setBaseAddress(baseAD);
                    long stepAE = isSelfAE ? sizeAE : 0L; long cursorAE = baseAE; if (!isSelfAE) componentViewAE.setBaseAddress(baseAE);
                    long stepAF = isSelfAF ? sizeAF : 0L; long cursorAF = baseAF; if (!isSelfAF) componentViewAF.setBaseAddress(baseAF);

                    // Owned columns are walked by stride. For example, with sizeA = 8, row 0 reads
                    // baseA, row 3 reads baseA + 24 and row 5 reads baseA + 40. A shared field has
                    // step 0 and keeps reading baseA for every row.
                    for (int i = 0; i < count; i++) {
                        // Only owned views are re-pointed per row. Shared views already hold their
                        // fixed address from the setup before this loop.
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
                        if (isSelfAD) componentViewAD.setBaseAddress(cursorAD);
                        if (isSelfAE) componentViewAE.setBaseAddress(cursorAE);
                        if (isSelfAF) componentViewAF.setBaseAddress(cursorAF);

                        // All 32 views now address row i of this batch, and the first row for
                        // which the predicate returns true ends the whole search.
                        if (predicate.test(componentViewA, componentViewB, componentViewC, componentViewD, componentViewE, componentViewF, componentViewG, componentViewH, componentViewI, componentViewJ, componentViewK, componentViewL, componentViewM, componentViewN, componentViewO, componentViewP, componentViewQ, componentViewR, componentViewS, componentViewT, componentViewU, componentViewV, componentViewW, componentViewX, componentViewY, componentViewZ, componentViewAA, componentViewAB, componentViewAC, componentViewAD, componentViewAE, componentViewAF)) {
                            // Leaving before ecs_iter_next has returned false means the iterator
                            // has not finished. It is finalized here explicitly before returning.
                            flecs_h.ecs_iter_fini(iterSeg);
                            // Entity ids are 64-bit, so row i is read as a long from the batch's
                            // entity array. The finally block still calls exitIteration, and the
                            // arena closes, after this value is produced.
                            return entities.getAtIndex(ValueLayout.JAVA_LONG, i);
                        }
                        // Cursors advance only after a rejected row, so a match returns the row
                        // the views were pointing at. Shared fields add 0 and stay put.
                        cursorA += stepA; cursorB += stepB; cursorC += stepC; cursorD += stepD; cursorE += stepE; cursorF += stepF; cursorG += stepG;
                        cursorH += stepH; cursorI += stepI; cursorJ += stepJ; cursorK += stepK; cursorL += stepL; cursorM += stepM; cursorN += stepN;
                        cursorO += stepO; cursorP += stepP; cursorQ += stepQ; cursorR += stepR; cursorS += stepS; cursorT += stepT; cursorU += stepU;
                        cursorV += stepV; cursorW += stepW; cursorX += stepX; cursorY += stepY; cursorZ += stepZ; cursorAA += stepAA; cursorAB += stepAB;
                        cursorAC += stepAC; cursorAD += stepAD; cursorAE += stepAE; cursorAF += stepAF;
                    }
                }
            } finally {
                this.world.viewCache().exitIteration();
            }
        }
        // Reached when every batch was exhausted without a match, including when the query matches
        // no entities. Because 0 also marks "not found", callers cannot tell a miss apart from a
        // returned id of 0.
        return 0L;
    }

    /**
     * Calls the callback once per matched row with the batch iterator and the row index, walking
     * every batch the query yields.
     */
    public void each(IterWithIndexCallback callback) {
        // Checked before the native iterator is created, so a destroyed query never reaches
        // ecs_query_iter.
        this.checkDestroyed();
        // The iterator lives in this confined arena and is freed when the block exits, so neither
        // it nor the Iter wrapping it should escape the call.
        try (Arena tmpArena = Arena.ofConfined()) {
            MemorySegment iterSeg = flecs_h.ecs_query_iter(tmpArena, this.world.worldSeg(), this.querySeg);
            if (iterSeg.address() == 0L) {
                throw new IllegalStateException("ecs_query_iter returned a null iterator");
            }

            // One Iter wrapper is created per call and reused for every batch and row. A callback
            // that stores it will see its state change as iteration moves on.
            Iter iter = new Iter(iterSeg, this.world);
            while (flecs_h.ecs_iter_next(iterSeg)) {
                // Rebinds the wrapper after each ecs_iter_next so that it reflects the batch just
                // produced.
                iter.setIterSeg(iterSeg);
                int count = ecs_iter_t.count(iterSeg);
                // i runs from 0 to count - 1 and is a row index within the current batch, not a
                // position across the whole query. It restarts at 0 for every batch.
                for (int i = 0; i < count; i++) {
                    callback.accept(iter, i);
                }
            }
        }
    }
}
