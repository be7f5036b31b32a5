package io.github.meltevan.flecs;
import java.lang.foreign.MemorySegment;

/**
 * This base holds the system descriptor in native memory. The eachView variants fill its run
 * callback and then build the system from it.
 */
public abstract class SystemBuilderBase extends QueryTermBuilder<SystemBuilder> {
    protected final MemorySegment desc;

    /**
     * This builds a system whose callback gets the iterator, the entity index within the batch,
     * and one view for each of the 27 components. Each view is set to that entity's value, or to
     * the shared value when the field is not owned.
     */
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X, Y, Z, AA, VA extends ComponentView, VB extends ComponentView, VC extends ComponentView, VD extends ComponentView, VE extends ComponentView, VF extends ComponentView, VG extends ComponentView, VH extends ComponentView, VI extends ComponentView, VJ extends ComponentView, VK extends ComponentView, VL extends ComponentView, VM extends ComponentView, VN extends ComponentView, VO extends ComponentView, VP extends ComponentView, VQ extends ComponentView, VR extends ComponentView, VS extends ComponentView, VT extends ComponentView, VU extends ComponentView, VV extends ComponentView, VW extends ComponentView, VX extends ComponentView, VY extends ComponentView, VZ extends ComponentView, VAA extends ComponentView> FlecsSystem eachView(Class<A> componentClassA, Class<B> componentClassB, Class<C> componentClassC, Class<D> componentClassD, Class<E> componentClassE, Class<F> componentClassF, Class<G> componentClassG, Class<H> componentClassH, Class<I> componentClassI, Class<J> componentClassJ, Class<K> componentClassK, Class<L> componentClassL, Class<M> componentClassM, Class<N> componentClassN, Class<O> componentClassO, Class<P> componentClassP, Class<Q> componentClassQ, Class<R> componentClassR, Class<S> componentClassS, Class<T> componentClassT, Class<U> componentClassU, Class<V> componentClassV, Class<W> componentClassW, Class<X> componentClassX, Class<Y> componentClassY, Class<Z> componentClassZ, Class<AA> componentClassAA, ComponentView27WithIterCallback<VA, VB, VC, VD, VE, VF, VG, VH, VI, VJ, VK, VL, VM, VN, VO, VP, VQ, VR, VS, VT, VU, VV, VW, VX, VY, VZ, VAA> callback) {
        // Every component class is resolved through the world's registry at build time, not on
        // every run.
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
        // The sizes are read once, when the system is built, and captured by the callback. The
        // same sizes serve as column strides and as the size checked by ecs_field_w_size.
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
        // The native run action keeps this upcall stub, so the stub is allocated in the world
        // arena. It stays valid only while that arena is open. Each call to eachView allocates a
        // new stub and never reuses one.
        MemorySegment callbackStub = ecs_run_action_t.allocate(
            (iterSegment) -> {
                // The views are taken from the world the iterator reports, not from the builder's
                // world. Each stage running the system then uses its own view cache.
                World stageWorld = this.iterFor(iterSegment).world();
                // Every enterIteration is matched by the exitIteration in the finally block. A
                // callback that throws still leaves the cache balanced.
                stageWorld.viewCache().enterIteration();
                try {
                    // The cast to VA is erased at runtime, so a view type that does not match
                    // componentClassA is not caught here. It only fails later, inside the callback
                    // code that uses the view.
                    VA componentViewA = (VA) stageWorld.viewCache().acquireComponentMutView(componentClassA);
                    VB componentViewB = (VB) stageWorld.viewCache().acquireComponentMutView(componentClassB);
                    VC componentViewC = (VC) stageWorld.viewCache().acquireComponentMutView(componentClassC);
                    VD componentViewD = (VD) stageWorld.viewCache().acquireComponentMutView(componentClassD);
                    VE componentViewE = (VE) stageWorld.viewCache().acquireComponentMutView(componentClassE);
                    VF componentViewF = (VF) stageWorld.viewCache().acquireComponentMutView(componentClassF);
                    VG componentViewG = (VG) stageWorld.viewCache().acquireComponentMutView(componentClassG);
                    VH componentViewH = (VH) stageWorld.viewCache().acquireComponentMutView(componentClassH);
                    VI componentViewI = (VI) stageWorld.viewCache().acquireComponentMutView(componentClassI);
                    VJ componentViewJ = (VJ) stageWorld.viewCache().acquireComponentMutView(componentClassJ);
                    VK componentViewK = (VK) stageWorld.viewCache().acquireComponentMutView(componentClassK);
                    VL componentViewL = (VL) stageWorld.viewCache().acquireComponentMutView(componentClassL);
                    VM componentViewM = (VM) stageWorld.viewCache().acquireComponentMutView(componentClassM);
                    VN componentViewN = (VN) stageWorld.viewCache().acquireComponentMutView(componentClassN);
                    VO componentViewO = (VO) stageWorld.viewCache().acquireComponentMutView(componentClassO);
                    VP componentViewP = (VP) stageWorld.viewCache().acquireComponentMutView(componentClassP);
                    VQ componentViewQ = (VQ) stageWorld.viewCache().acquireComponentMutView(componentClassQ);
                    VR componentViewR = (VR) stageWorld.viewCache().acquireComponentMutView(componentClassR);
                    VS componentViewS = (VS) stageWorld.viewCache().acquireComponentMutView(componentClassS);
                    VT componentViewT = (VT) stageWorld.viewCache().acquireComponentMutView(componentClassT);
                    VU componentViewU = (VU) stageWorld.viewCache().acquireComponentMutView(componentClassU);
                    VV componentViewV = (VV) stageWorld.viewCache().acquireComponentMutView(componentClassV);
                    VW componentViewW = (VW) stageWorld.viewCache().acquireComponentMutView(componentClassW);
                    VX componentViewX = (VX) stageWorld.viewCache().acquireComponentMutView(componentClassX);
                    VY componentViewY = (VY) stageWorld.viewCache().acquireComponentMutView(componentClassY);
                    VZ componentViewZ = (VZ) stageWorld.viewCache().acquireComponentMutView(componentClassZ);
                    // All 27 views are acquired once per run, before the first batch. They are
                    // then repositioned rather than acquired again for every batch or entity.
                    VAA componentViewAA = (VAA) stageWorld.viewCache().acquireComponentMutView(componentClassAA);
                    // The run action drives iteration itself and loops until ecs_iter_next returns
                    // false, so the iterator is fully used up. Each pass handles one batch of
                    // matching entities.
                    while (flecs_h.ecs_iter_next(iterSegment)) {
                        // The Iter is taken after ecs_iter_next has moved to the current batch,
                        // and it is passed to the callback with the entity index.
                        Iter iter = this.iterFor(iterSegment);
                        // Field index N is read with the size of the N-th class argument, so term
                        // N of the query must be that same component, in the order A through AA at
                        // indices 0 to 26. If the order differs, the field would be read with
                        // another component's size and the view would point at the wrong column.
                        long baseA = flecs_h.ecs_field_w_size(iterSegment, sizeA, (byte)0).address();
                        long baseB = flecs_h.ecs_field_w_size(iterSegment, sizeB, (byte)1).address();
                        long baseC = flecs_h.ecs_field_w_size(iterSegment, sizeC, (byte)2).address();
                        long baseD = flecs_h.ecs_field_w_size(iterSegment, sizeD, (byte)3).address();
                        long baseE = flecs_h.ecs_field_w_size(iterSegment, sizeE, (byte)4).address();
                        long baseF = flecs_h.ecs_field_w_size(iterSegment, sizeF, (byte)5).address();
                        long baseG = flecs_h.ecs_field_w_size(iterSegment, sizeG, (byte)6).address();
                        long baseH = flecs_h.ecs_field_w_size(iterSegment, sizeH, (byte)7).address();
                        long baseI = flecs_h.ecs_field_w_size(iterSegment, sizeI, (byte)8).address();
                        long baseJ = flecs_h.ecs_field_w_size(iterSegment, sizeJ, (byte)9).address();
                        long baseK = flecs_h.ecs_field_w_size(iterSegment, sizeK, (byte)10).address();
                        long baseL = flecs_h.ecs_field_w_size(iterSegment, sizeL, (byte)11).address();
                        long baseM = flecs_h.ecs_field_w_size(iterSegment, sizeM, (byte)12).address();
                        long baseN = flecs_h.ecs_field_w_size(iterSegment, sizeN, (byte)13).address();
                        long baseO = flecs_h.ecs_field_w_size(iterSegment, sizeO, (byte)14).address();
                        long baseP = flecs_h.ecs_field_w_size(iterSegment, sizeP, (byte)15).address();
                        long baseQ = flecs_h.ecs_field_w_size(iterSegment, sizeQ, (byte)16).address();
                        long baseR = flecs_h.ecs_field_w_size(iterSegment, sizeR, (byte)17).address();
                        long baseS = flecs_h.ecs_field_w_size(iterSegment, sizeS, (byte)18).address();
                        long baseT = flecs_h.ecs_field_w_size(iterSegment, sizeT, (byte)19).address();
                        long baseU = flecs_h.ecs_field_w_size(iterSegment, sizeU, (byte)20).address();
                        long baseV = flecs_h.ecs_field_w_size(iterSegment, sizeV, (byte)21).address();
                        long baseW = flecs_h.ecs_field_w_size(iterSegment, sizeW, (byte)22).address();
                        long baseX = flecs_h.ecs_field_w_size(iterSegment, sizeX, (byte)23).address();
                        long baseY = flecs_h.ecs_field_w_size(iterSegment, sizeY, (byte)24).address();
                        long baseZ = flecs_h.ecs_field_w_size(iterSegment, sizeZ, (byte)25).address();
                        long baseAA = flecs_h.ecs_field_w_size(iterSegment, sizeAA, (byte)26).address();
                        // When count is 0 the entity loop does not run, and the callback is not
                        // called for this batch.
                        int count = ecs_iter_t.count(iterSegment);
                        // Self-ness is read again for every batch, because one field can be owned
                        // in one table and shared in the next.
                        boolean isSelfA = flecs_h.ecs_field_is_self(iterSegment, (byte)0);
                        boolean isSelfB = flecs_h.ecs_field_is_self(iterSegment, (byte)1);
                        boolean isSelfC = flecs_h.ecs_field_is_self(iterSegment, (byte)2);
                        boolean isSelfD = flecs_h.ecs_field_is_self(iterSegment, (byte)3);
                        boolean isSelfE = flecs_h.ecs_field_is_self(iterSegment, (byte)4);
                        boolean isSelfF = flecs_h.ecs_field_is_self(iterSegment, (byte)5);
                        boolean isSelfG = flecs_h.ecs_field_is_self(iterSegment, (byte)6);
                        boolean isSelfH = flecs_h.ecs_field_is_self(iterSegment, (byte)7);
                        boolean isSelfI = flecs_h.ecs_field_is_self(iterSegment, (byte)8);
                        boolean isSelfJ = flecs_h.ecs_field_is_self(iterSegment, (byte)9);
                        boolean isSelfK = flecs_h.ecs_field_is_self(iterSegment, (byte)10);
                        boolean isSelfL = flecs_h.ecs_field_is_self(iterSegment, (byte)11);
                        boolean isSelfM = flecs_h.ecs_field_is_self(iterSegment, (byte)12);
                        boolean isSelfN = flecs_h.ecs_field_is_self(iterSegment, (byte)13);
                        boolean isSelfO = flecs_h.ecs_field_is_self(iterSegment, (byte)14);
                        boolean isSelfP = flecs_h.ecs_field_is_self(iterSegment, (byte)15);
                        boolean isSelfQ = flecs_h.ecs_field_is_self(iterSegment, (byte)16);
                        boolean isSelfR = flecs_h.ecs_field_is_self(iterSegment, (byte)17);
                        boolean isSelfS = flecs_h.ecs_field_is_self(iterSegment, (byte)18);
                        boolean isSelfT = flecs_h.ecs_field_is_self(iterSegment, (byte)19);
                        boolean isSelfU = flecs_h.ecs_field_is_self(iterSegment, (byte)20);
                        boolean isSelfV = flecs_h.ecs_field_is_self(iterSegment, (byte)21);
                        boolean isSelfW = flecs_h.ecs_field_is_self(iterSegment, (byte)22);
                        boolean isSelfX = flecs_h.ecs_field_is_self(iterSegment, (byte)23);
                        boolean isSelfY = flecs_h.ecs_field_is_self(iterSegment, (byte)24);
                        boolean isSelfZ = flecs_h.ecs_field_is_self(iterSegment, (byte)25);
                        boolean isSelfAA = flecs_h.ecs_field_is_self(iterSegment, (byte)26);
                        // Owned fields advance per entity; shared fields stay fixed at their base address.
                        long stepA = isSelfA ? sizeA : 0L;
                        long cursorA = baseA;
                        // A shared field has one value for the whole batch, so its base is set
                        // once here. The per-entity loop then leaves it alone.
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
                        // Only owned fields are moved inside this loop; shared fields were
                        // positioned once above. The callback gets the same view objects on every
                        // call, now pointing at entity i. A view kept past the callback will later
                        // point at another entity's data.
                        for(int i = 0; i < count; ++i) {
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
                            // The views are passed in the same order as the component classes, A
                            // through AA.
                            callback.accept(iter, i, componentViewA, componentViewB, componentViewC, componentViewD, componentViewE, componentViewF, componentViewG, componentViewH, componentViewI, componentViewJ, componentViewK, componentViewL, componentViewM, componentViewN, componentViewO, componentViewP, componentViewQ, componentViewR, componentViewS, componentViewT, componentViewU, componentViewV, componentViewW, componentViewX, componentViewY, componentViewZ, componentViewAA);
                            // The cursors move only after the callback has used the current
                            // entity. A shared field's step is 0, so its cursor never moves. For
                            // example, base 1000, size 8 and count 3 give 1000, 1008 and 1016 for
                            // entities 0, 1 and 2.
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
                        }
                    }
                } finally {
                    // Runs after the last batch, and also when a callback or view lookup throws.
                    stageWorld.viewCache().exitIteration();
                }
            },
            this.world.arena()
        );
        // The run callback must be stored in the descriptor before build is called, because build
        // registers the system from this descriptor.
        ecs_system_desc_t.run(this.desc, callbackStub);
        // The system that is returned runs the stub above whenever the system executes.
        return this.build();
    }

}
