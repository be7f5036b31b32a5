package io.github.meltevan.flecs;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;

/**
 * The base class for all queries in the Flecs ECS.
 */
public abstract class QueryBase {

    /**
     * The world supplies the native world segment, the component registry and the view cache used
     * during iteration.
     */
    protected final World world;
    /**
     * This is the native query handle passed to ecs_query_iter. checkDestroyed guards each use of
     * it.
     */
    protected final MemorySegment querySeg;

    /**
     * Iterate over every matched entity with 24 component views.
     *
     * @param componentClassA the class of the first component
     * @param componentClassB the class of the second component
     * @param componentClassC the class of the third component
     * @param componentClassD the class of the fourth component
     * @param componentClassE the class of the fifth component
     * @param componentClassF the class of the sixth component
     * @param componentClassG the class of the seventh component
     * @param componentClassH the class of the eighth component
     * @param componentClassI the class of the ninth component
     * @param componentClassJ the class of the tenth component
     * @param componentClassK the class of the eleventh component
     * @param componentClassL the class of the twelfth component
     * @param componentClassM the class of the thirteenth component
     * @param componentClassN the class of the fourteenth component
     * @param componentClassO the class of the fifteenth component
     * @param componentClassP the class of the sixteenth component
     * @param componentClassQ the class of the seventeenth component
     * @param componentClassR the class of the eighteenth component
     * @param componentClassS the class of the nineteenth component
     * @param componentClassT the class of the twentieth component
     * @param componentClassU the class of the twenty-first component
     * @param componentClassV the class of the twenty-second component
     * @param componentClassW the class of the twenty-third component
     * @param componentClassX the class of the twenty-fourth component
     * @param <A>  the type of the first component
     * @param <B>  the type of the second component
     * @param <C>  the type of the third component
     * @param <D>  the type of the fourth component
     * @param <E>  the type of the fifth component
     * @param <F>  the type of the sixth component
     * @param <G>  the type of the seventh component
     * @param <H>  the type of the eighth component
     * @param <I>  the type of the ninth component
     * @param <J>  the type of the tenth component
     * @param <K>  the type of the eleventh component
     * @param <L>  the type of the twelfth component
     * @param <M>  the type of the thirteenth component
     * @param <N>  the type of the fourteenth component
     * @param <O>  the type of the fifteenth component
     * @param <P>  the type of the sixteenth component
     * @param <Q>  the type of the seventeenth component
     * @param <R>  the type of the eighteenth component
     * @param <S>  the type of the nineteenth component
     * @param <T>  the type of the twentieth component
     * @param <U>  the type of the twenty-first component
     * @param <V>  the type of the twenty-second component
     * @param <W>  the type of the twenty-third component
     * @param <X>  the type of the twenty-fourth component
     * @param <VA> the type of the first component view
     * @param <VB> the type of the second component view
     * @param <VC> the type of the third component view
     * @param <VD> the type of the fourth component view
     * @param <VE> the type of the fifth component view
     * @param <VF> the type of the sixth component view
     * @param <VG> the type of the seventh component view
     * @param <VH> the type of the eighth component view
     * @param <VI> the type of the ninth component view
     * @param <VJ> the type of the tenth component view
     * @param <VK> the type of the eleventh component view
     * @param <VL> the type of the twelfth component view
     * @param <VM> the type of the thirteenth component view
     * @param <VN> the type of the fourteenth component view
     * @param <VO> the type of the fifteenth component view
     * @param <VP> the type of the sixteenth component view
     * @param <VQ> the type of the seventeenth component view
     * @param <VR> the type of the eighteenth component view
     * @param <VS> the type of the nineteenth component view
     * @param <VT> the type of the twentieth component view
     * @param <VU> the type of the twenty-first component view
     * @param <VV> the type of the twenty-second component view
     * @param <VW> the type of the twenty-third component view
     * @param <VX> the type of the twenty-fourth component view
     * @param callback the callback to be executed for each match, accepting the entity id and 24 component views
     * @throws IllegalStateException if the query iterator could not be created
     */
    @SuppressWarnings("unchecked")
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X,
            VA extends io.github.meltevan.flecs.ComponentView,
            VB extends io.github.meltevan.flecs.ComponentView,
            VC extends io.github.meltevan.flecs.ComponentView,
            VD extends io.github.meltevan.flecs.ComponentView,
            VE extends io.github.meltevan.flecs.ComponentView,
            VF extends io.github.meltevan.flecs.ComponentView,
            VG extends io.github.meltevan.flecs.ComponentView,
            VH extends io.github.meltevan.flecs.ComponentView,
            VI extends io.github.meltevan.flecs.ComponentView,
            VJ extends io.github.meltevan.flecs.ComponentView,
            VK extends io.github.meltevan.flecs.ComponentView,
            VL extends io.github.meltevan.flecs.ComponentView,
            VM extends io.github.meltevan.flecs.ComponentView,
            VN extends io.github.meltevan.flecs.ComponentView,
            VO extends io.github.meltevan.flecs.ComponentView,
            VP extends io.github.meltevan.flecs.ComponentView,
            VQ extends io.github.meltevan.flecs.ComponentView,
            VR extends io.github.meltevan.flecs.ComponentView,
            VS extends io.github.meltevan.flecs.ComponentView,
            VT extends io.github.meltevan.flecs.ComponentView,
            VU extends io.github.meltevan.flecs.ComponentView,
            VV extends io.github.meltevan.flecs.ComponentView,
            VW extends io.github.meltevan.flecs.ComponentView,
            VX extends io.github.meltevan.flecs.ComponentView>
    void eachView(
            Class<A> componentClassA,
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
            Class<S> componentClassS,
            Class<T> componentClassT,
            Class<U> componentClassU,
            Class<V> componentClassV,
            Class<W> componentClassW,
            Class<X> componentClassX,
            io.github.meltevan.flecs.ComponentView24WithEntityCallback<VA, VB, VC, VD, VE, VF, VG, VH, VI, VJ, VK, VL, VM, VN, VO, VP, VQ, VR, VS, VT, VU, VV, VW, VX> callback) {

        // This check runs first so that the segment of a destroyed query is not passed to
        // ecs_query_iter.
        checkDestroyed();

        // The iterator struct lives in a confined arena that is closed when this block ends. It is
        // therefore valid only during this call and only on the calling thread, and iterSeg must
        // not be kept past the end of the method.
        try (Arena tmpArena = Arena.ofConfined()) {
            MemorySegment iterSeg = flecs_h.ecs_query_iter(tmpArena, this.world.worldSeg(), this.querySeg);
            // A zero address is treated as failure before any component or view is looked up. The
            // method then throws IllegalStateException without entering the view cache's iteration
            // state.
            if (iterSeg.address() == 0) throw new IllegalStateException("ecs_query_iter returned a null iterator");

            // Component metadata is resolved once per call, before iteration starts, and not once
            // per batch or per entity.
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

            // Sizes are cached as plain longs because each one feeds both ecs_field_w_size and the
            // per-entity step for every batch.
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

            // Every enterIteration must be matched by exitIteration. The try starts right after
            // this call so that the finally block runs whenever entry succeeded, even if acquiring
            // a view or the callback throws.
            this.world.viewCache().enterIteration();
            try {
                // Views are acquired once per call and reused for every entity and batch, so the
                // loop allocates no view objects. The casts to VA through VX are unchecked. If the
                // view cache returns a view class other than the one the callback expects, the
                // failure does not show up at this line but only where the callback uses the view.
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

                // Each pass yields one batch of matching entities. When ecs_iter_next returns
                // false there are no more batches and the loop ends.
                while (flecs_h.ecs_iter_next(iterSeg)) {
                    // This holds count entity ids for the current batch as 64-bit values, which
                    // are read by index in the inner loop.
                    MemorySegment entities = ecs_iter_t.entities(iterSeg);
                    // Field indexes 0 to 23 follow the order of the query's terms. The size passed
                    // for each is that of componentClassA through componentClassX in argument
                    // order, so the classes must be given in the same order as the terms they
                    // stand for. The pointer is reread for every batch because each batch can come
                    // from a different table, and only its raw address is kept.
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
                    // count can be zero. In that case the inner loop does not run, but shared
                    // views have still been pointed at their base.
                    int count = ecs_iter_t.count(iterSeg);

                    // This reports whether the field's data belongs to the matched entities
                    // themselves or comes from another source. It decides the step below and can
                    // differ from one batch to the next, so it is read again for every batch.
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

                    // Fields that the matched entities own themselves are laid out as one
                    // contiguous array per batch, so the cursor advances by the component size for
                    // each entity. A field that is not self-owned points at a single value shared
                    // by the whole batch, so its step is 0 and every entity sees the same address.
                    // With sizeA = 12 and baseA = 1000, a self-owned field gives the callback
                    // addresses 1000, 1012 and 1024 for the first three entities, while a shared
                    // one gives 1000 each time.
                    long stepA = isSelfA ? sizeA : 0;
                    long cursorA = baseA;
                    // A shared field's view is pointed once per batch here and is not touched
                    // again in the inner loop, because its address does not move between entities.
                    if (!isSelfA) {
                        componentViewA.setBaseAddress(baseA);
                    }
                    long stepB = isSelfB ? sizeB : 0;
                    long cursorB = baseB;
                    if (!isSelfB) {
                        componentViewB.setBaseAddress(baseB);
                    }
                    long stepC = isSelfC ? sizeC : 0;
                    long cursorC = baseC;
                    if (!isSelfC) {
                        componentViewC.setBaseAddress(baseC);
                    }
                    long stepD = isSelfD ? sizeD : 0;
                    long cursorD = baseD;
                    if (!isSelfD) {
                        componentViewD.setBaseAddress(baseD);
                    }
                    long stepE = isSelfE ? sizeE : 0;
                    long cursorE = baseE;
                    if (!isSelfE) {
                        componentViewE.setBaseAddress(baseE);
                    }
                    long stepF = isSelfF ? sizeF : 0;
                    long cursorF = baseF;
                    if (!isSelfF) {
                        componentViewF.setBaseAddress(baseF);
                    }
                    long stepG = isSelfG ? sizeG : 0;
                    long cursorG = baseG;
                    if (!isSelfG) {
                        componentViewG.setBaseAddress(baseG);
                    }
                    long stepH = isSelfH ? sizeH : 0;
                    long cursorH = baseH;
                    if (!isSelfH) {
                        componentViewH.setBaseAddress(baseH);
                    }
                    long stepI = isSelfI ? sizeI : 0;
                    long cursorI = baseI;
                    if (!isSelfI) {
                        componentViewI.setBaseAddress(baseI);
                    }
                    long stepJ = isSelfJ ? sizeJ : 0;
                    long cursorJ = baseJ;
                    if (!isSelfJ) {
                        componentViewJ.setBaseAddress(baseJ);
                    }
                    long stepK = isSelfK ? sizeK : 0;
                    long cursorK = baseK;
                    if (!isSelfK) {
                        componentViewK.setBaseAddress(baseK);
                    }
                    long stepL = isSelfL ? sizeL : 0;
                    long cursorL = baseL;
                    if (!isSelfL) {
                        componentViewL.setBaseAddress(baseL);
                    }
                    long stepM = isSelfM ? sizeM : 0;
                    long cursorM = baseM;
                    if (!isSelfM) {
                        componentViewM.setBaseAddress(baseM);
                    }
                    long stepN = isSelfN ? sizeN : 0;
                    long cursorN = baseN;
                    if (!isSelfN) {
                        componentViewN.setBaseAddress(baseN);
                    }
                    long stepO = isSelfO ? sizeO : 0;
                    long cursorO = baseO;
                    if (!isSelfO) {
                        componentViewO.setBaseAddress(baseO);
                    }
                    long stepP = isSelfP ? sizeP : 0;
                    long cursorP = baseP;
                    if (!isSelfP) {
                        componentViewP.setBaseAddress(baseP);
                    }
                    long stepQ = isSelfQ ? sizeQ : 0;
                    long cursorQ = baseQ;
                    if (!isSelfQ) {
                        componentViewQ.setBaseAddress(baseQ);
                    }
                    long stepR = isSelfR ? sizeR : 0;
                    long cursorR = baseR;
                    if (!isSelfR) {
                        componentViewR.setBaseAddress(baseR);
                    }
                    long stepS = isSelfS ? sizeS : 0;
                    long cursorS = baseS;
                    if (!isSelfS) {
                        componentViewS.setBaseAddress(baseS);
                    }
                    long stepT = isSelfT ? sizeT : 0;
                    long cursorT = baseT;
                    if (!isSelfT) {
                        componentViewT.setBaseAddress(baseT);
                    }
                    long stepU = isSelfU ? sizeU : 0;
                    long cursorU = baseU;
                    if (!isSelfU) {
                        componentViewU.setBaseAddress(baseU);
                    }
                    long stepV = isSelfV ? sizeV : 0;
                    long cursorV = baseV;
                    if (!isSelfV) {
                        componentViewV.setBaseAddress(baseV);
                    }
                    long stepW = isSelfW ? sizeW : 0;
                    long cursorW = baseW;
                    if (!isSelfW) {
                        componentViewW.setBaseAddress(baseW);
                    }
                    long stepX = isSelfX ? sizeX : 0;
                    long cursorX = baseX;
                    if (!isSelfX) {
                        componentViewX.setBaseAddress(baseX);
                    }

                    // i indexes the entity id array and, through the cursors, every self-owned
                    // component array in step.
                    for (int i = 0; i < count; i++) {
                        long entityId = entities.getAtIndex(ValueLayout.JAVA_LONG, i);

                        // Only self-owned fields are re-pointed for each entity. The same view
                        // objects are handed to the callback for every entity and every batch, so
                        // a view kept after the callback returns will read whichever entity the
                        // loop moved it to next, or memory from a batch that is no longer current.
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

                        // The callback receives the views in the same A to X order as the classes
                        // passed in, each pointed at the current entity's data or at the shared
                        // value.
                        callback.accept(entityId, componentViewA, componentViewB, componentViewC, componentViewD,
                                componentViewE, componentViewF, componentViewG, componentViewH,
                                componentViewI, componentViewJ, componentViewK, componentViewL,
                                componentViewM, componentViewN, componentViewO, componentViewP,
                                componentViewQ, componentViewR, componentViewS, componentViewT,
                                componentViewU, componentViewV, componentViewW, componentViewX);

                        // Cursors move only after the callback returns, so each call sees the
                        // current entity's address. A shared field has a step of 0, so its cursor
                        // stays at the base.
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
                    }
                }
            } finally {
                // This runs on every exit path, including an exception from the callback, so the
                // view cache is not left in iteration state when this method returns or throws.
                this.world.viewCache().exitIteration();
            }
        }
    }
}
