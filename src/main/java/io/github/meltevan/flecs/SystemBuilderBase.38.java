package io.github.meltevan.flecs;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;

public abstract class SystemBuilderBase extends QueryTermBuilder<SystemBuilder> {

    protected final MemorySegment desc;

    /**
     * Builds a system whose run callback passes each matched entity id and 17 mutable component
     * views to viewCallback. Writes made through a view land directly in the component storage.
     */
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q,
            VA extends ComponentView, VB extends ComponentView, VC extends ComponentView,
            VD extends ComponentView, VE extends ComponentView, VF extends ComponentView, VG extends ComponentView,
            VH extends ComponentView, VI extends ComponentView, VJ extends ComponentView,
            VK extends ComponentView, VL extends ComponentView, VM extends ComponentView, VN extends ComponentView,
            VO extends ComponentView, VP extends ComponentView, VQ extends ComponentView>
    FlecsSystem eachView(Class<A> ca, Class<B> cb, Class<C> cc, Class<D> cd, Class<E> ce, Class<F> cf, Class<G> cg, Class<H> ch,
                         Class<I> ci, Class<J> cj, Class<K> ck, Class<L> cl, Class<M> cm, Class<N> cn,
                         Class<O> co, Class<P> cp, Class<Q> cq,
                         ComponentView17WithEntityCallback<VA, VB, VC, VD, VE, VF, VG, VH, VI, VJ, VK, VL, VM, VN, VO, VP, VQ> viewCallback) {
        // Components are resolved once while the system is built, not on every run.
        Component<?> rawA = world.componentRegistry().getComponent(ca);
        Component<?> rawB = world.componentRegistry().getComponent(cb);
        Component<?> rawC = world.componentRegistry().getComponent(cc);
        Component<?> rawD = world.componentRegistry().getComponent(cd);
        Component<?> rawE = world.componentRegistry().getComponent(ce);
        Component<?> rawF = world.componentRegistry().getComponent(cf);
        Component<?> rawG = world.componentRegistry().getComponent(cg);
        Component<?> rawH = world.componentRegistry().getComponent(ch);
        Component<?> rawI = world.componentRegistry().getComponent(ci);
        Component<?> rawJ = world.componentRegistry().getComponent(cj);
        Component<?> rawK = world.componentRegistry().getComponent(ck);
        Component<?> rawL = world.componentRegistry().getComponent(cl);
        Component<?> rawM = world.componentRegistry().getComponent(cm);
        Component<?> rawN = world.componentRegistry().getComponent(cn);
        Component<?> rawO = world.componentRegistry().getComponent(co);
        Component<?> rawP = world.componentRegistry().getComponent(cp);
        Component<?> rawQ = world.componentRegistry().getComponent(cq);

        // Byte sizes are captured here so the run callback only does pointer arithmetic per row.
        long sizeA = rawA.size(); long sizeB = rawB.size(); long sizeC = rawC.size(); long sizeD = rawD.size();
        long sizeE = rawE.size(); long sizeF = rawF.size(); long sizeG = rawG.size(); long sizeH = rawH.size();
        long sizeI = rawI.size(); long sizeJ = rawJ.size(); long sizeK = rawK.size(); long sizeL = rawL.size();
        long sizeM = rawM.size(); long sizeN = rawN.size(); long sizeO = rawO.size(); long sizeP = rawP.size();
        long sizeQ = rawQ.size();

        // The native callback lives in the world's arena, so it stays valid for as long as that
        // arena does.
        MemorySegment runStub = ecs_run_action_t.allocate(iterSegment -> {
            Iter iter = iterFor(iterSegment);
            World w = iter.world();
            // Iteration state is entered before any view is taken and left in the finally block,
            // so it stays balanced even when the callback throws.
            w.viewCache().enterIteration();
            try {
                // The same 17 views are reused for every row of every batch and only their base
                // address moves. The callback must not keep a view past its own call, since it
                // will point at a later row.
                VA vA = (VA) w.viewCache().acquireComponentMutView(ca);
                VB vB = (VB) w.viewCache().acquireComponentMutView(cb);
                VC vC = (VC) w.viewCache().acquireComponentMutView(cc);
                VD vD = (VD) w.viewCache().acquireComponentMutView(cd);
                VE vE = (VE) w.viewCache().acquireComponentMutView(ce);
                VF vF = (VF) w.viewCache().acquireComponentMutView(cf);
                VG vG = (VG) w.viewCache().acquireComponentMutView(cg);
                VH vH = (VH) w.viewCache().acquireComponentMutView(ch);
                VI vI = (VI) w.viewCache().acquireComponentMutView(ci);
                VJ vJ = (VJ) w.viewCache().acquireComponentMutView(cj);
                VK vK = (VK) w.viewCache().acquireComponentMutView(ck);
                VL vL = (VL) w.viewCache().acquireComponentMutView(cl);
                VM vM = (VM) w.viewCache().acquireComponentMutView(cm);
                VN vN = (VN) w.viewCache().acquireComponentMutView(cn);
                VO vO = (VO) w.viewCache().acquireComponentMutView(co);
                VP vP = (VP) w.viewCache().acquireComponentMutView(cp);
                VQ vQ = (VQ) w.viewCache().acquireComponentMutView(cq);
                // Each step of the iterator is one batch of rows that share a table layout. A
                // batch with a count of zero skips the row loop.
                while (flecs_h.ecs_iter_next(iterSegment)) {
                    // Entity ids are 64-bit values indexed by row, matching the row order of the
                    // self-owned fields.
                    MemorySegment eArr = ecs_iter_t.entities(iterSegment);
                    // Field indexes 0 to 16 follow the argument order ca to cq. The query terms
                    // must be declared in the same order, or a view reads another component's
                    // memory with the wrong size.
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
                    int c = ecs_iter_t.count(iterSegment);
                    // Ownership is checked per batch, since one field can be owned in one table
                    // and shared in another.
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
                    // A field that is not self-owned is matched on another entity, so every row
                    // shares one value. Its step is 0 and its view is pointed at it once per
                    // batch, not once per row.
                    long stepA = isSelfA ? sizeA : 0L; long curA = baseA;
                    if (!isSelfA) vA.setBaseAddress(baseA);
                    long stepB = isSelfB ? sizeB : 0L; long curB = baseB;
                    if (!isSelfB) vB.setBaseAddress(baseB);
                    long stepC = isSelfC ? sizeC : 0L; long curC = baseC;
                    if (!isSelfC) vC.setBaseAddress(baseC);
                    long stepD = isSelfD ? sizeD : 0L; long curD = baseD;
                    if (!isSelfD) vD.setBaseAddress(baseD);
                    long stepE = isSelfE ? sizeE : 0L; long curE = baseE;
                    if (!isSelfE) vE.setBaseAddress(baseE);
                    long stepF = isSelfF ? sizeF : 0L; long curF = baseF;
                    if (!isSelfF) vF.setBaseAddress(baseF);
                    long stepG = isSelfG ? sizeG : 0L; long curG = baseG;
                    if (!isSelfG) vG.setBaseAddress(baseG);
                    long stepH = isSelfH ? sizeH : 0L; long curH = baseH;
                    if (!isSelfH) vH.setBaseAddress(baseH);
                    long stepI = isSelfI ? sizeI : 0L; long curI = baseI;
                    if (!isSelfI) vI.setBaseAddress(baseI);
                    long stepJ = isSelfJ ? sizeJ : 0L; long curJ = baseJ;
                    if (!isSelfJ) vJ.setBaseAddress(baseJ);
                    long stepK = isSelfK ? sizeK : 0L; long curK = baseK;
                    if (!isSelfK) vK.setBaseAddress(baseK);
                    long stepL = isSelfL ? sizeL : 0L; long curL = baseL;
                    if (!isSelfL) vL.setBaseAddress(baseL);
                    long stepM = isSelfM ? sizeM : 0L; long curM = baseM;
                    if (!isSelfM) vM.setBaseAddress(baseM);
                    long stepN = isSelfN ? sizeN : 0L; long curN = baseN;
                    if (!isSelfN) vN.setBaseAddress(baseN);
                    long stepO = isSelfO ? sizeO : 0L; long curO = baseO;
                    if (!isSelfO) vO.setBaseAddress(baseO);
                    long stepP = isSelfP ? sizeP : 0L; long curP = baseP;
                    if (!isSelfP) vP.setBaseAddress(baseP);
                    long stepQ = isSelfQ ? sizeQ : 0L; long curQ = baseQ;
                    if (!isSelfQ) vQ.setBaseAddress(baseQ);
                    for (int i = 0; i < c; i++) {
                        long id = eArr.getAtIndex(ValueLayout.JAVA_LONG, i);
                        // Self-owned views are moved to the current row before each call. With
                        // sizeA = 8 and three rows, vA sees baseA, baseA + 8 and baseA + 16.
                        if (isSelfA) vA.setBaseAddress(curA); if (isSelfB) vB.setBaseAddress(curB);
                        if (isSelfC) vC.setBaseAddress(curC); if (isSelfD) vD.setBaseAddress(curD);
                        if (isSelfE) vE.setBaseAddress(curE); if (isSelfF) vF.setBaseAddress(curF);
                        if (isSelfG) vG.setBaseAddress(curG); if (isSelfH) vH.setBaseAddress(curH);
                        if (isSelfI) vI.setBaseAddress(curI); if (isSelfJ) vJ.setBaseAddress(curJ);
                        if (isSelfK) vK.setBaseAddress(curK); if (isSelfL) vL.setBaseAddress(curL);
                        if (isSelfM) vM.setBaseAddress(curM); if (isSelfN) vN.setBaseAddress(curN);
                        if (isSelfO) vO.setBaseAddress(curO); if (isSelfP) vP.setBaseAddress(curP);
                        if (isSelfQ) vQ.setBaseAddress(curQ);
                        viewCallback.accept(id, vA, vB, vC, vD, vE, vF, vG, vH, vI, vJ, vK, vL, vM, vN, vO, vP, vQ);
                        // Cursors advance after the callback, so row i always reads base + i *
                        // size. Shared fields stay put because their step is 0.
                        curA += stepA; curB += stepB; curC += stepC; curD += stepD; curE += stepE;
                        curF += stepF; curG += stepG; curH += stepH; curI += stepI; curJ += stepJ;
                        curK += stepK; curL += stepL; curM += stepM; curN += stepN; curO += stepO;
                        curP += stepP; curQ += stepQ;
                    }
                }
            } finally {
                w.viewCache().exitIteration();
            }
        }, world.arena());
        // The run callback drives the whole iteration itself, so the system's own loop is this
        // stub.
        ecs_system_desc_t.run(desc, runStub);
        // The system is created from desc as it stands, including the run callback set just above.
        return build();
    }

}
