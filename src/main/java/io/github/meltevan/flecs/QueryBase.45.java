package io.github.meltevan.flecs;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;

public abstract class QueryBase {
    protected final World world;
    protected final MemorySegment querySeg;

    /**
     * Returns the id of the first matched entity for which the predicate is true, or 0 if none is.
     * Classes ca..cp map in order to query fields 0..15, so their order must match the query's
     * term order.
     */
    @SuppressWarnings("unchecked")
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P,
            VA extends ComponentView, VB extends ComponentView, VC extends ComponentView,
            VD extends ComponentView, VE extends ComponentView, VF extends ComponentView,
            VG extends ComponentView, VH extends ComponentView, VI extends ComponentView,
            VJ extends ComponentView, VK extends ComponentView, VL extends ComponentView,
            VM extends ComponentView, VN extends ComponentView, VO extends ComponentView,
            VP extends ComponentView> long findView(
                    Class<A> ca, Class<B> cb, Class<C> cc, Class<D> cd, Class<E> ce, Class<F> cf, Class<G> cg, Class<H> ch, Class<I> ci, Class<J> cj, Class<K> ck, Class<L> cl, Class<M> cm, Class<N> cn, Class<O> co, Class<P> cp, ComponentView16Predicate<VA, VB, VC, VD, VE, VF, VG, VH, VI, VJ, VK, VL, VM, VN, VO, VP> predicate) {
        // Rejects use after the query has been destroyed, before any native call touches querySeg.
        checkDestroyed();
        // The iterator struct is allocated in this confined arena and freed when the try block
        // exits, including on the early return.
        try (Arena tmpArena = Arena.ofConfined()) {
            MemorySegment iterSeg = flecs_h.ecs_query_iter(tmpArena, world.worldSeg(), querySeg);
            // A null iterator address means the native call failed. Continuing would dereference
            // address 0.
            if (iterSeg.address() == 0L)
                throw new IllegalStateException("ecs_query_iter returned a null iterator");

            var compA = world.componentRegistry().getComponent(ca);
            var compB = world.componentRegistry().getComponent(cb);
            var compC = world.componentRegistry().getComponent(cc);
            var compD = world.componentRegistry().getComponent(cd);
            var compE = world.componentRegistry().getComponent(ce);
            var compF = world.componentRegistry().getComponent(cf);
            var compG = world.componentRegistry().getComponent(cg);
            var compH = world.componentRegistry().getComponent(ch);
            var compI = world.componentRegistry().getComponent(ci);
            var compJ = world.componentRegistry().getComponent(cj);
            var compK = world.componentRegistry().getComponent(ck);
            var compL = world.componentRegistry().getComponent(cl);
            var compM = world.componentRegistry().getComponent(cm);
            var compN = world.componentRegistry().getComponent(cn);
            var compO = world.componentRegistry().getComponent(co);
            var compP = world.componentRegistry().getComponent(cp);

            // Sizes are read once, outside the loops. Each one serves both as the size passed to
            // ecs_field_w_size and as the stride between consecutive entities.
            long sizeA = compA.size();
            long sizeB = compB.size();
            long sizeC = compC.size();
            long sizeD = compD.size();
            long sizeE = compE.size();
            long sizeF = compF.size();
            long sizeG = compG.size();
            long sizeH = compH.size();
            long sizeI = compI.size();
            long sizeJ = compJ.size();
            long sizeK = compK.size();
            long sizeL = compL.size();
            long sizeM = compM.size();
            long sizeN = compN.size();
            long sizeO = compO.size();
            long sizeP = compP.size();

            // enterIteration and exitIteration are paired through the finally block, so the cache
            // leaves iteration mode even if the predicate throws.
            world.viewCache().enterIteration();
            try {
                // The same sixteen view objects are repositioned for every entity, so a predicate
                // must not keep a view after its call returns. It would then read whatever entity
                // the view points at later.
                VA viewA = (VA) world.viewCache().acquireComponentMutView(ca);
                VB viewB = (VB) world.viewCache().acquireComponentMutView(cb);
                VC viewC = (VC) world.viewCache().acquireComponentMutView(cc);
                VD viewD = (VD) world.viewCache().acquireComponentMutView(cd);
                VE viewE = (VE) world.viewCache().acquireComponentMutView(ce);
                VF viewF = (VF) world.viewCache().acquireComponentMutView(cf);
                VG viewG = (VG) world.viewCache().acquireComponentMutView(cg);
                VH viewH = (VH) world.viewCache().acquireComponentMutView(ch);
                VI viewI = (VI) world.viewCache().acquireComponentMutView(ci);
                VJ viewJ = (VJ) world.viewCache().acquireComponentMutView(cj);
                VK viewK = (VK) world.viewCache().acquireComponentMutView(ck);
                VL viewL = (VL) world.viewCache().acquireComponentMutView(cl);
                VM viewM = (VM) world.viewCache().acquireComponentMutView(cm);
                VN viewN = (VN) world.viewCache().acquireComponentMutView(cn);
                VO viewO = (VO) world.viewCache().acquireComponentMutView(co);
                VP viewP = (VP) world.viewCache().acquireComponentMutView(cp);

                while (flecs_h.ecs_iter_next(iterSeg)) {
                    MemorySegment entities = ecs_iter_t.entities(iterSeg);
                    // Base addresses are fetched again for every table, because each table the
                    // query matches stores its columns separately.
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
                    // Number of entities in the current table. The cursors below cover indices
                    // 0..count-1.
                    int count = ecs_iter_t.count(iterSeg);

                    // Whether each field comes from the entity itself or from a shared source.
                    // This decides whether the view advances per entity or stays fixed.
                    boolean selfA = flecs_h.ecs_field_is_self(iterSeg, (byte) 0);
                    boolean selfB = flecs_h.ecs_field_is_self(iterSeg, (byte) 1);
                    boolean selfC = flecs_h.ecs_field_is_self(iterSeg, (byte) 2);
                    boolean selfD = flecs_h.ecs_field_is_self(iterSeg, (byte) 3);
                    boolean selfE = flecs_h.ecs_field_is_self(iterSeg, (byte) 4);
                    boolean selfF = flecs_h.ecs_field_is_self(iterSeg, (byte) 5);
                    boolean selfG = flecs_h.ecs_field_is_self(iterSeg, (byte) 6);
                    boolean selfH = flecs_h.ecs_field_is_self(iterSeg, (byte) 7);
                    boolean selfI = flecs_h.ecs_field_is_self(iterSeg, (byte) 8);
                    boolean selfJ = flecs_h.ecs_field_is_self(iterSeg, (byte) 9);
                    boolean selfK = flecs_h.ecs_field_is_self(iterSeg, (byte) 10);
                    boolean selfL = flecs_h.ecs_field_is_self(iterSeg, (byte) 11);
                    boolean selfM = flecs_h.ecs_field_is_self(iterSeg, (byte) 12);
                    boolean selfN = flecs_h.ecs_field_is_self(iterSeg, (byte) 13);
                    boolean selfO = flecs_h.ecs_field_is_self(iterSeg, (byte) 14);
                    boolean selfP = flecs_h.ecs_field_is_self(iterSeg, (byte) 15);

                    // Shared (non-self) fields hold a single value for the whole table, so their view is set once and not advanced.
                    long stepA = selfA ? sizeA : 0L;
                    // For a self field the cursor moves by one element per entity. For example,
                    // with sizeA = 8 the entity at i = 3 reads baseA + 24. A shared field has step
                    // 0, so its cursor never moves.
                    long curA = baseA;
                    if (!selfA) viewA.setBaseAddress(baseA);

                    long stepB = selfB ? sizeB : 0L;
                    long curB = baseB;
                    if (!selfB) viewB.setBaseAddress(baseB);

                    long stepC = selfC ? sizeC : 0L;
                    long curC = baseC;
                    if (!selfC) viewC.setBaseAddress(baseC);

                    long stepD = selfD ? sizeD : 0L;
                    long curD = baseD;
                    if (!selfD) viewD.setBaseAddress(baseD);

                    long stepE = selfE ? sizeE : 0L;
                    long curE = baseE;
                    if (!selfE) viewE.setBaseAddress(baseE);

                    long stepF = selfF ? sizeF : 0L;
                    long curF = baseF;
                    if (!selfF) viewF.setBaseAddress(baseF);

                    long stepG = selfG ? sizeG : 0L;
                    long curG = baseG;
                    if (!selfG) viewG.setBaseAddress(baseG);

                    long stepH = selfH ? sizeH : 0L;
                    long curH = baseH;
                    if (!selfH) viewH.setBaseAddress(baseH);

                    long stepI = selfI ? sizeI : 0L;
                    long curI = baseI;
                    if (!selfI) viewI.setBaseAddress(baseI);

                    long stepJ = selfJ ? sizeJ : 0L;
                    long curJ = baseJ;
                    if (!selfJ) viewJ.setBaseAddress(baseJ);

                    long stepK = selfK ? sizeK : 0L;
                    long curK = baseK;
                    if (!selfK) viewK.setBaseAddress(baseK);

                    long stepL = selfL ? sizeL : 0L;
                    long curL = baseL;
                    if (!selfL) viewL.setBaseAddress(baseL);

                    long stepM = selfM ? sizeM : 0L;
                    long curM = baseM;
                    if (!selfM) viewM.setBaseAddress(baseM);

                    long stepN = selfN ? sizeN : 0L;
                    long curN = baseN;
                    if (!selfN) viewN.setBaseAddress(baseN);

                    long stepO = selfO ? sizeO : 0L;
                    long curO = baseO;
                    if (!selfO) viewO.setBaseAddress(baseO);

                    long stepP = selfP ? sizeP : 0L;
                    long curP = baseP;
                    if (!selfP) viewP.setBaseAddress(baseP);

                    // Only self fields are repositioned per entity. Shared views keep the address
                    // set once above.
                    for (int i = 0; i < count; i++) {
                        if (selfA) viewA.setBaseAddress(curA);
                        if (selfB) viewB.setBaseAddress(curB);
                        if (selfC) viewC.setBaseAddress(curC);
                        if (selfD) viewD.setBaseAddress(curD);
                        if (selfE) viewE.setBaseAddress(curE);
                        if (selfF) viewF.setBaseAddress(curF);
                        if (selfG) viewG.setBaseAddress(curG);
                        if (selfH) viewH.setBaseAddress(curH);
                        if (selfI) viewI.setBaseAddress(curI);
                        if (selfJ) viewJ.setBaseAddress(curJ);
                        if (selfK) viewK.setBaseAddress(curK);
                        if (selfL) viewL.setBaseAddress(curL);
                        if (selfM) viewM.setBaseAddress(curM);
                        if (selfN) viewN.setBaseAddress(curN);
                        if (selfO) viewO.setBaseAddress(curO);
                        if (selfP) viewP.setBaseAddress(curP);

                        if (predicate.test(viewA, viewB, viewC, viewD, viewE, viewF, viewG, viewH, viewI, viewJ, viewK, viewL, viewM, viewN, viewO, viewP)) {
                            // ecs_iter_next releases the iterator only once it returns false, so
                            // leaving the loop early must finish the iterator by hand.
                            flecs_h.ecs_iter_fini(iterSeg);
                            // The entities array holds 64-bit ids in the same order as the column
                            // rows, so index i names the entity whose data the views just showed.
                            return entities.getAtIndex(ValueLayout.JAVA_LONG, i);
                        }

                        curA += stepA;
                        curB += stepB;
                        curC += stepC;
                        curD += stepD;
                        curE += stepE;
                        curF += stepF;
                        curG += stepG;
                        curH += stepH;
                        curI += stepI;
                        curJ += stepJ;
                        curK += stepK;
                        curL += stepL;
                        curM += stepM;
                        curN += stepN;
                        curO += stepO;
                        curP += stepP;
                    }
                }
            } finally {
                world.viewCache().exitIteration();
            }
        }
        // 0 is returned when the iterator is exhausted without any predicate match.
        return 0;
    }

}
