package io.github.meltevan.flecs;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;

/**
 * Holds the owning world and the native query handle from which every iteration is started.
 */
public abstract class QueryBase {

    protected final World world;
    /**
     * Native query handle, passed together with world.worldSeg() to ecs_query_iter.
     */
    protected final MemorySegment querySeg;

    /**
     * Runs the callback once per matched row of a query with 28 component fields and passes one
     * view per field in argument order. Classes A to AB map to fields 0 to 27, and view types VA
     * to VAB take the same positions.
     */
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X, Y, Z, AA, AB, VA extends ComponentView, VB extends ComponentView, VC extends ComponentView, VD extends ComponentView, VE extends ComponentView, VF extends ComponentView, VG extends ComponentView, VH extends ComponentView, VI extends ComponentView, VJ extends ComponentView, VK extends ComponentView, VL extends ComponentView, VM extends ComponentView, VN extends ComponentView, VO extends ComponentView, VP extends ComponentView, VQ extends ComponentView, VR extends ComponentView, VS extends ComponentView, VT extends ComponentView, VU extends ComponentView, VV extends ComponentView, VW extends ComponentView, VX extends ComponentView, VY extends ComponentView, VZ extends ComponentView, VAA extends ComponentView, VAB extends ComponentView> void eachView(Class<A> componentClassA, Class<B> componentClassB, Class<C> componentClassC, Class<D> componentClassD, Class<E> componentClassE, Class<F> componentClassF, Class<G> componentClassG, Class<H> componentClassH, Class<I> componentClassI, Class<J> componentClassJ, Class<K> componentClassK, Class<L> componentClassL, Class<M> componentClassM, Class<N> componentClassN, Class<O> componentClassO, Class<P> componentClassP, Class<Q> componentClassQ, Class<R> componentClassR, Class<S> componentClassS, Class<T> componentClassT, Class<U> componentClassU, Class<V> componentClassV, Class<W> componentClassW, Class<X> componentClassX, Class<Y> componentClassY, Class<Z> componentClassZ, Class<AA> componentClassAA, Class<AB> componentClassAB, ComponentView28Callback<VA, VB, VC, VD, VE, VF, VG, VH, VI, VJ, VK, VL, VM, VN, VO, VP, VQ, VR, VS, VT, VU, VV, VW, VX, VY, VZ, VAA, VAB> callback) {
        // Checked first, before the query segment is handed to native code.
        checkDestroyed();
        // The confined arena holds the native iterator only for this call, and only the calling
        // thread may use it. The iterator segment is released when the try block exits.
        try (Arena tmpArena = Arena.ofConfined()) {
            final MemorySegment iterSeg = flecs_h.ecs_query_iter(tmpArena, world.worldSeg(), querySeg);
            // Address 0 is a native null pointer; the check keeps it from reaching ecs_iter_next.
            if (iterSeg.address() == 0) {
                throw new IllegalStateException("ecs_query_iter returned a null iterator");
            }
            final Component<?> componentA = world.componentRegistry().getComponent(componentClassA);
            final Component<?> componentB = world.componentRegistry().getComponent(componentClassB);
            final Component<?> componentC = world.componentRegistry().getComponent(componentClassC);
            final Component<?> componentD = world.componentRegistry().getComponent(componentClassD);
            final Component<?> componentE = world.componentRegistry().getComponent(componentClassE);
            final Component<?> componentF = world.componentRegistry().getComponent(componentClassF);
            final Component<?> componentG = world.componentRegistry().getComponent(componentClassG);
            final Component<?> componentH = world.componentRegistry().getComponent(componentClassH);
            final Component<?> componentI = world.componentRegistry().getComponent(componentClassI);
            final Component<?> componentJ = world.componentRegistry().getComponent(componentClassJ);
            final Component<?> componentK = world.componentRegistry().getComponent(componentClassK);
            final Component<?> componentL = world.componentRegistry().getComponent(componentClassL);
            final Component<?> componentM = world.componentRegistry().getComponent(componentClassM);
            final Component<?> componentN = world.componentRegistry().getComponent(componentClassN);
            final Component<?> componentO = world.componentRegistry().getComponent(componentClassO);
            final Component<?> componentP = world.componentRegistry().getComponent(componentClassP);
            final Component<?> componentQ = world.componentRegistry().getComponent(componentClassQ);
            final Component<?> componentR = world.componentRegistry().getComponent(componentClassR);
            final Component<?> componentS = world.componentRegistry().getComponent(componentClassS);
            final Component<?> componentT = world.componentRegistry().getComponent(componentClassT);
            final Component<?> componentU = world.componentRegistry().getComponent(componentClassU);
            final Component<?> componentV = world.componentRegistry().getComponent(componentClassV);
            final Component<?> componentW = world.componentRegistry().getComponent(componentClassW);
            final Component<?> componentX = world.componentRegistry().getComponent(componentClassX);
            final Component<?> componentY = world.componentRegistry().getComponent(componentClassY);
            final Component<?> componentZ = world.componentRegistry().getComponent(componentClassZ);
            final Component<?> componentAA = world.componentRegistry().getComponent(componentClassAA);
            final Component<?> componentAB = world.componentRegistry().getComponent(componentClassAB);
            // Sizes are read once, before any result is visited. Each size is used both as the
            // size passed to ecs_field_w_size and as the row stride for a self field.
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
            final long sizeS = componentS.size();
            final long sizeT = componentT.size();
            final long sizeU = componentU.size();
            final long sizeV = componentV.size();
            final long sizeW = componentW.size();
            final long sizeX = componentX.size();
            final long sizeY = componentY.size();
            final long sizeZ = componentZ.size();
            final long sizeAA = componentAA.size();
            final long sizeAB = componentAB.size();
            // enterIteration sits directly before the try so that the finally always pairs it with
            // exitIteration. A failure before this point, such as a null iterator or a failed
            // lookup, leaves the view cache untouched.
            world.viewCache().enterIteration();
            try {
                // Views are acquired once per call, not once per result or row, and are reused for
                // everything below. The cast is unchecked, so a view type that does not match what
                // the cache returns for this class is not caught here.
                final VA componentViewA = (VA) world.viewCache().acquireComponentMutView(componentClassA);
                final VB componentViewB = (VB) world.viewCache().acquireComponentMutView(componentClassB);
                final VC componentViewC = (VC) world.viewCache().acquireComponentMutView(componentClassC);
                final VD componentViewD = (VD) world.viewCache().acquireComponentMutView(componentClassD);
                final VE componentViewE = (VE) world.viewCache().acquireComponentMutView(componentClassE);
                final VF componentViewF = (VF) world.viewCache().acquireComponentMutView(componentClassF);
                final VG componentViewG = (VG) world.viewCache().acquireComponentMutView(componentClassG);
                final VH componentViewH = (VH) world.viewCache().acquireComponentMutView(componentClassH);
                final VI componentViewI = (VI) world.viewCache().acquireComponentMutView(componentClassI);
                final VJ componentViewJ = (VJ) world.viewCache().acquireComponentMutView(componentClassJ);
                final VK componentViewK = (VK) world.viewCache().acquireComponentMutView(componentClassK);
                final VL componentViewL = (VL) world.viewCache().acquireComponentMutView(componentClassL);
                final VM componentViewM = (VM) world.viewCache().acquireComponentMutView(componentClassM);
                final VN componentViewN = (VN) world.viewCache().acquireComponentMutView(componentClassN);
                final VO componentViewO = (VO) world.viewCache().acquireComponentMutView(componentClassO);
                final VP componentViewP = (VP) world.viewCache().acquireComponentMutView(componentClassP);
                final VQ componentViewQ = (VQ) world.viewCache().acquireComponentMutView(componentClassQ);
                final VR componentViewR = (VR) world.viewCache().acquireComponentMutView(componentClassR);
                final VS componentViewS = (VS) world.viewCache().acquireComponentMutView(componentClassS);
                final VT componentViewT = (VT) world.viewCache().acquireComponentMutView(componentClassT);
                final VU componentViewU = (VU) world.viewCache().acquireComponentMutView(componentClassU);
                final VV componentViewV = (VV) world.viewCache().acquireComponentMutView(componentClassV);
                final VW componentViewW = (VW) world.viewCache().acquireComponentMutView(componentClassW);
                final VX componentViewX = (VX) world.viewCache().acquireComponentMutView(componentClassX);
                final VY componentViewY = (VY) world.viewCache().acquireComponentMutView(componentClassY);
                final VZ componentViewZ = (VZ) world.viewCache().acquireComponentMutView(componentClassZ);
                final VAA componentViewAA = (VAA) world.viewCache().acquireComponentMutView(componentClassAA);
                final VAB componentViewAB = (VAB) world.viewCache().acquireComponentMutView(componentClassAB);
                // Each ecs_iter_next call moves to the next matched result; the loop ends when it
                // returns false.
                while (flecs_h.ecs_iter_next(iterSeg)) {
                    // The byte argument is the field index, so the order of the class arguments
                    // must match the query's term order: field N is read with the size of the Nth
                    // class. Bases are read again for every result because each result can come
                    // from a different table.
                    final long baseA = flecs_h.ecs_field_w_size(iterSeg, sizeA, (byte) 0).address();
                    final long baseB = flecs_h.ecs_field_w_size(iterSeg, sizeB, (byte) 1).address();
                    final long baseC = flecs_h.ecs_field_w_size(iterSeg, sizeC, (byte) 2).address();
                    final long baseD = flecs_h.ecs_field_w_size(iterSeg, sizeD, (byte) 3).address();
                    final long baseE = flecs_h.ecs_field_w_size(iterSeg, sizeE, (byte) 4).address();
                    final long baseF = flecs_h.ecs_field_w_size(iterSeg, sizeF, (byte) 5).address();
                    final long baseG = flecs_h.ecs_field_w_size(iterSeg, sizeG, (byte) 6).address();
                    final long baseH = flecs_h.ecs_field_w_size(iterSeg, sizeH, (byte) 7).address();
                    final long baseI = flecs_h.ecs_field_w_size(iterSeg, sizeI, (byte) 8).address();
                    final long baseJ = flecs_h.ecs_field_w_size(iterSeg, sizeJ, (byte) 9).address();
                    final long baseK = flecs_h.ecs_field_w_size(iterSeg, sizeK, (byte) 10).address();
                    final long baseL = flecs_h.ecs_field_w_size(iterSeg, sizeL, (byte) 11).address();
                    final long baseM = flecs_h.ecs_field_w_size(iterSeg, sizeM, (byte) 12).address();
                    final long baseN = flecs_h.ecs_field_w_size(iterSeg, sizeN, (byte) 13).address();
                    final long baseO = flecs_h.ecs_field_w_size(iterSeg, sizeO, (byte) 14).address();
                    final long baseP = flecs_h.ecs_field_w_size(iterSeg, sizeP, (byte) 15).address();
                    final long baseQ = flecs_h.ecs_field_w_size(iterSeg, sizeQ, (byte) 16).address();
                    final long baseR = flecs_h.ecs_field_w_size(iterSeg, sizeR, (byte) 17).address();
                    final long baseS = flecs_h.ecs_field_w_size(iterSeg, sizeS, (byte) 18).address();
                    final long baseT = flecs_h.ecs_field_w_size(iterSeg, sizeT, (byte) 19).address();
                    final long baseU = flecs_h.ecs_field_w_size(iterSeg, sizeU, (byte) 20).address();
                    final long baseV = flecs_h.ecs_field_w_size(iterSeg, sizeV, (byte) 21).address();
                    final long baseW = flecs_h.ecs_field_w_size(iterSeg, sizeW, (byte) 22).address();
                    final long baseX = flecs_h.ecs_field_w_size(iterSeg, sizeX, (byte) 23).address();
                    final long baseY = flecs_h.ecs_field_w_size(iterSeg, sizeY, (byte) 24).address();
                    final long baseZ = flecs_h.ecs_field_w_size(iterSeg, sizeZ, (byte) 25).address();
                    final long baseAA = flecs_h.ecs_field_w_size(iterSeg, sizeAA, (byte) 26).address();
                    final long baseAB = flecs_h.ecs_field_w_size(iterSeg, sizeAB, (byte) 27).address();
                    int count = ecs_iter_t.count(iterSeg);
                    // A result without a table still invokes the callback once
                    if (count == 0) {
                        MemorySegment tableSeg = ecs_iter_t.table(iterSeg);
                        if (tableSeg.address() == 0) {
                            count = 1;
                        }
                    }
                    // Self-ness is read per result because the same field can belong to the row's
                    // own entity in one result and be shared in another.
                    final boolean isSelfA = flecs_h.ecs_field_is_self(iterSeg, (byte) 0);
                    final boolean isSelfB = flecs_h.ecs_field_is_self(iterSeg, (byte) 1);
                    final boolean isSelfC = flecs_h.ecs_field_is_self(iterSeg, (byte) 2);
                    final boolean isSelfD = flecs_h.ecs_field_is_self(iterSeg, (byte) 3);
                    final boolean isSelfE = flecs_h.ecs_field_is_self(iterSeg, (byte) 4);
                    final boolean isSelfF = flecs_h.ecs_field_is_self(iterSeg, (byte) 5);
                    final boolean isSelfG = flecs_h.ecs_field_is_self(iterSeg, (byte) 6);
                    final boolean isSelfH = flecs_h.ecs_field_is_self(iterSeg, (byte) 7);
                    final boolean isSelfI = flecs_h.ecs_field_is_self(iterSeg, (byte) 8);
                    final boolean isSelfJ = flecs_h.ecs_field_is_self(iterSeg, (byte) 9);
                    final boolean isSelfK = flecs_h.ecs_field_is_self(iterSeg, (byte) 10);
                    final boolean isSelfL = flecs_h.ecs_field_is_self(iterSeg, (byte) 11);
                    final boolean isSelfM = flecs_h.ecs_field_is_self(iterSeg, (byte) 12);
                    final boolean isSelfN = flecs_h.ecs_field_is_self(iterSeg, (byte) 13);
                    final boolean isSelfO = flecs_h.ecs_field_is_self(iterSeg, (byte) 14);
                    final boolean isSelfP = flecs_h.ecs_field_is_self(iterSeg, (byte) 15);
                    final boolean isSelfQ = flecs_h.ecs_field_is_self(iterSeg, (byte) 16);
                    final boolean isSelfR = flecs_h.ecs_field_is_self(iterSeg, (byte) 17);
                    final boolean isSelfS = flecs_h.ecs_field_is_self(iterSeg, (byte) 18);
                    final boolean isSelfT = flecs_h.ecs_field_is_self(iterSeg, (byte) 19);
                    final boolean isSelfU = flecs_h.ecs_field_is_self(iterSeg, (byte) 20);
                    final boolean isSelfV = flecs_h.ecs_field_is_self(iterSeg, (byte) 21);
                    final boolean isSelfW = flecs_h.ecs_field_is_self(iterSeg, (byte) 22);
                    final boolean isSelfX = flecs_h.ecs_field_is_self(iterSeg, (byte) 23);
                    final boolean isSelfY = flecs_h.ecs_field_is_self(iterSeg, (byte) 24);
                    final boolean isSelfZ = flecs_h.ecs_field_is_self(iterSeg, (byte) 25);
                    final boolean isSelfAA = flecs_h.ecs_field_is_self(iterSeg, (byte) 26);
                    final boolean isSelfAB = flecs_h.ecs_field_is_self(iterSeg, (byte) 27);
                    // Shared (non-self) fields keep one fixed address for every row
                    final long stepA = isSelfA ? sizeA : 0L;
                    long currentAddressA = baseA;
                    // A shared view is rebased once per result here rather than once per row,
                    // since its address never moves inside the row loop.
                    if (!isSelfA) {
                        componentViewA.setBaseAddress(baseA);
                    }
                    final long stepB = isSelfB ? sizeB : 0L;
                    long currentAddressB = baseB;
                    if (!isSelfB) {
                        componentViewB.setBaseAddress(baseB);
                    }
                    final long stepC = isSelfC ? sizeC : 0L;
                    long currentAddressC = baseC;
                    if (!isSelfC) {
                        componentViewC.setBaseAddress(baseC);
                    }
                    final long stepD = isSelfD ? sizeD : 0L;
                    long currentAddressD = baseD;
                    if (!isSelfD) {
                        componentViewD.setBaseAddress(baseD);
                    }
                    final long stepE = isSelfE ? sizeE : 0L;
                    long currentAddressE = baseE;
                    if (!isSelfE) {
                        componentViewE.setBaseAddress(baseE);
                    }
                    final long stepF = isSelfF ? sizeF : 0L;
                    long currentAddressF = baseF;
                    if (!isSelfF) {
                        componentViewF.setBaseAddress(baseF);
                    }
                    final long stepG = isSelfG ? sizeG : 0L;
                    long currentAddressG = baseG;
                    if (!isSelfG) {
                        componentViewG.setBaseAddress(baseG);
                    }
                    final long stepH = isSelfH ? sizeH : 0L;
                    long currentAddressH = baseH;
                    if (!isSelfH) {
                        componentViewH.setBaseAddress(baseH);
                    }
                    final long stepI = isSelfI ? sizeI : 0L;
                    long currentAddressI = baseI;
                    if (!isSelfI) {
                        componentViewI.setBaseAddress(baseI);
                    }
                    final long stepJ = isSelfJ ? sizeJ : 0L;
                    long currentAddressJ = baseJ;
                    if (!isSelfJ) {
                        componentViewJ.setBaseAddress(baseJ);
                    }
                    final long stepK = isSelfK ? sizeK : 0L;
                    long currentAddressK = baseK;
                    if (!isSelfK) {
                        componentViewK.setBaseAddress(baseK);
                    }
                    final long stepL = isSelfL ? sizeL : 0L;
                    long currentAddressL = baseL;
                    if (!isSelfL) {
                        componentViewL.setBaseAddress(baseL);
                    }
                    final long stepM = isSelfM ? sizeM : 0L;
                    long currentAddressM = baseM;
                    if (!isSelfM) {
                        componentViewM.setBaseAddress(baseM);
                    }
                    final long stepN = isSelfN ? sizeN : 0L;
                    long currentAddressN = baseN;
                    if (!isSelfN) {
                        componentViewN.setBaseAddress(baseN);
                    }
                    final long stepO = isSelfO ? sizeO : 0L;
                    long currentAddressO = baseO;
                    if (!isSelfO) {
                        componentViewO.setBaseAddress(baseO);
                    }
                    final long stepP = isSelfP ? sizeP : 0L;
                    long currentAddressP = baseP;
                    if (!isSelfP) {
                        componentViewP.setBaseAddress(baseP);
                    }
                    final long stepQ = isSelfQ ? sizeQ : 0L;
                    long currentAddressQ = baseQ;
                    if (!isSelfQ) {
                        componentViewQ.setBaseAddress(baseQ);
                    }
                    final long stepR = isSelfR ? sizeR : 0L;
                    long currentAddressR = baseR;
                    if (!isSelfR) {
                        componentViewR.setBaseAddress(baseR);
                    }
                    final long stepS = isSelfS ? sizeS : 0L;
                    long currentAddressS = baseS;
                    if (!isSelfS) {
                        componentViewS.setBaseAddress(baseS);
                    }
                    final long stepT = isSelfT ? sizeT : 0L;
                    long currentAddressT = baseT;
                    if (!isSelfT) {
                        componentViewT.setBaseAddress(baseT);
                    }
                    final long stepU = isSelfU ? sizeU : 0L;
                    long currentAddressU = baseU;
                    if (!isSelfU) {
                        componentViewU.setBaseAddress(baseU);
                    }
                    final long stepV = isSelfV ? sizeV : 0L;
                    long currentAddressV = baseV;
                    if (!isSelfV) {
                        componentViewV.setBaseAddress(baseV);
                    }
                    final long stepW = isSelfW ? sizeW : 0L;
                    long currentAddressW = baseW;
                    if (!isSelfW) {
                        componentViewW.setBaseAddress(baseW);
                    }
                    final long stepX = isSelfX ? sizeX : 0L;
                    long currentAddressX = baseX;
                    if (!isSelfX) {
                        componentViewX.setBaseAddress(baseX);
                    }
                    final long stepY = isSelfY ? sizeY : 0L;
                    long currentAddressY = baseY;
                    if (!isSelfY) {
                        componentViewY.setBaseAddress(baseY);
                    }
                    final long stepZ = isSelfZ ? sizeZ : 0L;
                    long currentAddressZ = baseZ;
                    if (!isSelfZ) {
                        componentViewZ.setBaseAddress(baseZ);
                    }
                    final long stepAA = isSelfAA ? sizeAA : 0L;
                    long currentAddressAA = baseAA;
                    if (!isSelfAA) {
                        componentViewAA.setBaseAddress(baseAA);
                    }
                    final long stepAB = isSelfAB ? sizeAB : 0L;
                    long currentAddressAB = baseAB;
                    if (!isSelfAB) {
                        componentViewAB.setBaseAddress(baseAB);
                    }
                    // Self views are rebased before the callback and the addresses are advanced
                    // only after it, so row 0 is read at the field base. Advancing first would
                    // skip row 0 and read one stride past the last row.
                    for (int i = 0; i < count; i++) {
                        if (isSelfA) componentViewA.setBaseAddress(currentAddressA);
                        if (isSelfB) componentViewB.setBaseAddress(currentAddressB);
                        if (isSelfC) componentViewC.setBaseAddress(currentAddressC);
                        if (isSelfD) componentViewD.setBaseAddress(currentAddressD);
                        if (isSelfE) componentViewE.setBaseAddress(currentAddressE);
                        if (isSelfF) componentViewF.setBaseAddress(currentAddressF);
                        if (isSelfG) componentViewG.setBaseAddress(currentAddressG);
                        if (isSelfH) componentViewH.setBaseAddress(currentAddressH);
                        if (isSelfI) componentViewI.setBaseAddress(currentAddressI);
                        if (isSelfJ) componentViewJ.setBaseAddress(currentAddressJ);
                        if (isSelfK) componentViewK.setBaseAddress(currentAddressK);
                        if (isSelfL) componentViewL.setBaseAddress(currentAddressL);
                        if (isSelfM) componentViewM.setBaseAddress(currentAddressM);
                        if (isSelfN) componentViewN.setBaseAddress(currentAddressN);
                        if (isSelfO) componentViewO.setBaseAddress(currentAddressO);
                        if (isSelfP) componentViewP.setBaseAddress(currentAddressP);
                        if (isSelfQ) componentViewQ.setBaseAddress(currentAddressQ);
                        if (isSelfR) componentViewR.setBaseAddress(currentAddressR);
                        if (isSelfS) componentViewS.setBaseAddress(currentAddressS);
                        if (isSelfT) componentViewT.setBaseAddress(currentAddressT);
                        if (isSelfU) componentViewU.setBaseAddress(currentAddressU);
                        if (isSelfV) componentViewV.setBaseAddress(currentAddressV);
                        if (isSelfW) componentViewW.setBaseAddress(currentAddressW);
                        if (isSelfX) componentViewX.setBaseAddress(currentAddressX);
                        if (isSelfY) componentViewY.setBaseAddress(currentAddressY);
                        if (isSelfZ) componentViewZ.setBaseAddress(currentAddressZ);
                        if (isSelfAA) componentViewAA.setBaseAddress(currentAddressAA);
                        if (isSelfAB) componentViewAB.setBaseAddress(currentAddressAB);
                        // The same 28 view objects are passed on every call, and only their base
                        // addresses change between rows. A view kept after the callback returns
                        // points at whichever row was set last, not the row it was received for.
                        callback.accept(componentViewA, componentViewB, componentViewC, componentViewD, componentViewE, componentViewF, componentViewG, componentViewH, componentViewI, componentViewJ, componentViewK, componentViewL, componentViewM, componentViewN, componentViewO, componentViewP, componentViewQ, componentViewR, componentViewS, componentViewT, componentViewU, componentViewV, componentViewW, componentViewX, componentViewY, componentViewZ, componentViewAA, componentViewAB);
                        // The step is 0 for shared fields, so only self fields move. Addresses
                        // advanced past the last row are never read.
                        currentAddressA += stepA;
                        currentAddressB += stepB;
                        currentAddressC += stepC;
                        currentAddressD += stepD;
                        currentAddressE += stepE;
                        currentAddressF += stepF;
                        currentAddressG += stepG;
                        currentAddressH += stepH;
                        currentAddressI += stepI;
                        currentAddressJ += stepJ;
                        currentAddressK += stepK;
                        currentAddressL += stepL;
                        currentAddressM += stepM;
                        currentAddressN += stepN;
                        currentAddressO += stepO;
                        currentAddressP += stepP;
                        currentAddressQ += stepQ;
                        currentAddressR += stepR;
                        currentAddressS += stepS;
                        currentAddressT += stepT;
                        currentAddressU += stepU;
                        currentAddressV += stepV;
                        currentAddressW += stepW;
                        currentAddressX += stepX;
                        currentAddressY += stepY;
                        currentAddressZ += stepZ;
                        currentAddressAA += stepAA;
                        currentAddressAB += stepAB;
                    }
                }
            } finally {
                // Runs even when the callback throws, so the view cache leaves its iteration state
                // on every exit path.
                world.viewCache().exitIteration();
            }
        }
    }
}
