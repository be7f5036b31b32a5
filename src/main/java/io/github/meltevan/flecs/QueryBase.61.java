package io.github.meltevan.flecs;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;

/**
 * Base for query types. It holds the owning world and the native query handle that every iteration
 * passes to flecs.
 */
public abstract class QueryBase {
    protected final World world;
    protected final MemorySegment querySeg;

    /**
     * Executes a callback over the matched entities of this query with nineteen reusable component views.
     *
     * <p><strong>Important:</strong> the component views are reused across callback invocations to avoid
     * allocations. Components must not be retained beyond the callback invocation.
     *
     * @param componentClassA the first component class
     * @param componentClassB the second component class
     * @param componentClassC the third component class
     * @param componentClassD the fourth component class
     * @param componentClassE the fifth component class
     * @param componentClassF the sixth component class
     * @param componentClassG the seventh component class
     * @param componentClassH the eighth component class
     * @param componentClassI the ninth component class
     * @param componentClassJ the tenth component class
     * @param componentClassK the eleventh component class
     * @param componentClassL the twelfth component class
     * @param componentClassM the thirteenth component class
     * @param componentClassN the fourteenth component class
     * @param componentClassO the fifteenth component class
     * @param componentClassP the sixteenth component class
     * @param componentClassQ the seventeenth component class
     * @param componentClassR the eighteenth component class
     * @param componentClassS the nineteenth component class
     * @param callback the callback to execute for each matched entity
     * @param <A> the first component type
     * @param <B> the second component type
     * @param <C> the third component type
     * @param <D> the fourth component type
     * @param <E> the fifth component type
     * @param <F> the sixth component type
     * @param <G> the seventh component type
     * @param <H> the eighth component type
     * @param <I> the ninth component type
     * @param <J> the tenth component type
     * @param <K> the eleventh component type
     * @param <L> the twelfth component type
     * @param <M> the thirteenth component type
     * @param <N> the fourteenth component type
     * @param <O> the fifteenth component type
     * @param <P> the sixteenth component type
     * @param <Q> the seventeenth component type
     * @param <R> the eighteenth component type
     * @param <S> the nineteenth component type
     * @param <VA> the first component view type
     * @param <VB> the second component view type
     * @param <VC> the third component view type
     * @param <VD> the fourth component view type
     * @param <VE> the fifth component view type
     * @param <VF> the sixth component view type
     * @param <VG> the seventh component view type
     * @param <VH> the eighth component view type
     * @param <VI> the ninth component view type
     * @param <VJ> the tenth component view type
     * @param <VK> the eleventh component view type
     * @param <VL> the twelfth component view type
     * @param <VM> the thirteenth component view type
     * @param <VN> the fourteenth component view type
     * @param <VO> the fifteenth component view type
     * @param <VP> the sixteenth component view type
     * @param <VQ> the seventeenth component view type
     * @param <VR> the eighteenth component view type
     * @param <VS> the nineteenth component view type
     */
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S,
            VA extends ComponentView, VB extends ComponentView, VC extends ComponentView,
            VD extends ComponentView, VE extends ComponentView, VF extends ComponentView,
            VG extends ComponentView, VH extends ComponentView, VI extends ComponentView,
            VJ extends ComponentView, VK extends ComponentView, VL extends ComponentView,
            VM extends ComponentView, VN extends ComponentView, VO extends ComponentView,
            VP extends ComponentView, VQ extends ComponentView, VR extends ComponentView,
            VS extends ComponentView>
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
            ComponentView19WithEntityCallback<VA, VB, VC, VD, VE, VF, VG, VH, VI, VJ, VK, VL, VM, VN, VO, VP, VQ, VR, VS> callback) {
        // Fails before any native call if this query has already been destroyed, so querySeg is
        // never used after it has been released.
        this.checkDestroyed();
        // The iterator struct lives in this confined arena. It is freed when the try block ends
        // and may only be used from the calling thread, so the whole iteration has to finish
        // inside this block.
        try (Arena tmpArena = Arena.ofConfined()) {
            MemorySegment iterSeg = flecs_h.ecs_query_iter(tmpArena, this.world.worldSeg(), this.querySeg);
            // A zero address means no usable iterator was produced. The call fails here rather
            // than passing a null pointer to ecs_iter_next.
            if (iterSeg.address() == 0) {
                throw new IllegalStateException("ecs_query_iter returned a null iterator");
            }

            // Each component is looked up once per call instead of once per batch or entity. Every
            // class must already be registered with the world's component registry.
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

            // Each size is used in two ways: as the element size passed to ecs_field_w_size and as
            // the stride between rows of a per-row field.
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

            // The view cache must know that an iteration is running while views are handed out.
            // The finally block pairs this call with exitIteration even when the callback or a
            // native call throws.
            this.world.viewCache().enterIteration();
            try {
                // Views are acquired once per call and reused for every entity in every batch, so
                // iteration allocates no objects. Each view is a mutable view, so writes through
                // it change the component data in place.
                @SuppressWarnings("unchecked") VA componentViewA = (VA) this.world.viewCache().acquireComponentMutView(componentClassA);
                @SuppressWarnings("unchecked") VB componentViewB = (VB) this.world.viewCache().acquireComponentMutView(componentClassB);
                @SuppressWarnings("unchecked") VC componentViewC = (VC) this.world.viewCache().acquireComponentMutView(componentClassC);
                @SuppressWarnings("unchecked") VD componentViewD = (VD) this.world.viewCache().acquireComponentMutView(componentClassD);
                @SuppressWarnings("unchecked") VE componentViewE = (VE) this.world.viewCache().acquireComponentMutView(componentClassE);
                @SuppressWarnings("unchecked") VF componentViewF = (VF) this.world.viewCache().acquireComponentMutView(componentClassF);
                @SuppressWarnings("unchecked") VG componentViewG = (VG) this.world.viewCache().acquireComponentMutView(componentClassG);
                @SuppressWarnings("unchecked") VH componentViewH = (VH) this.world.viewCache().acquireComponentMutView(componentClassH);
                @SuppressWarnings("unchecked") VI componentViewI = (VI) this.world.viewCache().acquireComponentMutView(componentClassI);
                @SuppressWarnings("unchecked") VJ componentViewJ = (VJ) this.world.viewCache().acquireComponentMutView(componentClassJ);
                @SuppressWarnings("unchecked") VK componentViewK = (VK) this.world.viewCache().acquireComponentMutView(componentClassK);
                @SuppressWarnings("unchecked") VL componentViewL = (VL) this.world.viewCache().acquireComponentMutView(componentClassL);
                @SuppressWarnings("unchecked") VM componentViewM = (VM) this.world.viewCache().acquireComponentMutView(componentClassM);
                @SuppressWarnings("unchecked") VN componentViewN = (VN) this.world.viewCache().acquireComponentMutView(componentClassN);
                @SuppressWarnings("unchecked") VO componentViewO = (VO) this.world.viewCache().acquireComponentMutView(componentClassO);
                @SuppressWarnings("unchecked") VP componentViewP = (VP) this.world.viewCache().acquireComponentMutView(componentClassP);
                @SuppressWarnings("unchecked") VQ componentViewQ = (VQ) this.world.viewCache().acquireComponentMutView(componentClassQ);
                @SuppressWarnings("unchecked") VR componentViewR = (VR) this.world.viewCache().acquireComponentMutView(componentClassR);
                @SuppressWarnings("unchecked") VS componentViewS = (VS) this.world.viewCache().acquireComponentMutView(componentClassS);

                // Each successful step yields one batch of matching entities, usually a single
                // table. When it returns false, there are no more batches and the loop ends.
                while (flecs_h.ecs_iter_next(iterSeg)) {
                    // The entity ids are 64-bit values, one per row, in the same order as the rows
                    // of every per-row field.
                    MemorySegment entities = ecs_iter_t.entities(iterSeg);

                    // Field index n must be the term at position n in this query, because the n-th
                    // class argument is read with that index and that component's size. Passing
                    // the classes in a different order than the query terms would read one
                    // component's memory through another's view. Each base address belongs to the
                    // current batch only and is fetched again after every call to ecs_iter_next.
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

                    // Number of rows in this batch. When it is zero, the per-entity loop does not
                    // run and the callback is not called.
                    int count = ecs_iter_t.count(iterSeg);

                    // These flags must be read for each batch, not once per call. One table can
                    // supply a field from its own rows while another supplies the same field from
                    // a single shared source.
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

                    // A field matched on the entity itself is an array with one element per row,
                    // so its cursor moves by the component size. Any other field points at a
                    // single value shared by the whole batch, so its step is 0. With sizeA = 12
                    // and a self field, row 0 reads baseA, row 1 reads baseA + 12 and row 2 reads
                    // baseA + 24. With a shared field, every row reads baseA.
                    long stepA = isSelfA ? sizeA : 0L;
                    long cursorA = baseA;
                    // The address of a shared field does not change within a batch, so its view is
                    // pointed once here rather than once per row.
                    if (!isSelfA) {
                        componentViewA.setBaseAddress(baseA);
                    }

                    // Same scheme as field A. It applies in turn to each of the remaining eighteen
                    // fields.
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

                    for (int i = 0; i < count; i++) {
                        // Read as JAVA_LONG at index i, so the id and the component rows stay
                        // aligned by the same row number.
                        long entityId = entities.getAtIndex(ValueLayout.JAVA_LONG, i);
                        // Only views of per-row fields are moved for each entity. Views of shared
                        // fields keep the address set before the loop.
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

                        // Every view now points at row i of its column, or at the shared value.
                        // The views are the same objects on every call, so anything the callback
                        // keeps will point at other rows later, or at memory that is no longer
                        // valid.
                        callback.accept(entityId, componentViewA, componentViewB, componentViewC, componentViewD, componentViewE, componentViewF, componentViewG, componentViewH, componentViewI, componentViewJ, componentViewK, componentViewL, componentViewM, componentViewN, componentViewO, componentViewP, componentViewQ, componentViewR, componentViewS);

                        // Cursors advance only after the callback has run, so the callback always
                        // sees the row that matches entityId. A step of 0 keeps shared fields
                        // fixed.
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
                    }
                }
            } finally {
                // Runs on every exit path, including exceptions from the callback, so the cache
                // never stays in iteration mode.
                this.world.viewCache().exitIteration();
            }
        }
    }
}
