package io.github.meltevan.flecs;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;

/**
 * Abstract base for query types that iterate over entities of a world.
 */
public abstract class QueryBase {

    /**
     * World whose native handle, component registry and view cache every iteration below goes
     * through.
     */
    protected final World world;
    /**
     * Native query handle handed to ecs_query_iter; it is touched only after checkDestroyed has
     * run.
     */
    protected final MemorySegment querySeg;

    /**
     * Iterates over all matching entities using view-based components.
     * @param <A> the first component's underlying data type.
     * @param <VA> the first component's ComponentView type.
     * @param <B> the second component's underlying data type.
     * @param <VB> the second component's ComponentView type.
     * @param <C> the third component's underlying data type.
     * @param <VC> the third component's ComponentView type.
     * @param <D> the fourth component's underlying data type.
     * @param <VD> the fourth component's ComponentView type.
     * @param <E> the fifth component's underlying data type.
     * @param <VE> the fifth component's ComponentView type.
     * @param <F> the sixth component's underlying data type.
     * @param <VF> the sixth component's ComponentView type.
     * @param <G> the seventh component's underlying data type.
     * @param <VG> the seventh component's ComponentView type.
     * @param <H> the eighth component's underlying data type.
     * @param <VH> the eighth component's ComponentView type.
     * @param <I> the ninth component's underlying data type.
     * @param <VI> the ninth component's ComponentView type.
     * @param <J> the tenth component's underlying data type.
     * @param <VJ> the tenth component's ComponentView type.
     * @param <K> the eleventh component's underlying data type.
     * @param <VK> the eleventh component's ComponentView type.
     * @param <L> the twelfth component's underlying data type.
     * @param <VL> the twelfth component's ComponentView type.
     * @param <M> the thirteenth component's underlying data type.
     * @param <VM> the thirteenth component's ComponentView type.
     * @param <N> the fourteenth component's underlying data type.
     * @param <VN> the fourteenth component's ComponentView type.
     * @param <O> the fifteenth component's underlying data type.
     * @param <VO> the fifteenth component's ComponentView type.
     * @param <P> the sixteenth component's underlying data type.
     * @param <VP> the sixteenth component's ComponentView type.
     * @param <Q> the seventeenth component's underlying data type.
     * @param <VQ> the seventeenth component's ComponentView type.
     * @param <R> the eighteenth component's underlying data type.
     * @param <VR> the eighteenth component's ComponentView type.
     * @param componentClassA the Class of the first component.
     * @param componentClassB the Class of the second component.
     * @param componentClassC the Class of the third component.
     * @param componentClassD the Class of the fourth component.
     * @param componentClassE the Class of the fifth component.
     * @param componentClassF the Class of the sixth component.
     * @param componentClassG the Class of the seventh component.
     * @param componentClassH the Class of the eighth component.
     * @param componentClassI the Class of the ninth component.
     * @param componentClassJ the Class of the tenth component.
     * @param componentClassK the Class of the eleventh component.
     * @param componentClassL the Class of the twelfth component.
     * @param componentClassM the Class of the thirteenth component.
     * @param componentClassN the Class of the fourteenth component.
     * @param componentClassO the Class of the fifteenth component.
     * @param componentClassP the Class of the sixteenth component.
     * @param componentClassQ the Class of the seventeenth component.
     * @param componentClassR the Class of the eighteenth component.
     * @param callback the view-based callback to invoke.
     * @throws IllegalStateException if the query iterator could not be created.
     */
    @SuppressWarnings("unchecked") 
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R,
            VA extends ComponentView, VB extends ComponentView, VC extends ComponentView,
            VD extends ComponentView, VE extends ComponentView, VF extends ComponentView,
            VG extends ComponentView, VH extends ComponentView, VI extends ComponentView,
            VJ extends ComponentView, VK extends ComponentView, VL extends ComponentView,
            VM extends ComponentView, VN extends ComponentView, VO extends ComponentView,
            VP extends ComponentView, VQ extends ComponentView, VR extends ComponentView>
    void eachView(Class<A> componentClassA, Class<B> componentClassB, Class<C> componentClassC, Class<D> componentClassD, Class<E> componentClassE, Class<F> componentClassF, Class<G> componentClassG, Class<H> componentClassH, Class<I> componentClassI, Class<J> componentClassJ, Class<K> componentClassK, Class<L> componentClassL, Class<M> componentClassM, Class<N> componentClassN, Class<O> componentClassO, Class<P> componentClassP, Class<Q> componentClassQ, Class<R> componentClassR,
                    ComponentView18Callback<VA, VB, VC, VD, VE, VF, VG, VH, VI, VJ, VK, VL, VM, VN, VO, VP, VQ, VR> callback) {
        // Runs before any native call, so a destroyed query fails here rather than inside
        // ecs_query_iter.
        checkDestroyed();
        // The iterator is allocated in this confined arena and freed when the try block ends, so
        // iterSeg must not escape this method or be used from another thread.
        try (Arena tmpArena = Arena.ofConfined()) {
            MemorySegment iterSeg = flecs_h.ecs_query_iter(tmpArena, this.world.worldSeg(), this.querySeg);
            // A zero address means no iterator was produced; nothing after this point may run on
            // it.
            if (iterSeg.address() == 0) {
                throw new IllegalStateException("ecs_query_iter returned a null iterator");
            }

            // Components are resolved once per call, not per row, and before enterIteration, so a
            // failing lookup here leaves the view cache state untouched.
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

            // Byte sizes are read once; each one is both the size passed to ecs_field_w_size and
            // the per-row stride of a self-owned field.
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

            // Paired with exitIteration in the finally block, so the view cache leaves iteration
            // mode even when the callback throws.
            this.world.viewCache().enterIteration();
            try {
                // One view per component serves the whole call and is only rebased per row, so the
                // callback must not keep a view past its own invocation: the next row overwrites
                // its base address. Under erasure the cast only checks ComponentView, so a
                // callback declared with the wrong view type fails later, where the view is used.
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

                // Field addresses, count and self flags are re-read on every step because each
                // step can point into different storage.
                while (flecs_h.ecs_iter_next(iterSeg)) {
                    // The byte argument is the term position in the query, so componentClassA
                    // through componentClassR must be passed in the query's own term order; a
                    // mismatch reads one component's memory through another's view and size.
                    long baseA = flecs_h.ecs_field_w_size(iterSeg, sizeA, (byte)0).address();
                    long baseB = flecs_h.ecs_field_w_size(iterSeg, sizeB, (byte)1).address();
                    long baseC = flecs_h.ecs_field_w_size(iterSeg, sizeC, (byte)2).address();
                    long baseD = flecs_h.ecs_field_w_size(iterSeg, sizeD, (byte)3).address();
                    long baseE = flecs_h.ecs_field_w_size(iterSeg, sizeE, (byte)4).address();
                    long baseF = flecs_h.ecs_field_w_size(iterSeg, sizeF, (byte)5).address();
                    long baseG = flecs_h.ecs_field_w_size(iterSeg, sizeG, (byte)6).address();
                    long baseH = flecs_h.ecs_field_w_size(iterSeg, sizeH, (byte)7).address();
                    long baseI = flecs_h.ecs_field_w_size(iterSeg, sizeI, (byte)8).address();
                    long baseJ = flecs_h.ecs_field_w_size(iterSeg, sizeJ, (byte)9).address();
                    long baseK = flecs_h.ecs_field_w_size(iterSeg, sizeK, (byte)10).address();
                    long baseL = flecs_h.ecs_field_w_size(iterSeg, sizeL, (byte)11).address();
                    long baseM = flecs_h.ecs_field_w_size(iterSeg, sizeM, (byte)12).address();
                    long baseN = flecs_h.ecs_field_w_size(iterSeg, sizeN, (byte)13).address();
                    long baseO = flecs_h.ecs_field_w_size(iterSeg, sizeO, (byte)14).address();
                    long baseP = flecs_h.ecs_field_w_size(iterSeg, sizeP, (byte)15).address();
                    long baseQ = flecs_h.ecs_field_w_size(iterSeg, sizeQ, (byte)16).address();
                    long baseR = flecs_h.ecs_field_w_size(iterSeg, sizeR, (byte)17).address();

                    int count = ecs_iter_t.count(iterSeg);
                    // A step with no table and no rows still gets exactly one callback invocation,
                    // so terms that do not come from a table are not silently skipped.
                    if (count == 0 && ecs_iter_t.table(iterSeg).address() == 0) {
                        count = 1;
                    }

                    // A field that is not self-owned holds one value shared by every row of this
                    // step, taken from another entity, so a single address serves all rows.
                    boolean isSelfA = flecs_h.ecs_field_is_self(iterSeg, (byte)0);
                    boolean isSelfB = flecs_h.ecs_field_is_self(iterSeg, (byte)1);
                    boolean isSelfC = flecs_h.ecs_field_is_self(iterSeg, (byte)2);
                    boolean isSelfD = flecs_h.ecs_field_is_self(iterSeg, (byte)3);
                    boolean isSelfE = flecs_h.ecs_field_is_self(iterSeg, (byte)4);
                    boolean isSelfF = flecs_h.ecs_field_is_self(iterSeg, (byte)5);
                    boolean isSelfG = flecs_h.ecs_field_is_self(iterSeg, (byte)6);
                    boolean isSelfH = flecs_h.ecs_field_is_self(iterSeg, (byte)7);
                    boolean isSelfI = flecs_h.ecs_field_is_self(iterSeg, (byte)8);
                    boolean isSelfJ = flecs_h.ecs_field_is_self(iterSeg, (byte)9);
                    boolean isSelfK = flecs_h.ecs_field_is_self(iterSeg, (byte)10);
                    boolean isSelfL = flecs_h.ecs_field_is_self(iterSeg, (byte)11);
                    boolean isSelfM = flecs_h.ecs_field_is_self(iterSeg, (byte)12);
                    boolean isSelfN = flecs_h.ecs_field_is_self(iterSeg, (byte)13);
                    boolean isSelfO = flecs_h.ecs_field_is_self(iterSeg, (byte)14);
                    boolean isSelfP = flecs_h.ecs_field_is_self(iterSeg, (byte)15);
                    boolean isSelfQ = flecs_h.ecs_field_is_self(iterSeg, (byte)16);
                    boolean isSelfR = flecs_h.ecs_field_is_self(iterSeg, (byte)17);

                    // Self-owned fields advance by their size per row; shared ones use a stride of
                    // 0 and stay on one address. Example: sizeA 12, baseA 0x1000, count 3 gives
                    // rows at 0x1000, 0x100C and 0x1018.
                    final long stepA = isSelfA ? sizeA : 0L;
                    long cursorA = baseA;
                    // Shared fields are rebased once per step here, not inside the row loop.
                    if (!isSelfA) {
                        componentViewA.setBaseAddress(baseA);
                    }
                    final long stepB = isSelfB ? sizeB : 0L;
                    long cursorB = baseB;
                    if (!isSelfB) {
                        componentViewB.setBaseAddress(baseB);
                    }
                    final long stepC = isSelfC ? sizeC : 0L;
                    long cursorC = baseC;
                    if (!isSelfC) {
                        componentViewC.setBaseAddress(baseC);
                    }
                    final long stepD = isSelfD ? sizeD : 0L;
                    long cursorD = baseD;
                    if (!isSelfD) {
                        componentViewD.setBaseAddress(baseD);
                    }
                    final long stepE = isSelfE ? sizeE : 0L;
                    long cursorE = baseE;
                    if (!isSelfE) {
                        componentViewE.setBaseAddress(baseE);
                    }
                    final long stepF = isSelfF ? sizeF : 0L;
                    long cursorF = baseF;
                    if (!isSelfF) {
                        componentViewF.setBaseAddress(baseF);
                    }
                    final long stepG = isSelfG ? sizeG : 0L;
                    long cursorG = baseG;
                    if (!isSelfG) {
                        componentViewG.setBaseAddress(baseG);
                    }
                    final long stepH = isSelfH ? sizeH : 0L;
                    long cursorH = baseH;
                    if (!isSelfH) {
                        componentViewH.setBaseAddress(baseH);
                    }
                    final long stepI = isSelfI ? sizeI : 0L;
                    long cursorI = baseI;
                    if (!isSelfI) {
                        componentViewI.setBaseAddress(baseI);
                    }
                    final long stepJ = isSelfJ ? sizeJ : 0L;
                    long cursorJ = baseJ;
                    if (!isSelfJ) {
                        componentViewJ.setBaseAddress(baseJ);
                    }
                    final long stepK = isSelfK ? sizeK : 0L;
                    long cursorK = baseK;
                    if (!isSelfK) {
                        componentViewK.setBaseAddress(baseK);
                    }
                    final long stepL = isSelfL ? sizeL : 0L;
                    long cursorL = baseL;
                    if (!isSelfL) {
                        componentViewL.setBaseAddress(baseL);
                    }
                    final long stepM = isSelfM ? sizeM : 0L;
                    long cursorM = baseM;
                    if (!isSelfM) {
                        componentViewM.setBaseAddress(baseM);
                    }
                    final long stepN = isSelfN ? sizeN : 0L;
                    long cursorN = baseN;
                    if (!isSelfN) {
                        componentViewN.setBaseAddress(baseN);
                    }
                    final long stepO = isSelfO ? sizeO : 0L;
                    long cursorO = baseO;
                    if (!isSelfO) {
                        componentViewO.setBaseAddress(baseO);
                    }
                    final long stepP = isSelfP ? sizeP : 0L;
                    long cursorP = baseP;
                    if (!isSelfP) {
                        componentViewP.setBaseAddress(baseP);
                    }
                    final long stepQ = isSelfQ ? sizeQ : 0L;
                    long cursorQ = baseQ;
                    if (!isSelfQ) {
                        componentViewQ.setBaseAddress(baseQ);
                    }
                    final long stepR = isSelfR ? sizeR : 0L;
                    long cursorR = baseR;
                    if (!isSelfR) {
                        componentViewR.setBaseAddress(baseR);
                    }

                    // The callback runs count times per step, once per row.
                    for (int i = 0; i < count; i++) {
                        // Only self-owned fields are rebased per row, and this happens before the
                        // callback so every view points at row i when it runs.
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

                        // All eighteen views point at the same row during this call; writes go
                        // straight to native memory through the mutable views.
                        callback.accept(componentViewA, componentViewB, componentViewC, componentViewD, componentViewE, componentViewF, componentViewG, componentViewH, componentViewI, componentViewJ, componentViewK, componentViewL, componentViewM, componentViewN, componentViewO, componentViewP, componentViewQ, componentViewR);

                        // Cursors advance after the callback; shared fields add 0 and keep their
                        // single address.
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
                    }
                }
            } finally {
                // Also runs when the callback, a lookup or a native call throws, keeping the view
                // cache's iteration state balanced.
                this.world.viewCache().exitIteration();
            }
        }
    }

}
