package io.github.meltevan.flecs;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;

/**
 * Base for query wrappers. It holds the owning world and the native query segment, and every
 * iteration passes both to flecs.
 */
public abstract class QueryBase {
    protected final World world;
    protected final MemorySegment querySeg;

    // 29-component zero-copy view iteration: fetches the field data of each query iterator
    // and calls the callback for every row with views pointing at that row's components
    @SuppressWarnings("unchecked")
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X, Y, Z, AA, AB, AC, VA extends ComponentView, VB extends ComponentView, VC extends ComponentView, VD extends ComponentView, VE extends ComponentView, VF extends ComponentView, VG extends ComponentView, VH extends ComponentView, VI extends ComponentView, VJ extends ComponentView, VK extends ComponentView, VL extends ComponentView, VM extends ComponentView, VN extends ComponentView, VO extends ComponentView, VP extends ComponentView, VQ extends ComponentView, VR extends ComponentView, VS extends ComponentView, VT extends ComponentView, VU extends ComponentView, VV extends ComponentView, VW extends ComponentView, VX extends ComponentView, VY extends ComponentView, VZ extends ComponentView, VAA extends ComponentView, VAB extends ComponentView, VAC extends ComponentView>
    void eachView(Class<A> componentClassA,
            Class<B> componentClassB, Class<C> componentClassC, Class<D> componentClassD, Class<E> componentClassE,
            Class<F> componentClassF, Class<G> componentClassG, Class<H> componentClassH, Class<I> componentClassI,
            Class<J> componentClassJ, Class<K> componentClassK, Class<L> componentClassL, Class<M> componentClassM,
            Class<N> componentClassN, Class<O> componentClassO, Class<P> componentClassP, Class<Q> componentClassQ,
            Class<R> componentClassR, Class<S> componentClassS, Class<T> componentClassT, Class<U> componentClassU,
            Class<V> componentClassV, Class<W> componentClassW, Class<X> componentClassX, Class<Y> componentClassY,
            Class<Z> componentClassZ, Class<AA> componentClassAA, Class<AB> componentClassAB,
            Class<AC> componentClassAC,
            ComponentView29WithIterCallback<VA, VB, VC, VD, VE, VF, VG, VH, VI, VJ, VK, VL, VM, VN, VO, VP, VQ, VR, VS, VT, VU, VV, VW, VX, VY, VZ, VAA, VAB, VAC> callback) {
        // Fails before any native call if the query has already been destroyed.
        this.checkDestroyed();

        // The iterator returned by ecs_query_iter is allocated in this confined arena. It is freed
        // when the try block ends and may only be used from the thread that called eachView, so
        // the Iter handed to the callback must not be used after this method returns.
        try (Arena tmpArena = Arena.ofConfined()) {
            MemorySegment iterSeg = flecs_h.ecs_query_iter(tmpArena, this.world.worldSeg(), this.querySeg);
            // Throws before any iteration state is entered or any view is acquired.
            if (iterSeg.address() == 0L) {
                throw new IllegalStateException("ecs_query_iter returned a null iterator");
            }
            // Components are looked up once per call rather than once per batch or per row.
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

            // Sizes are read once. Each is passed to ecs_field_w_size and reused as that field's
            // row stride.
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

            // Entered before any view is acquired and left in the finally block. The pairing
            // therefore holds even when an acquisition, a native call or the callback throws.
            this.world.viewCache().enterIteration();
            try {
                // Each view is acquired once, then re-pointed for every row and every batch. A
                // view the callback keeps after returning therefore no longer refers to the row it
                // was given. The casts are unchecked because of erasure, so a view type that does
                // not match what the cache returns fails where the callback uses it, not here.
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
                // A single Iter wraps iterSeg for the whole call and is handed to every callback
                // invocation.
                Iter iter = new Iter(iterSeg, this.world);

                // Each call moves the iterator to its next batch of matching rows, reusing the
                // same iterSeg. It returns false once the query is exhausted, which ends the loop.
                while (flecs_h.ecs_iter_next(iterSeg)) {
                    // Rebinds the reused Iter for the new batch, so the callback sees this batch's
                    // state.
                    iter.setIterSeg(iterSeg);

                    // The field index is the argument position. componentClassA must therefore be
                    // the query's first term, componentClassB the second, and so on up to index
                    // 28. Passing the classes in an order other than the query's terms pairs each
                    // view with another term's data. The size passed here is also used later as
                    // the row stride.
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

                    // count is the number of rows in this batch. When it is 0 the row loop is
                    // skipped and the callback is not called for this batch.
                    int count = ecs_iter_t.count(iterSeg);
                    // Each flag tells whether that field's data lies in the matched rows' own
                    // storage or is matched on another source. This decides the stride below.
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

                    // A self field is an array with one element per row, so its cursor advances by
                    // the component size. A field that is not self holds one shared value, so its
                    // step is 0 and every row sees the same address. For example, with sizeA of
                    // 12, row 3 of a self field is read at baseA + 36.
                    long stepA = isSelfA ? sizeA : 0L;
                    long cursorA = baseA;
                    // A shared field's view is pointed at its single value once per batch here. It
                    // is not moved again inside the row loop.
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

                    long stepAC = isSelfAC ? sizeAC : 0L;
                    long cursorAC = baseAC;
                    if (!isSelfAC) {
                        componentViewAC.setBaseAddress(baseAC);
                    }

                    // Only self views move per row. Shared views keep the address they were given
                    // before this loop.
                    for (int i = 0; i < count; i++) {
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
                        if (isSelfAC) {
                            componentViewAC.setBaseAddress(cursorAC);
                        }
                        // i is the row index within the current batch and restarts at 0 for every
                        // batch. It is not a position across the whole query.
                        callback.accept(iter, i, componentViewA, componentViewB, componentViewC, componentViewD, componentViewE, componentViewF, componentViewG, componentViewH, componentViewI, componentViewJ, componentViewK, componentViewL, componentViewM, componentViewN, componentViewO, componentViewP, componentViewQ, componentViewR, componentViewS, componentViewT, componentViewU, componentViewV, componentViewW, componentViewX, componentViewY, componentViewZ, componentViewAA, componentViewAB, componentViewAC);

                        // Cursors advance only after the callback, so row i is read at base + i *
                        // step. For shared fields the step is 0 and the cursor stays put.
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
                // Runs on every exit from the try, normal or exceptional, balancing
                // enterIteration.
                this.world.viewCache().exitIteration();
            }
        }
    }

}
