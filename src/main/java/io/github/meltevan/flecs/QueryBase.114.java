package io.github.meltevan.flecs;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;

/**
 * Holds the world and the native query segment that every iteration call runs against.
 */
public abstract class QueryBase {
    protected final World world;
    protected final MemorySegment querySeg;

    /**
     * Visits every entity matched by this query, giving the callback its id and one mutable view
     * per component class A to Z. Nothing is passed when no entity matches.
     */
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X, Y, Z,
             VA extends ComponentView, VB extends ComponentView, VC extends ComponentView, VD extends ComponentView, VE extends ComponentView, VF extends ComponentView, VG extends ComponentView, VH extends ComponentView, VI extends ComponentView, VJ extends ComponentView, VK extends ComponentView, VL extends ComponentView, VM extends ComponentView, VN extends ComponentView, VO extends ComponentView, VP extends ComponentView, VQ extends ComponentView, VR extends ComponentView, VS extends ComponentView, VT extends ComponentView, VU extends ComponentView, VV extends ComponentView, VW extends ComponentView, VX extends ComponentView, VY extends ComponentView, VZ extends ComponentView> void eachView(
            Class<A> componentClassA, Class<B> componentClassB, Class<C> componentClassC, Class<D> componentClassD, Class<E> componentClassE, Class<F> componentClassF, Class<G> componentClassG, Class<H> componentClassH, Class<I> componentClassI, Class<J> componentClassJ, Class<K> componentClassK, Class<L> componentClassL, Class<M> componentClassM, Class<N> componentClassN, Class<O> componentClassO, Class<P> componentClassP, Class<Q> componentClassQ, Class<R> componentClassR, Class<S> componentClassS, Class<T> componentClassT, Class<U> componentClassU, Class<V> componentClassV, Class<W> componentClassW, Class<X> componentClassX, Class<Y> componentClassY, Class<Z> componentClassZ,
            ComponentView26WithEntityCallback<VA, VB, VC, VD, VE, VF, VG, VH, VI, VJ, VK, VL, VM, VN, VO, VP, VQ, VR, VS, VT, VU, VV, VW, VX, VY, VZ> callback) {
        // Rejects use of a destroyed query before any native call receives querySeg.
        checkDestroyed();
        // The iterator lives in this confined arena, so it is usable only on this thread and only
        // inside this try block. Its memory is released when the block exits.
        try (Arena tmpArena = Arena.ofConfined()) {
            MemorySegment iterSeg = flecs_h.ecs_query_iter(tmpArena, this.world.worldSeg(), this.querySeg);
            // A zero address means no iterator was produced. Stopping here avoids passing it to
            // ecs_iter_next.
            if (iterSeg.address() == 0) {
                throw new IllegalStateException("ecs_query_iter returned a null iterator");
            }

            // Every class must already be known to the registry. All lookups happen before any
            // view is acquired or any result is visited.
            var compA = this.world.componentRegistry().getComponent(componentClassA);
            var compB = this.world.componentRegistry().getComponent(componentClassB);
            var compC = this.world.componentRegistry().getComponent(componentClassC);
            var compD = this.world.componentRegistry().getComponent(componentClassD);
            var compE = this.world.componentRegistry().getComponent(componentClassE);
            var compF = this.world.componentRegistry().getComponent(componentClassF);
            var compG = this.world.componentRegistry().getComponent(componentClassG);
            var compH = this.world.componentRegistry().getComponent(componentClassH);
            var compI = this.world.componentRegistry().getComponent(componentClassI);
            var compJ = this.world.componentRegistry().getComponent(componentClassJ);
            var compK = this.world.componentRegistry().getComponent(componentClassK);
            var compL = this.world.componentRegistry().getComponent(componentClassL);
            var compM = this.world.componentRegistry().getComponent(componentClassM);
            var compN = this.world.componentRegistry().getComponent(componentClassN);
            var compO = this.world.componentRegistry().getComponent(componentClassO);
            var compP = this.world.componentRegistry().getComponent(componentClassP);
            var compQ = this.world.componentRegistry().getComponent(componentClassQ);
            var compR = this.world.componentRegistry().getComponent(componentClassR);
            var compS = this.world.componentRegistry().getComponent(componentClassS);
            var compT = this.world.componentRegistry().getComponent(componentClassT);
            var compU = this.world.componentRegistry().getComponent(componentClassU);
            var compV = this.world.componentRegistry().getComponent(componentClassV);
            var compW = this.world.componentRegistry().getComponent(componentClassW);
            var compX = this.world.componentRegistry().getComponent(componentClassX);
            var compY = this.world.componentRegistry().getComponent(componentClassY);
            var compZ = this.world.componentRegistry().getComponent(componentClassZ);

            // Sizes are read once per call, not per result. They serve both as the element size
            // passed to ecs_field_w_size and as the per-entity stride.
            long sizeA = compA.size(), sizeB = compB.size(), sizeC = compC.size(), sizeD = compD.size(), sizeE = compE.size(), sizeF = compF.size(), sizeG = compG.size(), sizeH = compH.size(), sizeI = compI.size(), sizeJ = compJ.size(), sizeK = compK.size(), sizeL = compL.size(), sizeM = compM.size(), sizeN = compN.size(), sizeO = compO.size(), sizeP = compP.size(), sizeQ = compQ.size(), sizeR = compR.size(), sizeS = compS.size(), sizeT = compT.size(), sizeU = compU.size(), sizeV = compV.size(), sizeW = compW.size(), sizeX = compX.size(), sizeY = compY.size(), sizeZ = compZ.size();

            // Views are acquired only after entering iteration and are used only until the
            // matching exitIteration in the finally block.
            this.world.viewCache().enterIteration();
            try {
                // This cast is unchecked. If the view type the caller declares does not match what
                // the cache returns for the class, the error only surfaces when the callback uses
                // the view.
                VA cv0 = (VA) this.world.viewCache().acquireComponentMutView(componentClassA);
                VB cv1 = (VB) this.world.viewCache().acquireComponentMutView(componentClassB);
                VC cv2 = (VC) this.world.viewCache().acquireComponentMutView(componentClassC);
                VD cv3 = (VD) this.world.viewCache().acquireComponentMutView(componentClassD);
                VE cv4 = (VE) this.world.viewCache().acquireComponentMutView(componentClassE);
                VF cv5 = (VF) this.world.viewCache().acquireComponentMutView(componentClassF);
                VG cv6 = (VG) this.world.viewCache().acquireComponentMutView(componentClassG);
                VH cv7 = (VH) this.world.viewCache().acquireComponentMutView(componentClassH);
                VI cv8 = (VI) this.world.viewCache().acquireComponentMutView(componentClassI);
                VJ cv9 = (VJ) this.world.viewCache().acquireComponentMutView(componentClassJ);
                VK cv10 = (VK) this.world.viewCache().acquireComponentMutView(componentClassK);
                VL cv11 = (VL) this.world.viewCache().acquireComponentMutView(componentClassL);
                VM cv12 = (VM) this.world.viewCache().acquireComponentMutView(componentClassM);
                VN cv13 = (VN) this.world.viewCache().acquireComponentMutView(componentClassN);
                VO cv14 = (VO) this.world.viewCache().acquireComponentMutView(componentClassO);
                VP cv15 = (VP) this.world.viewCache().acquireComponentMutView(componentClassP);
                VQ cv16 = (VQ) this.world.viewCache().acquireComponentMutView(componentClassQ);
                VR cv17 = (VR) this.world.viewCache().acquireComponentMutView(componentClassR);
                VS cv18 = (VS) this.world.viewCache().acquireComponentMutView(componentClassS);
                VT cv19 = (VT) this.world.viewCache().acquireComponentMutView(componentClassT);
                VU cv20 = (VU) this.world.viewCache().acquireComponentMutView(componentClassU);
                VV cv21 = (VV) this.world.viewCache().acquireComponentMutView(componentClassV);
                VW cv22 = (VW) this.world.viewCache().acquireComponentMutView(componentClassW);
                VX cv23 = (VX) this.world.viewCache().acquireComponentMutView(componentClassX);
                VY cv24 = (VY) this.world.viewCache().acquireComponentMutView(componentClassY);
                VZ cv25 = (VZ) this.world.viewCache().acquireComponentMutView(componentClassZ);

                while (flecs_h.ecs_iter_next(iterSeg)) {
                    MemorySegment entities = ecs_iter_t.entities(iterSeg);
                    // Field indexes 0 to 25 follow the argument order A to Z, so the query's terms
                    // must be declared in that same order. Base addresses are re-read on every
                    // ecs_iter_next because each result can come from a different table.
                    long baseA = flecs_h.ecs_field_w_size(iterSeg, sizeA, (byte)0).address(), baseB = flecs_h.ecs_field_w_size(iterSeg, sizeB, (byte)1).address(), baseC = flecs_h.ecs_field_w_size(iterSeg, sizeC, (byte)2).address(), baseD = flecs_h.ecs_field_w_size(iterSeg, sizeD, (byte)3).address(), baseE = flecs_h.ecs_field_w_size(iterSeg, sizeE, (byte)4).address(), baseF = flecs_h.ecs_field_w_size(iterSeg, sizeF, (byte)5).address(), baseG = flecs_h.ecs_field_w_size(iterSeg, sizeG, (byte)6).address(), baseH = flecs_h.ecs_field_w_size(iterSeg, sizeH, (byte)7).address(), baseI = flecs_h.ecs_field_w_size(iterSeg, sizeI, (byte)8).address(), baseJ = flecs_h.ecs_field_w_size(iterSeg, sizeJ, (byte)9).address(), baseK = flecs_h.ecs_field_w_size(iterSeg, sizeK, (byte)10).address(), baseL = flecs_h.ecs_field_w_size(iterSeg, sizeL, (byte)11).address(), baseM = flecs_h.ecs_field_w_size(iterSeg, sizeM, (byte)12).address(), baseN = flecs_h.ecs_field_w_size(iterSeg, sizeN, (byte)13).address(), baseO = flecs_h.ecs_field_w_size(iterSeg, sizeO, (byte)14).address(), baseP = flecs_h.ecs_field_w_size(iterSeg, sizeP, (byte)15).address(), baseQ = flecs_h.ecs_field_w_size(iterSeg, sizeQ, (byte)16).address(), baseR = flecs_h.ecs_field_w_size(iterSeg, sizeR, (byte)17).address(), baseS = flecs_h.ecs_field_w_size(iterSeg, sizeS, (byte)18).address(), baseT = flecs_h.ecs_field_w_size(iterSeg, sizeT, (byte)19).address(), baseU = flecs_h.ecs_field_w_size(iterSeg, sizeU, (byte)20).address(), baseV = flecs_h.ecs_field_w_size(iterSeg, sizeV, (byte)21).address(), baseW = flecs_h.ecs_field_w_size(iterSeg, sizeW, (byte)22).address(), baseX = flecs_h.ecs_field_w_size(iterSeg, sizeX, (byte)23).address(), baseY = flecs_h.ecs_field_w_size(iterSeg, sizeY, (byte)24).address(), baseZ = flecs_h.ecs_field_w_size(iterSeg, sizeZ, (byte)25).address();
                    // A result with a count of 0 makes the inner loop run no times. The shared
                    // views set above are then never passed to the callback for that result.
                    int count = ecs_iter_t.count(iterSeg);

                    // Ownership is decided per result, so the same field can be per-entity in one
                    // table and shared in another.
                    boolean isSelfA = flecs_h.ecs_field_is_self(iterSeg, (byte)0), isSelfB = flecs_h.ecs_field_is_self(iterSeg, (byte)1), isSelfC = flecs_h.ecs_field_is_self(iterSeg, (byte)2), isSelfD = flecs_h.ecs_field_is_self(iterSeg, (byte)3), isSelfE = flecs_h.ecs_field_is_self(iterSeg, (byte)4), isSelfF = flecs_h.ecs_field_is_self(iterSeg, (byte)5), isSelfG = flecs_h.ecs_field_is_self(iterSeg, (byte)6), isSelfH = flecs_h.ecs_field_is_self(iterSeg, (byte)7), isSelfI = flecs_h.ecs_field_is_self(iterSeg, (byte)8), isSelfJ = flecs_h.ecs_field_is_self(iterSeg, (byte)9), isSelfK = flecs_h.ecs_field_is_self(iterSeg, (byte)10), isSelfL = flecs_h.ecs_field_is_self(iterSeg, (byte)11), isSelfM = flecs_h.ecs_field_is_self(iterSeg, (byte)12), isSelfN = flecs_h.ecs_field_is_self(iterSeg, (byte)13), isSelfO = flecs_h.ecs_field_is_self(iterSeg, (byte)14), isSelfP = flecs_h.ecs_field_is_self(iterSeg, (byte)15), isSelfQ = flecs_h.ecs_field_is_self(iterSeg, (byte)16), isSelfR = flecs_h.ecs_field_is_self(iterSeg, (byte)17), isSelfS = flecs_h.ecs_field_is_self(iterSeg, (byte)18), isSelfT = flecs_h.ecs_field_is_self(iterSeg, (byte)19), isSelfU = flecs_h.ecs_field_is_self(iterSeg, (byte)20), isSelfV = flecs_h.ecs_field_is_self(iterSeg, (byte)21), isSelfW = flecs_h.ecs_field_is_self(iterSeg, (byte)22), isSelfX = flecs_h.ecs_field_is_self(iterSeg, (byte)23), isSelfY = flecs_h.ecs_field_is_self(iterSeg, (byte)24), isSelfZ = flecs_h.ecs_field_is_self(iterSeg, (byte)25);

                    // Fields not owned by the matched entities point to one shared value: their view stays fixed.
                    long stepA = isSelfA ? sizeA : 0, cursorA = baseA; if (!isSelfA) cv0.setBaseAddress(baseA);
                    long stepB = isSelfB ? sizeB : 0, cursorB = baseB; if (!isSelfB) cv1.setBaseAddress(baseB);
                    long stepC = isSelfC ? sizeC : 0, cursorC = baseC; if (!isSelfC) cv2.setBaseAddress(baseC);
                    long stepD = isSelfD ? sizeD : 0, cursorD = baseD; if (!isSelfD) cv3.setBaseAddress(baseD);
                    long stepE = isSelfE ? sizeE : 0, cursorE = baseE; if (!isSelfE) cv4.setBaseAddress(baseE);
                    long stepF = isSelfF ? sizeF : 0, cursorF = baseF; if (!isSelfF) cv5.setBaseAddress(baseF);
                    long stepG = isSelfG ? sizeG : 0, cursorG = baseG; if (!isSelfG) cv6.setBaseAddress(baseG);
                    long stepH = isSelfH ? sizeH : 0, cursorH = baseH; if (!isSelfH) cv7.setBaseAddress(baseH);
                    long stepI = isSelfI ? sizeI : 0, cursorI = baseI; if (!isSelfI) cv8.setBaseAddress(baseI);
                    long stepJ = isSelfJ ? sizeJ : 0, cursorJ = baseJ; if (!isSelfJ) cv9.setBaseAddress(baseJ);
                    long stepK = isSelfK ? sizeK : 0, cursorK = baseK; if (!isSelfK) cv10.setBaseAddress(baseK);
                    long stepL = isSelfL ? sizeL : 0, cursorL = baseL; if (!isSelfL) cv11.setBaseAddress(baseL);
                    long stepM = isSelfM ? sizeM : 0, cursorM = baseM; if (!isSelfM) cv12.setBaseAddress(baseM);
                    long stepN = isSelfN ? sizeN : 0, cursorN = baseN; if (!isSelfN) cv13.setBaseAddress(baseN);
                    long stepO = isSelfO ? sizeO : 0, cursorO = baseO; if (!isSelfO) cv14.setBaseAddress(baseO);
                    long stepP = isSelfP ? sizeP : 0, cursorP = baseP; if (!isSelfP) cv15.setBaseAddress(baseP);
                    long stepQ = isSelfQ ? sizeQ : 0, cursorQ = baseQ; if (!isSelfQ) cv16.setBaseAddress(baseQ);
                    long stepR = isSelfR ? sizeR : 0, cursorR = baseR; if (!isSelfR) cv17.setBaseAddress(baseR);
                    long stepS = isSelfS ? sizeS : 0, cursorS = baseS; if (!isSelfS) cv18.setBaseAddress(baseS);
                    long stepT = isSelfT ? sizeT : 0, cursorT = baseT; if (!isSelfT) cv19.setBaseAddress(baseT);
                    long stepU = isSelfU ? sizeU : 0, cursorU = baseU; if (!isSelfU) cv20.setBaseAddress(baseU);
                    long stepV = isSelfV ? sizeV : 0, cursorV = baseV; if (!isSelfV) cv21.setBaseAddress(baseV);
                    long stepW = isSelfW ? sizeW : 0, cursorW = baseW; if (!isSelfW) cv22.setBaseAddress(baseW);
                    long stepX = isSelfX ? sizeX : 0, cursorX = baseX; if (!isSelfX) cv23.setBaseAddress(baseX);
                    long stepY = isSelfY ? sizeY : 0, cursorY = baseY; if (!isSelfY) cv24.setBaseAddress(baseY);
                    long stepZ = isSelfZ ? sizeZ : 0, cursorZ = baseZ; if (!isSelfZ) cv25.setBaseAddress(baseZ);

                    // The same 26 view objects are rebound for every entity. A view kept past one
                    // callback invocation will point at a later entity's data, or at a table that
                    // is no longer current.
                    for (int i = 0; i < count; i++) {
                        // Entity ids are a contiguous array of 64-bit values parallel to the
                        // component columns, indexed by the same i.
                        long entityId = entities.getAtIndex(ValueLayout.JAVA_LONG, i);
                        // Only self-owned fields move per entity. Shared views keep the address
                        // set before this loop.
                        if (isSelfA) cv0.setBaseAddress(cursorA);
                        if (isSelfB) cv1.setBaseAddress(cursorB);
                        if (isSelfC) cv2.setBaseAddress(cursorC);
                        if (isSelfD) cv3.setBaseAddress(cursorD);
                        if (isSelfE) cv4.setBaseAddress(cursorE);
                        if (isSelfF) cv5.setBaseAddress(cursorF);
                        if (isSelfG) cv6.setBaseAddress(cursorG);
                        if (isSelfH) cv7.setBaseAddress(cursorH);
                        if (isSelfI) cv8.setBaseAddress(cursorI);
                        if (isSelfJ) cv9.setBaseAddress(cursorJ);
                        if (isSelfK) cv10.setBaseAddress(cursorK);
                        if (isSelfL) cv11.setBaseAddress(cursorL);
                        if (isSelfM) cv12.setBaseAddress(cursorM);
                        if (isSelfN) cv13.setBaseAddress(cursorN);
                        if (isSelfO) cv14.setBaseAddress(cursorO);
                        if (isSelfP) cv15.setBaseAddress(cursorP);
                        if (isSelfQ) cv16.setBaseAddress(cursorQ);
                        if (isSelfR) cv17.setBaseAddress(cursorR);
                        if (isSelfS) cv18.setBaseAddress(cursorS);
                        if (isSelfT) cv19.setBaseAddress(cursorT);
                        if (isSelfU) cv20.setBaseAddress(cursorU);
                        if (isSelfV) cv21.setBaseAddress(cursorV);
                        if (isSelfW) cv22.setBaseAddress(cursorW);
                        if (isSelfX) cv23.setBaseAddress(cursorX);
                        if (isSelfY) cv24.setBaseAddress(cursorY);
                        if (isSelfZ) cv25.setBaseAddress(cursorZ);

                        callback.accept(entityId, cv0, cv1, cv2, cv3, cv4, cv5, cv6, cv7, cv8, cv9, cv10, cv11, cv12, cv13, cv14, cv15, cv16, cv17, cv18, cv19, cv20, cv21, cv22, cv23, cv24, cv25);

                        // Self-owned cursors advance by one element per entity, while shared ones
                        // have a step of 0 and stay put. For example, with sizeA = 12 and baseA =
                        // 0x1000, entity i = 2 reads A at 0x1000 + 2 * 12 = 0x1018.
                        cursorA += stepA; cursorB += stepB; cursorC += stepC; cursorD += stepD; cursorE += stepE; cursorF += stepF; cursorG += stepG; cursorH += stepH; cursorI += stepI; cursorJ += stepJ; cursorK += stepK; cursorL += stepL; cursorM += stepM; cursorN += stepN; cursorO += stepO; cursorP += stepP; cursorQ += stepQ; cursorR += stepR; cursorS += stepS; cursorT += stepT; cursorU += stepU; cursorV += stepV; cursorW += stepW; cursorX += stepX; cursorY += stepY; cursorZ += stepZ;
                    }
                }
            } finally {
                // Runs even when the callback throws, so every enterIteration is matched by
                // exactly one exitIteration.
                this.world.viewCache().exitIteration();
            }
        }
    }
}
