package io.github.meltevan.flecs;
import java.lang.foreign.MemorySegment;

/**
 * Base for observer builders: term methods come from QueryTermBuilder, and the callback methods
 * here write into the native descriptor before build() turns it into an observer.
 */
public abstract class ObserverBuilderBase extends QueryTermBuilder<ObserverBuilder> {

    /**
     * Native observer descriptor; eachView stores its callback stub here, so the stub must be set
     * before build() reads it.
     */
    protected final MemorySegment desc;

    /**
     * Builds the observer with a callback that receives one mutable {@link ComponentView} per component
     * for each entity of the iterated table.
     *
     * <p>Fields owned by the entity itself advance their view's base address by the component size per
     * entity; fields matched elsewhere keep a single fixed address for the whole table.</p>
     *
     * @return the built observer
     */
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X, Y, Z, AA, AB, VA extends ComponentView, VB extends ComponentView, VC extends ComponentView, VD extends ComponentView, VE extends ComponentView, VF extends ComponentView, VG extends ComponentView, VH extends ComponentView, VI extends ComponentView, VJ extends ComponentView, VK extends ComponentView, VL extends ComponentView, VM extends ComponentView, VN extends ComponentView, VO extends ComponentView, VP extends ComponentView, VQ extends ComponentView, VR extends ComponentView, VS extends ComponentView, VT extends ComponentView, VU extends ComponentView, VV extends ComponentView, VW extends ComponentView, VX extends ComponentView, VY extends ComponentView, VZ extends ComponentView, VAA extends ComponentView, VAB extends ComponentView> Observer eachView(
            Class<A> componentClassA, Class<B> componentClassB, Class<C> componentClassC, Class<D> componentClassD, Class<E> componentClassE, Class<F> componentClassF, Class<G> componentClassG, Class<H> componentClassH, Class<I> componentClassI, Class<J> componentClassJ, Class<K> componentClassK, Class<L> componentClassL, Class<M> componentClassM, Class<N> componentClassN, Class<O> componentClassO, Class<P> componentClassP, Class<Q> componentClassQ, Class<R> componentClassR, Class<S> componentClassS, Class<T> componentClassT, Class<U> componentClassU, Class<V> componentClassV, Class<W> componentClassW, Class<X> componentClassX, Class<Y> componentClassY, Class<Z> componentClassZ, Class<AA> componentClassAA, Class<AB> componentClassAB,
            ComponentView28WithIterCallback<VA, VB, VC, VD, VE, VF, VG, VH, VI, VJ, VK, VL, VM, VN, VO, VP, VQ, VR, VS, VT, VU, VV, VW, VX, VY, VZ, VAA, VAB> callback) {

        // Registry lookups and sizes are resolved once, when the observer is built, and captured
        // by the lambda, so each native invocation does no class-to-component lookup. The order of
        // the class arguments fixes the field index: A is field 0 and AB is field 27, so it must
        // match the order of the query terms.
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
        // Each size serves twice: as the element size passed to ecs_field_w_size, and as the
        // per-entity stride for fields owned by the entity.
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

        // The stub is allocated in the world's arena, so it stays valid for as long as that arena
        // and can be called for every matched table, not just once.
        MemorySegment callbackStub = ecs_iter_action_t.allocate(iterSegment -> {
            // Entering iteration comes before any view is acquired, and the matching exit sits in
            // finally. The cache is therefore restored even when the callback throws part way
            // through a table.
            world.viewCache().enterIteration();
            try {
                @SuppressWarnings("unchecked")
                VA componentViewA = (VA) world.viewCache().acquireComponentMutView(componentClassA);
                @SuppressWarnings("unchecked")
                VB componentViewB = (VB) world.viewCache().acquireComponentMutView(componentClassB);
                @SuppressWarnings("unchecked")
                VC componentViewC = (VC) world.viewCache().acquireComponentMutView(componentClassC);
                @SuppressWarnings("unchecked")
                VD componentViewD = (VD) world.viewCache().acquireComponentMutView(componentClassD);
                @SuppressWarnings("unchecked")
                VE componentViewE = (VE) world.viewCache().acquireComponentMutView(componentClassE);
                @SuppressWarnings("unchecked")
                VF componentViewF = (VF) world.viewCache().acquireComponentMutView(componentClassF);
                @SuppressWarnings("unchecked")
                VG componentViewG = (VG) world.viewCache().acquireComponentMutView(componentClassG);
                @SuppressWarnings("unchecked")
                VH componentViewH = (VH) world.viewCache().acquireComponentMutView(componentClassH);
                @SuppressWarnings("unchecked")
                VI componentViewI = (VI) world.viewCache().acquireComponentMutView(componentClassI);
                @SuppressWarnings("unchecked")
                VJ componentViewJ = (VJ) world.viewCache().acquireComponentMutView(componentClassJ);
                @SuppressWarnings("unchecked")
                VK componentViewK = (VK) world.viewCache().acquireComponentMutView(componentClassK);
                @SuppressWarnings("unchecked")
                VL componentViewL = (VL) world.viewCache().acquireComponentMutView(componentClassL);
                @SuppressWarnings("unchecked")
                VM componentViewM = (VM) world.viewCache().acquireComponentMutView(componentClassM);
                @SuppressWarnings("unchecked")
                VN componentViewN = (VN) world.viewCache().acquireComponentMutView(componentClassN);
                @SuppressWarnings("unchecked")
                VO componentViewO = (VO) world.viewCache().acquireComponentMutView(componentClassO);
                @SuppressWarnings("unchecked")
                VP componentViewP = (VP) world.viewCache().acquireComponentMutView(componentClassP);
                @SuppressWarnings("unchecked")
                VQ componentViewQ = (VQ) world.viewCache().acquireComponentMutView(componentClassQ);
                @SuppressWarnings("unchecked")
                VR componentViewR = (VR) world.viewCache().acquireComponentMutView(componentClassR);
                @SuppressWarnings("unchecked")
                VS componentViewS = (VS) world.viewCache().acquireComponentMutView(componentClassS);
                @SuppressWarnings("unchecked")
                VT componentViewT = (VT) world.viewCache().acquireComponentMutView(componentClassT);
                @SuppressWarnings("unchecked")
                VU componentViewU = (VU) world.viewCache().acquireComponentMutView(componentClassU);
                @SuppressWarnings("unchecked")
                VV componentViewV = (VV) world.viewCache().acquireComponentMutView(componentClassV);
                @SuppressWarnings("unchecked")
                VW componentViewW = (VW) world.viewCache().acquireComponentMutView(componentClassW);
                @SuppressWarnings("unchecked")
                VX componentViewX = (VX) world.viewCache().acquireComponentMutView(componentClassX);
                @SuppressWarnings("unchecked")
                VY componentViewY = (VY) world.viewCache().acquireComponentMutView(componentClassY);
                @SuppressWarnings("unchecked")
                VZ componentViewZ = (VZ) world.viewCache().acquireComponentMutView(componentClassZ);
                @SuppressWarnings("unchecked")
                VAA componentViewAA = (VAA) world.viewCache().acquireComponentMutView(componentClassAA);
                @SuppressWarnings("unchecked")
                VAB componentViewAB = (VAB) world.viewCache().acquireComponentMutView(componentClassAB);
                // Wraps the native iterator for the callback. The same Iter is passed for every
                // entity of this table.
                Iter iter = iterFor(iterSegment);
                // The field index is passed as a byte and must line up with the class order above.
                // Index k is the k-th component argument.
                long baseA = flecs_h.ecs_field_w_size(iterSegment, sizeA, (byte) 0).address();
                long baseB = flecs_h.ecs_field_w_size(iterSegment, sizeB, (byte) 1).address();
                long baseC = flecs_h.ecs_field_w_size(iterSegment, sizeC, (byte) 2).address();
                long baseD = flecs_h.ecs_field_w_size(iterSegment, sizeD, (byte) 3).address();
                long baseE = flecs_h.ecs_field_w_size(iterSegment, sizeE, (byte) 4).address();
                long baseF = flecs_h.ecs_field_w_size(iterSegment, sizeF, (byte) 5).address();
                long baseG = flecs_h.ecs_field_w_size(iterSegment, sizeG, (byte) 6).address();
                long baseH = flecs_h.ecs_field_w_size(iterSegment, sizeH, (byte) 7).address();
                long baseI = flecs_h.ecs_field_w_size(iterSegment, sizeI, (byte) 8).address();
                long baseJ = flecs_h.ecs_field_w_size(iterSegment, sizeJ, (byte) 9).address();
                long baseK = flecs_h.ecs_field_w_size(iterSegment, sizeK, (byte) 10).address();
                long baseL = flecs_h.ecs_field_w_size(iterSegment, sizeL, (byte) 11).address();
                long baseM = flecs_h.ecs_field_w_size(iterSegment, sizeM, (byte) 12).address();
                long baseN = flecs_h.ecs_field_w_size(iterSegment, sizeN, (byte) 13).address();
                long baseO = flecs_h.ecs_field_w_size(iterSegment, sizeO, (byte) 14).address();
                long baseP = flecs_h.ecs_field_w_size(iterSegment, sizeP, (byte) 15).address();
                long baseQ = flecs_h.ecs_field_w_size(iterSegment, sizeQ, (byte) 16).address();
                long baseR = flecs_h.ecs_field_w_size(iterSegment, sizeR, (byte) 17).address();
                long baseS = flecs_h.ecs_field_w_size(iterSegment, sizeS, (byte) 18).address();
                long baseT = flecs_h.ecs_field_w_size(iterSegment, sizeT, (byte) 19).address();
                long baseU = flecs_h.ecs_field_w_size(iterSegment, sizeU, (byte) 20).address();
                long baseV = flecs_h.ecs_field_w_size(iterSegment, sizeV, (byte) 21).address();
                long baseW = flecs_h.ecs_field_w_size(iterSegment, sizeW, (byte) 22).address();
                long baseX = flecs_h.ecs_field_w_size(iterSegment, sizeX, (byte) 23).address();
                long baseY = flecs_h.ecs_field_w_size(iterSegment, sizeY, (byte) 24).address();
                long baseZ = flecs_h.ecs_field_w_size(iterSegment, sizeZ, (byte) 25).address();
                long baseAA = flecs_h.ecs_field_w_size(iterSegment, sizeAA, (byte) 26).address();
                long baseAB = flecs_h.ecs_field_w_size(iterSegment, sizeAB, (byte) 27).address();
                // Number of entities in this table. When it is zero the loop body never runs and
                // the callback is not invoked, though views are still acquired and fixed bases are
                // still set.
                int count = ecs_iter_t.count(iterSegment);
                // True when the field's data is stored per entity in this table, which gives an
                // array of count elements. False when the field is matched elsewhere, which gives
                // one value shared by every entity of the table.
                boolean isSelfA = flecs_h.ecs_field_is_self(iterSegment, (byte) 0);
                boolean isSelfB = flecs_h.ecs_field_is_self(iterSegment, (byte) 1);
                boolean isSelfC = flecs_h.ecs_field_is_self(iterSegment, (byte) 2);
                boolean isSelfD = flecs_h.ecs_field_is_self(iterSegment, (byte) 3);
                boolean isSelfE = flecs_h.ecs_field_is_self(iterSegment, (byte) 4);
                boolean isSelfF = flecs_h.ecs_field_is_self(iterSegment, (byte) 5);
                boolean isSelfG = flecs_h.ecs_field_is_self(iterSegment, (byte) 6);
                boolean isSelfH = flecs_h.ecs_field_is_self(iterSegment, (byte) 7);
                boolean isSelfI = flecs_h.ecs_field_is_self(iterSegment, (byte) 8);
                boolean isSelfJ = flecs_h.ecs_field_is_self(iterSegment, (byte) 9);
                boolean isSelfK = flecs_h.ecs_field_is_self(iterSegment, (byte) 10);
                boolean isSelfL = flecs_h.ecs_field_is_self(iterSegment, (byte) 11);
                boolean isSelfM = flecs_h.ecs_field_is_self(iterSegment, (byte) 12);
                boolean isSelfN = flecs_h.ecs_field_is_self(iterSegment, (byte) 13);
                boolean isSelfO = flecs_h.ecs_field_is_self(iterSegment, (byte) 14);
                boolean isSelfP = flecs_h.ecs_field_is_self(iterSegment, (byte) 15);
                boolean isSelfQ = flecs_h.ecs_field_is_self(iterSegment, (byte) 16);
                boolean isSelfR = flecs_h.ecs_field_is_self(iterSegment, (byte) 17);
                boolean isSelfS = flecs_h.ecs_field_is_self(iterSegment, (byte) 18);
                boolean isSelfT = flecs_h.ecs_field_is_self(iterSegment, (byte) 19);
                boolean isSelfU = flecs_h.ecs_field_is_self(iterSegment, (byte) 20);
                boolean isSelfV = flecs_h.ecs_field_is_self(iterSegment, (byte) 21);
                boolean isSelfW = flecs_h.ecs_field_is_self(iterSegment, (byte) 22);
                boolean isSelfX = flecs_h.ecs_field_is_self(iterSegment, (byte) 23);
                boolean isSelfY = flecs_h.ecs_field_is_self(iterSegment, (byte) 24);
                boolean isSelfZ = flecs_h.ecs_field_is_self(iterSegment, (byte) 25);
                boolean isSelfAA = flecs_h.ecs_field_is_self(iterSegment, (byte) 26);
                boolean isSelfAB = flecs_h.ecs_field_is_self(iterSegment, (byte) 27);
                // A stride of zero keeps the cursor of a non-owned field on its single value. For
                // an owned field of size 12, entity 3 reads at base + 36.
                long stepA = isSelfA ? sizeA : 0L;
                long cursorA = baseA;
                // A field that is not owned has one fixed address for the whole table, so its view
                // is pointed there once, before the loop, and the loop never touches it again.
                if (!isSelfA) {
                    componentViewA.setBaseAddress(baseA);
                }
                long stepB = isSelfB ? sizeB : 0L;
                long cursorB = baseB;
                if (!isSelfB) {
                    componentViewB.setBaseAddress(baseB);
                }
                long stepC = isSelfC ? sizeC : 0L;
                long cursorC = baseC;
                if (!isSelfC) {
                    componentViewC.setBaseAddress(baseC);
                }
                long stepD = isSelfD ? sizeD : 0L;
                long cursorD = baseD;
                if (!isSelfD) {
                    componentViewD.setBaseAddress(baseD);
                }
                long stepE = isSelfE ? sizeE : 0L;
                long cursorE = baseE;
                if (!isSelfE) {
                    componentViewE.setBaseAddress(baseE);
                }
                long stepF = isSelfF ? sizeF : 0L;
                long cursorF = baseF;
                if (!isSelfF) {
                    componentViewF.setBaseAddress(baseF);
                }
                long stepG = isSelfG ? sizeG : 0L;
                long cursorG = baseG;
                if (!isSelfG) {
                    componentViewG.setBaseAddress(baseG);
                }
                long stepH = isSelfH ? sizeH : 0L;
                long cursorH = baseH;
                if (!isSelfH) {
                    componentViewH.setBaseAddress(baseH);
                }
                long stepI = isSelfI ? sizeI : 0L;
                long cursorI = baseI;
                if (!isSelfI) {
                    componentViewI.setBaseAddress(baseI);
                }
                long stepJ = isSelfJ ? sizeJ : 0L;
                long cursorJ = baseJ;
                if (!isSelfJ) {
                    componentViewJ.setBaseAddress(baseJ);
                }
                long stepK = isSelfK ? sizeK : 0L;
                long cursorK = baseK;
                if (!isSelfK) {
                    componentViewK.setBaseAddress(baseK);
                }
                long stepL = isSelfL ? sizeL : 0L;
                long cursorL = baseL;
                if (!isSelfL) {
                    componentViewL.setBaseAddress(baseL);
                }
                long stepM = isSelfM ? sizeM : 0L;
                long cursorM = baseM;
                if (!isSelfM) {
                    componentViewM.setBaseAddress(baseM);
                }
                long stepN = isSelfN ? sizeN : 0L;
                long cursorN = baseN;
                if (!isSelfN) {
                    componentViewN.setBaseAddress(baseN);
                }
                long stepO = isSelfO ? sizeO : 0L;
                long cursorO = baseO;
                if (!isSelfO) {
                    componentViewO.setBaseAddress(baseO);
                }
                long stepP = isSelfP ? sizeP : 0L;
                long cursorP = baseP;
                if (!isSelfP) {
                    componentViewP.setBaseAddress(baseP);
                }
                long stepQ = isSelfQ ? sizeQ : 0L;
                long cursorQ = baseQ;
                if (!isSelfQ) {
                    componentViewQ.setBaseAddress(baseQ);
                }
                long stepR = isSelfR ? sizeR : 0L;
                long cursorR = baseR;
                if (!isSelfR) {
                    componentViewR.setBaseAddress(baseR);
                }
                long stepS = isSelfS ? sizeS : 0L;
                long cursorS = baseS;
                if (!isSelfS) {
                    componentViewS.setBaseAddress(baseS);
                }
                long stepT = isSelfT ? sizeT : 0L;
                long cursorT = baseT;
                if (!isSelfT) {
                    componentViewT.setBaseAddress(baseT);
                }
                long stepU = isSelfU ? sizeU : 0L;
                long cursorU = baseU;
                if (!isSelfU) {
                    componentViewU.setBaseAddress(baseU);
                }
                long stepV = isSelfV ? sizeV : 0L;
                long cursorV = baseV;
                if (!isSelfV) {
                    componentViewV.setBaseAddress(baseV);
                }
                long stepW = isSelfW ? sizeW : 0L;
                long cursorW = baseW;
                if (!isSelfW) {
                    componentViewW.setBaseAddress(baseW);
                }
                long stepX = isSelfX ? sizeX : 0L;
                long cursorX = baseX;
                if (!isSelfX) {
                    componentViewX.setBaseAddress(baseX);
                }
                long stepY = isSelfY ? sizeY : 0L;
                long cursorY = baseY;
                if (!isSelfY) {
                    componentViewY.setBaseAddress(baseY);
                }
                long stepZ = isSelfZ ? sizeZ : 0L;
                long cursorZ = baseZ;
                if (!isSelfZ) {
                    componentViewZ.setBaseAddress(baseZ);
                }
                long stepAA = isSelfAA ? sizeAA : 0L;
                long cursorAA = baseAA;
                if (!isSelfAA) {
                    componentViewAA.setBaseAddress(baseAA);
                }
                long stepAB = isSelfAB ? sizeAB : 0L;
                long cursorAB = baseAB;
                if (!isSelfAB) {
                    componentViewAB.setBaseAddress(baseAB);
                }
                // The views are single shared objects reused for every entity. Each one that is
                // owned by the entity is repointed before every callback, so a view kept after the
                // callback returns refers to whatever entity was set last, not to the one it was
                // handed for.
                for (int i = 0; i < count; i++) {
                    // Only owned fields move. Non-owned views keep the address set before the
                    // loop.
                    if (isSelfA) {
                        componentViewA.setBaseAddress(cursorA);
                    }
                    if (isSelfB) {
                        componentViewB.setBaseAddress(cursorB);
                    }
                    if (isSelfC) {
                        componentViewC.setBaseAddress(cursorC);
                    }
                    if (isSelfD) {
                        componentViewD.setBaseAddress(cursorD);
                    }
                    if (isSelfE) {
                        componentViewE.setBaseAddress(cursorE);
                    }
                    if (isSelfF) {
                        componentViewF.setBaseAddress(cursorF);
                    }
                    if (isSelfG) {
                        componentViewG.setBaseAddress(cursorG);
                    }
                    if (isSelfH) {
                        componentViewH.setBaseAddress(cursorH);
                    }
                    if (isSelfI) {
                        componentViewI.setBaseAddress(cursorI);
                    }
                    if (isSelfJ) {
                        componentViewJ.setBaseAddress(cursorJ);
                    }
                    if (isSelfK) {
                        componentViewK.setBaseAddress(cursorK);
                    }
                    if (isSelfL) {
                        componentViewL.setBaseAddress(cursorL);
                    }
                    if (isSelfM) {
                        componentViewM.setBaseAddress(cursorM);
                    }
                    if (isSelfN) {
                        componentViewN.setBaseAddress(cursorN);
                    }
                    if (isSelfO) {
                        componentViewO.setBaseAddress(cursorO);
                    }
                    if (isSelfP) {
                        componentViewP.setBaseAddress(cursorP);
                    }
                    if (isSelfQ) {
                        componentViewQ.setBaseAddress(cursorQ);
                    }
                    if (isSelfR) {
                        componentViewR.setBaseAddress(cursorR);
                    }
                    if (isSelfS) {
                        componentViewS.setBaseAddress(cursorS);
                    }
                    if (isSelfT) {
                        componentViewT.setBaseAddress(cursorT);
                    }
                    if (isSelfU) {
                        componentViewU.setBaseAddress(cursorU);
                    }
                    if (isSelfV) {
                        componentViewV.setBaseAddress(cursorV);
                    }
                    if (isSelfW) {
                        componentViewW.setBaseAddress(cursorW);
                    }
                    if (isSelfX) {
                        componentViewX.setBaseAddress(cursorX);
                    }
                    if (isSelfY) {
                        componentViewY.setBaseAddress(cursorY);
                    }
                    if (isSelfZ) {
                        componentViewZ.setBaseAddress(cursorZ);
                    }
                    if (isSelfAA) {
                        componentViewAA.setBaseAddress(cursorAA);
                    }
                    if (isSelfAB) {
                        componentViewAB.setBaseAddress(cursorAB);
                    }
                    // i is the entity's row within this table (0 to count-1), and it lines up with
                    // the addresses the views were just pointed at.
                    callback.accept(iter, i, componentViewA, componentViewB, componentViewC, componentViewD, componentViewE, componentViewF, componentViewG, componentViewH, componentViewI, componentViewJ, componentViewK, componentViewL, componentViewM, componentViewN, componentViewO, componentViewP, componentViewQ, componentViewR, componentViewS, componentViewT, componentViewU, componentViewV, componentViewW, componentViewX, componentViewY, componentViewZ, componentViewAA, componentViewAB);
                    // Cursors advance only after the callback, so the first entity reads at the
                    // field's base address. Example: with sizeA = 8 and count = 3, view A is
                    // pointed at base, base + 8 and base + 16, while a non-owned field reads the
                    // same address all three times.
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
            } finally {
                // Paired with enterIteration above; it runs once per native invocation whether the
                // loop finishes or not.
                world.viewCache().exitIteration();
            }
        }, this.world.arena());
        // The descriptor must hold the stub before build() creates the observer, because build()
        // reads this descriptor.
        ecs_observer_desc_t.callback(this.desc, callbackStub);
        return this.build();
    }
}
