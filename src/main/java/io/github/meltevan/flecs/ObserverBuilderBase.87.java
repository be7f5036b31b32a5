package io.github.meltevan.flecs;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;

/**
 * Base for observer builders. desc is the native ecs_observer_desc_t that build() reads, so
 * anything written into it must be in place before build() is called.
 */
public abstract class ObserverBuilderBase extends QueryTermBuilder<ObserverBuilder> {
    protected final MemorySegment desc;

    /**
     * Binds 26 component classes to query fields 0 through 25 in argument order, registers a
     * per-entity callback and builds the observer. Component lookups and sizes are resolved here,
     * once, not on every event. The callback then runs once for each entity in every batch the
     * observer receives, with the same view objects repointed from one entity to the next. A
     * callback should not keep a view after it returns, because the view's address changes on the
     * next entity.
     */
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X, Y, Z,
            VA extends ComponentView, VB extends ComponentView, VC extends ComponentView, VD extends ComponentView,
            VE extends ComponentView, VF extends ComponentView, VG extends ComponentView, VH extends ComponentView,
            VI extends ComponentView, VJ extends ComponentView, VK extends ComponentView, VL extends ComponentView,
            VM extends ComponentView, VN extends ComponentView, VO extends ComponentView, VP extends ComponentView,
            VQ extends ComponentView, VR extends ComponentView, VS extends ComponentView, VT extends ComponentView,
            VU extends ComponentView, VV extends ComponentView, VW extends ComponentView, VX extends ComponentView,
            VY extends ComponentView, VZ extends ComponentView>
    Observer eachView(Class<A> componentClassA, Class<B> componentClassB, Class<C> componentClassC, Class<D> componentClassD, Class<E> componentClassE, Class<F> componentClassF, Class<G> componentClassG, Class<H> componentClassH, Class<I> componentClassI, Class<J> componentClassJ, Class<K> componentClassK, Class<L> componentClassL, Class<M> componentClassM, Class<N> componentClassN, Class<O> componentClassO, Class<P> componentClassP, Class<Q> componentClassQ, Class<R> componentClassR, Class<S> componentClassS, Class<T> componentClassT, Class<U> componentClassU, Class<V> componentClassV, Class<W> componentClassW, Class<X> componentClassX, Class<Y> componentClassY, Class<Z> componentClassZ,
                      ComponentView26WithEntityCallback<VA, VB, VC, VD, VE, VF, VG, VH, VI, VJ, VK, VL, VM, VN, VO, VP, VQ, VR, VS, VT, VU, VV, VW, VX, VY, VZ> callback) {
        // The order of these lookups must match the order of the query terms. Field index 0 is
        // read as componentClassA's data, index 1 as componentClassB's, and so on. Reordering the
        // arguments without reordering the terms makes each view read another component's memory.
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

        // Each size is used twice. It is the expected element size passed to ecs_field_w_size, and
        // it is the stride between consecutive entities of a self-owned field. It is captured here
        // so the native callback does not have to go back to the registry.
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

        // The stub is allocated in world.arena(), so it stays callable for as long as that arena
        // is open. The lambda captures the classes, sizes and callback given to this call.
        MemorySegment callbackStub = ecs_iter_action_t.allocate(iterSegment -> {
            // Pairs with exitIteration in the finally block. Views are acquired only after this
            // call, and the pairing holds even if the callback throws.
            world.viewCache().enterIteration();
            try {
                // This cast is unchecked. At runtime it only checks ComponentView, so a VA that
                // does not match the view the cache returns for componentClassA fails later, where
                // the callback uses the concrete type.
                VA componentViewA = (VA) world.viewCache().acquireComponentMutView(componentClassA);
                VB componentViewB = (VB) world.viewCache().acquireComponentMutView(componentClassB);
                VC componentViewC = (VC) world.viewCache().acquireComponentMutView(componentClassC);
                VD componentViewD = (VD) world.viewCache().acquireComponentMutView(componentClassD);
                VE componentViewE = (VE) world.viewCache().acquireComponentMutView(componentClassE);
                VF componentViewF = (VF) world.viewCache().acquireComponentMutView(componentClassF);
                VG componentViewG = (VG) world.viewCache().acquireComponentMutView(componentClassG);
                VH componentViewH = (VH) world.viewCache().acquireComponentMutView(componentClassH);
                VI componentViewI = (VI) world.viewCache().acquireComponentMutView(componentClassI);
                VJ componentViewJ = (VJ) world.viewCache().acquireComponentMutView(componentClassJ);
                VK componentViewK = (VK) world.viewCache().acquireComponentMutView(componentClassK);
                VL componentViewL = (VL) world.viewCache().acquireComponentMutView(componentClassL);
                VM componentViewM = (VM) world.viewCache().acquireComponentMutView(componentClassM);
                VN componentViewN = (VN) world.viewCache().acquireComponentMutView(componentClassN);
                VO componentViewO = (VO) world.viewCache().acquireComponentMutView(componentClassO);
                VP componentViewP = (VP) world.viewCache().acquireComponentMutView(componentClassP);
                VQ componentViewQ = (VQ) world.viewCache().acquireComponentMutView(componentClassQ);
                VR componentViewR = (VR) world.viewCache().acquireComponentMutView(componentClassR);
                VS componentViewS = (VS) world.viewCache().acquireComponentMutView(componentClassS);
                VT componentViewT = (VT) world.viewCache().acquireComponentMutView(componentClassT);
                VU componentViewU = (VU) world.viewCache().acquireComponentMutView(componentClassU);
                VV componentViewV = (VV) world.viewCache().acquireComponentMutView(componentClassV);
                VW componentViewW = (VW) world.viewCache().acquireComponentMutView(componentClassW);
                VX componentViewX = (VX) world.viewCache().acquireComponentMutView(componentClassX);
                VY componentViewY = (VY) world.viewCache().acquireComponentMutView(componentClassY);
                VZ componentViewZ = (VZ) world.viewCache().acquireComponentMutView(componentClassZ);

                // Holds count entity ids as 64-bit values, one per row of this batch.
                MemorySegment entities = ecs_iter_t.entities(iterSegment);
                // The byte argument is the field index and must stay in step with the term order
                // above. Field 0 pairs with sizeA, field 25 with sizeZ.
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

                // This can be zero. The loop then never runs, but shared views have still been
                // repointed below.
                int count = ecs_iter_t.count(iterSegment);

                // false means the field's value does not come from the entity being iterated. That
                // value is then the same for every entity in the batch, so it has a single
                // address.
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

                // Self-owned fields advance per entity; shared fields keep one fixed address.
                long stepA = isSelfA ? sizeA : 0L;
                // Example for a self-owned field with sizeA = 8: entity 0 reads at baseA, entity 3
                // at baseA + 24. A shared field keeps step 0, so every entity reads at baseA.
                long cursorA = baseA;
                // Shared fields are pointed once, before the loop, because their address never
                // changes within the batch. The loop only repoints self-owned fields.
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

                // Handles one entity per pass. i runs from 0 to count - 1, matching the rows of
                // the entities array and of every self-owned field.
                for (int i = 0; i < count; i++) {
                    // The entity id is read by index from the native array. It is final so the id
                    // passed to the callback is fixed for this pass.
                    final long entityId = entities.getAtIndex(ValueLayout.JAVA_LONG, i);

                    // Self-owned views must be repointed before the callback runs. Doing it after
                    // would hand the callback the previous entity's data, and on the first pass
                    // the view would hold whatever address it had before.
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

                    // Views point straight into native component storage, so writes made through
                    // them change the entity's data directly.
                    callback.accept(entityId,
                            componentViewA, componentViewB, componentViewC, componentViewD, componentViewE, componentViewF,
                            componentViewG, componentViewH, componentViewI, componentViewJ, componentViewK, componentViewL,
                            componentViewM, componentViewN, componentViewO, componentViewP, componentViewQ, componentViewR,
                            componentViewS, componentViewT, componentViewU, componentViewV, componentViewW, componentViewX,
                            componentViewY, componentViewZ
                    );

                    // Cursors advance only after the callback has used the current addresses. A
                    // shared field adds 0 and stays put. After the last pass each self-owned
                    // cursor points one element past the batch, and that address is never read.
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
            } finally {
                // Runs on normal exit and when the callback throws, so enterIteration and
                // exitIteration always stay balanced for each batch.
                world.viewCache().exitIteration();
            }
        }, world.arena());

        // The callback must be stored in desc before build(), since build() reads desc.
        ecs_observer_desc_t.callback(desc, callbackStub);
        // The observer returned here uses the stub set above.
        return build();
    }

}
