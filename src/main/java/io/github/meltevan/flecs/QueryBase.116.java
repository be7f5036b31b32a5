package io.github.meltevan.flecs;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;

/**
 * Holds the owning world and the native query handle that every search method iterates over.
 */
public abstract class QueryBase {
    protected final World world;
    protected final MemorySegment querySeg;

    /**
     * Returns the first entity satisfying the predicate over the component views for A through Z,
     * or 0 if no entity matches.
     * @throws IllegalStateException if ecs_query_iter returns null
     */
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X, Y, Z, VA extends ComponentView, VB extends ComponentView, VC extends ComponentView, VD extends ComponentView, VE extends ComponentView, VF extends ComponentView, VG extends ComponentView, VH extends ComponentView, VI extends ComponentView, VJ extends ComponentView, VK extends ComponentView, VL extends ComponentView, VM extends ComponentView, VN extends ComponentView, VO extends ComponentView, VP extends ComponentView, VQ extends ComponentView, VR extends ComponentView, VS extends ComponentView, VT extends ComponentView, VU extends ComponentView, VV extends ComponentView, VW extends ComponentView, VX extends ComponentView, VY extends ComponentView, VZ extends ComponentView> long findView(
            Class<A> componentClassA, Class<B> componentClassB, Class<C> componentClassC, Class<D> componentClassD,
            Class<E> componentClassE, Class<F> componentClassF, Class<G> componentClassG, Class<H> componentClassH,
            Class<I> componentClassI, Class<J> componentClassJ, Class<K> componentClassK, Class<L> componentClassL,
            Class<M> componentClassM, Class<N> componentClassN, Class<O> componentClassO, Class<P> componentClassP,
            Class<Q> componentClassQ, Class<R> componentClassR, Class<S> componentClassS, Class<T> componentClassT,
            Class<U> componentClassU, Class<V> componentClassV, Class<W> componentClassW, Class<X> componentClassX,
            Class<Y> componentClassY, Class<Z> componentClassZ,
            ComponentView26Predicate<VA, VB, VC, VD, VE, VF, VG, VH, VI, VJ, VK, VL, VM, VN, VO, VP, VQ, VR, VS, VT, VU, VV, VW, VX, VY, VZ> predicate) {

        // This runs before any native call touches querySeg or the world.
        checkDestroyed();

        // The iterator struct lives in this confined arena and is freed when the try block ends.
        // It must not escape the method or be used from another thread.
        try (Arena tmpArena = Arena.ofConfined()) {
            MemorySegment iterSeg = flecs_h.ecs_query_iter(tmpArena, world.worldSeg(), querySeg);
            // A zero address would make every ecs_iter_next and field call below read through a
            // null pointer, so it is rejected before any view is acquired.
            if (iterSeg.address() == 0L) {
                throw new IllegalStateException("ecs_query_iter returned a null iterator");
            }

            // Components are resolved before enterIteration. If a lookup throws here, the view
            // cache has not been changed and there is nothing to undo.
            Component<?> componentA = world.componentRegistry().getComponent(componentClassA);
            Component<?> componentB = world.componentRegistry().getComponent(componentClassB);
            Component<?> componentC = world.componentRegistry().getComponent(componentClassC);
            Component<?> componentD = world.componentRegistry().getComponent(componentClassD);
            Component<?> componentE = world.componentRegistry().getComponent(componentClassE);
            Component<?> componentF = world.componentRegistry().getComponent(componentClassF);
            Component<?> componentG = world.componentRegistry().getComponent(componentClassG);
            Component<?> componentH = world.componentRegistry().getComponent(componentClassH);
            Component<?> componentI = world.componentRegistry().getComponent(componentClassI);
            Component<?> componentJ = world.componentRegistry().getComponent(componentClassJ);
            Component<?> componentK = world.componentRegistry().getComponent(componentClassK);
            Component<?> componentL = world.componentRegistry().getComponent(componentClassL);
            Component<?> componentM = world.componentRegistry().getComponent(componentClassM);
            Component<?> componentN = world.componentRegistry().getComponent(componentClassN);
            Component<?> componentO = world.componentRegistry().getComponent(componentClassO);
            Component<?> componentP = world.componentRegistry().getComponent(componentClassP);
            Component<?> componentQ = world.componentRegistry().getComponent(componentClassQ);
            Component<?> componentR = world.componentRegistry().getComponent(componentClassR);
            Component<?> componentS = world.componentRegistry().getComponent(componentClassS);
            Component<?> componentT = world.componentRegistry().getComponent(componentClassT);
            Component<?> componentU = world.componentRegistry().getComponent(componentClassU);
            Component<?> componentV = world.componentRegistry().getComponent(componentClassV);
            Component<?> componentW = world.componentRegistry().getComponent(componentClassW);
            Component<?> componentX = world.componentRegistry().getComponent(componentClassX);
            Component<?> componentY = world.componentRegistry().getComponent(componentClassY);
            Component<?> componentZ = world.componentRegistry().getComponent(componentClassZ);

            // Sizes are read once, outside the batch loop. Each size is both the element size
            // passed to ecs_field_w_size and the per-row stride for self-owned fields.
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

            // Entering iteration is paired with exitIteration in the finally block. That pairing
            // holds on the early return, when no entity matches, and when the predicate throws.
            world.viewCache().enterIteration();
            try {
                // Each view is acquired once and reused for every row. The predicate gets the same
                // objects, pointed at a new row each time, so a reference kept after test returns
                // will later read other rows.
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

                // Each call moves to the next batch of matching entities. Base addresses, count
                // and self flags belong to that batch only, which is why all of them are fetched
                // again inside this loop.
                while (flecs_h.ecs_iter_next(iterSeg)) {
                    MemorySegment entities = ecs_iter_t.entities(iterSeg);

                    // Field indexes 0 through 25 are tied to classes A through Z in that order.
                    // The query's terms must be declared in the same order as the class arguments,
                    // or each size and view would be applied to another component's column.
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

                    // A batch with a count of 0 skips the row loop and moves on to the next batch.
                    int count = ecs_iter_t.count(iterSeg);

                    // The self flag is re-read for every batch, because the same term can be owned
                    // by the entity in one table and matched on another entity in the next.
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

                    // Self-owned fields are stored as an array with one element per entity, so the
                    // cursor steps by the component size; a field matched on another entity holds
                    // one shared value, so the step is 0. With a size of 12 and a count of 3, the
                    // cursor visits base, base + 12 and base + 24.
                    long stepA = isSelfA ? sizeA : 0L;
                    long cursorA = baseA;
                    // A shared field is pointed at its single value once per batch, before the row
                    // loop, and never moved, so every row in the batch sees the same value.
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

                    // Self-owned views are pointed at the current row before the predicate runs.
                    // Shared views keep the address set above the loop.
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

                        // The first row that satisfies the predicate wins. The order is the order
                        // in which the iterator hands out batches and rows.
                        if (predicate.test(componentViewA, componentViewB, componentViewC, componentViewD, componentViewE,
                                componentViewF, componentViewG, componentViewH, componentViewI, componentViewJ,
                                componentViewK, componentViewL, componentViewM, componentViewN, componentViewO,
                                componentViewP, componentViewQ, componentViewR, componentViewS, componentViewT,
                                componentViewU, componentViewV, componentViewW, componentViewX, componentViewY,
                                componentViewZ)) {
                            // The search stops before ecs_iter_next has returned false, so the
                            // iterator has to be finished by hand here. When the while loop ends
                            // on its own, flecs has already finished the iterator, so no call is
                            // needed after it.
                            flecs_h.ecs_iter_fini(iterSeg);
                            // The entity id comes from the same batch and row index i that the
                            // views were just pointed at. The read goes to byte offset i * 8 in
                            // the entities array.
                            return entities.getAtIndex(ValueLayout.JAVA_LONG, i);
                        }

                        // Cursors advance only after the test, so a match on row i returns with
                        // every cursor still on row i. Shared fields add 0 and stay on their
                        // single value.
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
                    }
                }
            } finally {
                // This runs before the arena closes, on every path out of the inner try.
                world.viewCache().exitIteration();
            }
        }
        // 0 is the not-found result. It is returned only after every batch has been tested without
        // a match.
        return 0L;
    }

}
