package io.github.meltevan.flecs;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;

/**
 * Query iteration helpers that walk matched entities and hand their component views to a callback or predicate.
 */
public abstract class QueryBase {

    protected final World world;
    protected final MemorySegment querySeg;

    /**
     * Calls the callback once per matched row, passing the iterator wrapper, the row index within
     * the current batch and twelve component views. The classes must follow the query's term
     * order, because class A is read from field 0, class B from field 1, and so on up to field 11.
     * The views are reused and moved to each new row, so a view kept after the callback returns
     * will point at a later row.
     */
    public <A, B, C, D, E, F, G, H, I, J, K, L,
            VA extends ComponentView, VB extends ComponentView, VC extends ComponentView, VD extends ComponentView, VE extends ComponentView, VF extends ComponentView,
            VG extends ComponentView, VH extends ComponentView, VI extends ComponentView, VJ extends ComponentView, VK extends ComponentView, VL extends ComponentView>
    void eachView(Class<A> componentClassA, Class<B> componentClassB, Class<C> componentClassC, Class<D> componentClassD, Class<E> componentClassE, Class<F> componentClassF,
                  Class<G> componentClassG, Class<H> componentClassH, Class<I> componentClassI, Class<J> componentClassJ, Class<K> componentClassK, Class<L> componentClassL,
                  ComponentView12WithIterCallback<VA, VB, VC, VD, VE, VF, VG, VH, VI, VJ, VK, VL> callback) {
        // Rejects use after the query has been destroyed, before any native call is made.
        checkDestroyed();
        // The iterator struct lives in this confined arena, so it is freed when the method ends
        // and must stay on the calling thread.
        try (Arena tmpArena = Arena.ofConfined()) {
            MemorySegment iterSeg = flecs_h.ecs_query_iter(tmpArena, world.worldSeg(), querySeg);
            // A zero address means there is no iterator, so the method fails fast instead of
            // reading native memory at 0.
            if (iterSeg.address() == 0) throw new IllegalStateException("ecs_query_iter returned a null iterator");
            Component<?> cA = world.componentRegistry().getComponent(componentClassA), cB = world.componentRegistry().getComponent(componentClassB), cC = world.componentRegistry().getComponent(componentClassC), cD = world.componentRegistry().getComponent(componentClassD), cE = world.componentRegistry().getComponent(componentClassE), cF = world.componentRegistry().getComponent(componentClassF);
            Component<?> cG = world.componentRegistry().getComponent(componentClassG), cH = world.componentRegistry().getComponent(componentClassH), cI = world.componentRegistry().getComponent(componentClassI), cJbis = world.componentRegistry().getComponent(componentClassJ), cK = world.componentRegistry().getComponent(componentClassK), cL = world.componentRegistry().getComponent(componentClassL);
            long sA = cA.size(), sB = cB.size(), sC = cC.size(), sD = cD.size(), sE = cE.size(), sF = cF.size();
            long sG = cG.size(), sH = cH.size(), sI = cI.size(), sJ = cJbis.size(), sK = cK.size(), sL = cL.size();
            // Views must only be acquired between enterIteration and exitIteration. The finally
            // block keeps the two calls paired even when the callback throws.
            world.viewCache().enterIteration();
            try {
                // These casts are unchecked because of erasure. If the view type for a class is
                // wrong, the ClassCastException is thrown inside the callback, not here.
                VA rA = (VA) world.viewCache().acquireComponentMutView(componentClassA); VB rB = (VB) world.viewCache().acquireComponentMutView(componentClassB); VC rC = (VC) world.viewCache().acquireComponentMutView(componentClassC); VD rD = (VD) world.viewCache().acquireComponentMutView(componentClassD);
                VE rE = (VE) world.viewCache().acquireComponentMutView(componentClassE); VF rF = (VF) world.viewCache().acquireComponentMutView(componentClassF); VG rG = (VG) world.viewCache().acquireComponentMutView(componentClassG); VH rH = (VH) world.viewCache().acquireComponentMutView(componentClassH);
                VI rI = (VI) world.viewCache().acquireComponentMutView(componentClassI); VJ rJ = (VJ) world.viewCache().acquireComponentMutView(componentClassJ); VK rK = (VK) world.viewCache().acquireComponentMutView(componentClassK); VL rL = (VL) world.viewCache().acquireComponentMutView(componentClassL);
                Iter biter = new Iter(iterSeg, world);
                while (flecs_h.ecs_iter_next(iterSeg)) {
                    biter.setIterSeg(iterSeg);
                    // Field pointers and row count belong to the current batch only, so they are
                    // fetched again after every ecs_iter_next.
                    long base_A = flecs_h.ecs_field_w_size(iterSeg, sA, (byte) 0).address(), base_B = flecs_h.ecs_field_w_size(iterSeg, sB, (byte) 1).address(), base_C = flecs_h.ecs_field_w_size(iterSeg, sC, (byte) 2).address(), base_D = flecs_h.ecs_field_w_size(iterSeg, sD, (byte) 3).address(), base_E = flecs_h.ecs_field_w_size(iterSeg, sE, (byte) 4).address(), base_F = flecs_h.ecs_field_w_size(iterSeg, sF, (byte) 5).address();
                    long base_G = flecs_h.ecs_field_w_size(iterSeg, sG, (byte) 6).address(), base_H = flecs_h.ecs_field_w_size(iterSeg, sH, (byte) 7).address(), base_I = flecs_h.ecs_field_w_size(iterSeg, sI, (byte) 8).address(), base_J = flecs_h.ecs_field_w_size(iterSeg, sJ, (byte) 9).address(), base_K = flecs_h.ecs_field_w_size(iterSeg, sK, (byte) 10).address(), base_L = flecs_h.ecs_field_w_size(iterSeg, sL, (byte) 11).address();
                    // Count can be 0, in which case the batch yields no callbacks.
                    int count = ecs_iter_t.count(iterSeg);
                    boolean isSelfA = flecs_h.ecs_field_is_self(iterSeg, (byte) 0), isSelfB = flecs_h.ecs_field_is_self(iterSeg, (byte) 1), isSelfC = flecs_h.ecs_field_is_self(iterSeg, (byte) 2), isSelfD = flecs_h.ecs_field_is_self(iterSeg, (byte) 3), isSelfE = flecs_h.ecs_field_is_self(iterSeg, (byte) 4), isSelfF = flecs_h.ecs_field_is_self(iterSeg, (byte) 5);
                    boolean isSelfG = flecs_h.ecs_field_is_self(iterSeg, (byte) 6), isSelfH = flecs_h.ecs_field_is_self(iterSeg, (byte) 7), isSelfI = flecs_h.ecs_field_is_self(iterSeg, (byte) 8), isSelfJ = flecs_h.ecs_field_is_self(iterSeg, (byte) 9), isSelfK = flecs_h.ecs_field_is_self(iterSeg, (byte) 10), isSelfL = flecs_h.ecs_field_is_self(iterSeg, (byte) 11);
                    // A self field is stored per row, so its view moves by the component size on
                    // each row. A field that is not self holds one value shared by the whole
                    // batch, so its stride is 0. For example, with a 12-byte component, row 3
                    // reads base + 36.
                    long inA = isSelfA?sA:0, inB = isSelfB?sB:0, inC = isSelfC?sC:0, inD = isSelfD?sD:0, inE = isSelfE?sE:0, inF = isSelfF?sF:0;
                    long inG = isSelfG?sG:0, inH = isSelfH?sH:0, inI = isSelfI?sI:0, inJ = isSelfJ?sJ:0, inK = isSelfK?sK:0, inL = isSelfL?sL:0;
                    long curA=base_A, curB=base_B, curC=base_C, curD=base_D, curE=base_E, curF=base_F, curG=base_G, curH=base_H, curI=base_I, curJ=base_J, curK=base_K, curL=base_L;
                    // Shared fields are bound once per batch. Self fields are rebound inside the
                    // row loop instead.
                    if (!isSelfA) rA.setBaseAddress(base_A); if (!isSelfB) rB.setBaseAddress(base_B); if (!isSelfC) rC.setBaseAddress(base_C); if (!isSelfD) rD.setBaseAddress(base_D); if (!isSelfE) rE.setBaseAddress(base_E); if (!isSelfF) rF.setBaseAddress(base_F);
                    if (!isSelfG) rG.setBaseAddress(base_G); if (!isSelfH) rH.setBaseAddress(base_H); if (!isSelfI) rI.setBaseAddress(base_I); if (!isSelfJ) rJ.setBaseAddress(base_J); if (!isSelfK) rK.setBaseAddress(base_K); if (!isSelfL) rL.setBaseAddress(base_L);
                    for (int i = 0; i < count; i++) {
                        if (isSelfA) rA.setBaseAddress(curA); if (isSelfB) rB.setBaseAddress(curB); if (isSelfC) rC.setBaseAddress(curC); if (isSelfD) rD.setBaseAddress(curD); if (isSelfE) rE.setBaseAddress(curE); if (isSelfF) rF.setBaseAddress(curF);
                        if (isSelfG) rG.setBaseAddress(curG); if (isSelfH) rH.setBaseAddress(curH); if (isSelfI) rI.setBaseAddress(curI); if (isSelfJ) rJ.setBaseAddress(curJ); if (isSelfK) rK.setBaseAddress(curK); if (isSelfL) rL.setBaseAddress(curL);
                        callback.accept(biter, i, rA, rB, rC, rD, rE, rF, rG, rH, rI, rJ, rK, rL);
                        curA+=inA; curB+=inB; curC+=inC; curD+=inD; curE+=inE; curF+=inF; curG+=inG; curH+=inH; curI+=inI; curJ+=inJ; curK+=inK; curL+=inL;
                    }
                }
            } finally { world.viewCache().exitIteration(); }
        }
    }

    /**
     * Returns the id of the first matched entity whose views satisfy the predicate, or 0 if no row
     * does. The classes must follow the query's term order, as in eachView.
     */
    public <A, B, C, D, E, F, G, H, I, J, K, L,
            VA extends ComponentView, VB extends ComponentView, VC extends ComponentView, VD extends ComponentView, VE extends ComponentView, VF extends ComponentView,
            VG extends ComponentView, VH extends ComponentView, VI extends ComponentView, VJ extends ComponentView, VK extends ComponentView, VL extends ComponentView>
    long findView(Class<A> componentClassA, Class<B> componentClassB, Class<C> componentClassC, Class<D> componentClassD, Class<E> componentClassE, Class<F> componentClassF,
                  Class<G> componentClassG, Class<H> componentClassH, Class<I> componentClassI, Class<J> componentClassJ, Class<K> componentClassK, Class<L> componentClassL,
                  ComponentView12Predicate<VA, VB, VC, VD, VE, VF, VG, VH, VI, VJ, VK, VL> predicate) {
        // Rejects use after the query has been destroyed, before any native call is made.
        checkDestroyed();
        try (Arena tmpArena = Arena.ofConfined()) {
            MemorySegment iterSeg = flecs_h.ecs_query_iter(tmpArena, world.worldSeg(), querySeg);
            if (iterSeg.address() == 0) throw new IllegalStateException("ecs_query_iter returned a null iterator");

            Component<?> cA = world.componentRegistry().getComponent(componentClassA), cB = world.componentRegistry().getComponent(componentClassB), cC = world.componentRegistry().getComponent(componentClassC), cD = world.componentRegistry().getComponent(componentClassD), cE = world.componentRegistry().getComponent(componentClassE), cF = world.componentRegistry().getComponent(componentClassF);
            Component<?> cG = world.componentRegistry().getComponent(componentClassG), cH = world.componentRegistry().getComponent(componentClassH), cI = world.componentRegistry().getComponent(componentClassI), cJbis = world.componentRegistry().getComponent(componentClassJ), cK = world.componentRegistry().getComponent(componentClassK), cL = world.componentRegistry().getComponent(componentClassL);
            long sA = cA.size(), sB = cB.size(), sC = cC.size(), sD = cD.size(), sE = cE.size(), sF = cF.size();
            long sG = cG.size(), sH = cH.size(), sI = cI.size(), sJ = cJbis.size(), sK = cK.size(), sL = cL.size();

            world.viewCache().enterIteration();
            try {
                // The same acquire and cast rules as in eachView apply here.
                VA rA = (VA) world.viewCache().acquireComponentMutView(componentClassA); VB rB = (VB) world.viewCache().acquireComponentMutView(componentClassB); VC rC = (VC) world.viewCache().acquireComponentMutView(componentClassC); VD rD = (VD) world.viewCache().acquireComponentMutView(componentClassD);
                VE rE = (VE) world.viewCache().acquireComponentMutView(componentClassE); VF rF = (VF) world.viewCache().acquireComponentMutView(componentClassF); VG rG = (VG) world.viewCache().acquireComponentMutView(componentClassG); VH rH = (VH) world.viewCache().acquireComponentMutView(componentClassH);
                VI rI = (VI) world.viewCache().acquireComponentMutView(componentClassI); VJ rJ = (VJ) world.viewCache().acquireComponentMutView(componentClassJ); VK rK = (VK) world.viewCache().acquireComponentMutView(componentClassK); VL rL = (VL) world.viewCache().acquireComponentMutView(componentClassL);

                while (flecs_h.ecs_iter_next(iterSeg)) {
                    // Entity ids are 64-bit values, and row i here lines up with the cursor
                    // position of every self field.
                    MemorySegment entities = ecs_iter_t.entities(iterSeg);
                    long base_A = flecs_h.ecs_field_w_size(iterSeg, sA, (byte) 0).address(), base_B = flecs_h.ecs_field_w_size(iterSeg, sB, (byte) 1).address(), base_C = flecs_h.ecs_field_w_size(iterSeg, sC, (byte) 2).address(), base_D = flecs_h.ecs_field_w_size(iterSeg, sD, (byte) 3).address(), base_E = flecs_h.ecs_field_w_size(iterSeg, sE, (byte) 4).address(), base_F = flecs_h.ecs_field_w_size(iterSeg, sF, (byte) 5).address();
                    long base_G = flecs_h.ecs_field_w_size(iterSeg, sG, (byte) 6).address(), base_H = flecs_h.ecs_field_w_size(iterSeg, sH, (byte) 7).address(), base_I = flecs_h.ecs_field_w_size(iterSeg, sI, (byte) 8).address(), base_J = flecs_h.ecs_field_w_size(iterSeg, sJ, (byte) 9).address(), base_K = flecs_h.ecs_field_w_size(iterSeg, sK, (byte) 10).address(), base_L = flecs_h.ecs_field_w_size(iterSeg, sL, (byte) 11).address();
                    int count = ecs_iter_t.count(iterSeg);

                    boolean isSelfA = flecs_h.ecs_field_is_self(iterSeg, (byte) 0), isSelfB = flecs_h.ecs_field_is_self(iterSeg, (byte) 1), isSelfC = flecs_h.ecs_field_is_self(iterSeg, (byte) 2), isSelfD = flecs_h.ecs_field_is_self(iterSeg, (byte) 3), isSelfE = flecs_h.ecs_field_is_self(iterSeg, (byte) 4), isSelfF = flecs_h.ecs_field_is_self(iterSeg, (byte) 5);
                    boolean isSelfG = flecs_h.ecs_field_is_self(iterSeg, (byte) 6), isSelfH = flecs_h.ecs_field_is_self(iterSeg, (byte) 7), isSelfI = flecs_h.ecs_field_is_self(iterSeg, (byte) 8), isSelfJ = flecs_h.ecs_field_is_self(iterSeg, (byte) 9), isSelfK = flecs_h.ecs_field_is_self(iterSeg, (byte) 10), isSelfL = flecs_h.ecs_field_is_self(iterSeg, (byte) 11);

                    long inA = isSelfA ? sA : 0, inB = isSelfB ? sB : 0, inC = isSelfC ? sC : 0, inD = isSelfD ? sD : 0, inE = isSelfE ? sE : 0, inF = isSelfF ? sF : 0;
                    long inG = isSelfG ? sG : 0, inH = isSelfH ? sH : 0, inI = isSelfI ? sI : 0, inJ = isSelfJ ? sJ : 0, inK = isSelfK ? sK : 0, inL = isSelfL ? sL : 0;

                    long curA=base_A, curB=base_B, curC=base_C, curD=base_D, curE=base_E, curF=base_F, curG=base_G, curH=base_H, curI=base_I, curJ=base_J, curK=base_K, curL=base_L;

                    if (!isSelfA) rA.setBaseAddress(base_A); if (!isSelfB) rB.setBaseAddress(base_B); if (!isSelfC) rC.setBaseAddress(base_C); if (!isSelfD) rD.setBaseAddress(base_D); if (!isSelfE) rE.setBaseAddress(base_E); if (!isSelfF) rF.setBaseAddress(base_F);
                    if (!isSelfG) rG.setBaseAddress(base_G); if (!isSelfH) rH.setBaseAddress(base_H); if (!isSelfI) rI.setBaseAddress(base_I); if (!isSelfJ) rJ.setBaseAddress(base_J); if (!isSelfK) rK.setBaseAddress(base_K); if (!isSelfL) rL.setBaseAddress(base_L);

                    for (int i = 0; i < count; i++) {
                        if (isSelfA) rA.setBaseAddress(curA); if (isSelfB) rB.setBaseAddress(curB); if (isSelfC) rC.setBaseAddress(curC); if (isSelfD) rD.setBaseAddress(curD); if (isSelfE) rE.setBaseAddress(curE); if (isSelfF) rF.setBaseAddress(curF);
                        if (isSelfG) rG.setBaseAddress(curG); if (isSelfH) rH.setBaseAddress(curH); if (isSelfI) rI.setBaseAddress(curI); if (isSelfJ) rJ.setBaseAddress(curJ); if (isSelfK) rK.setBaseAddress(curK); if (isSelfL) rL.setBaseAddress(curL);

                        // The predicate gets no iterator or row index, so the matching entity is
                        // read from the entities array instead.
                        if (predicate.test(rA, rB, rC, rD, rE, rF, rG, rH, rI, rJ, rK, rL)) {
                            // Leaving before ecs_iter_next returns false skips the cleanup that a
                            // finished iteration does, so the iterator is finalised here before
                            // the early return.
                            flecs_h.ecs_iter_fini(iterSeg);
                            return entities.getAtIndex(ValueLayout.JAVA_LONG, i);
                        }
                        curA+=inA; curB+=inB; curC+=inC; curD+=inD; curE+=inE; curF+=inF;
                        curG+=inG; curH+=inH; curI+=inI; curJ+=inJ; curK+=inK; curL+=inL;
                    }
                }
            } finally {
                world.viewCache().exitIteration();
            }
        }
        // Returning 0 also covers a query that matches no tables at all.
        return 0L;
    }

}
