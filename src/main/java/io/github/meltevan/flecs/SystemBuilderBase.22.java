package io.github.meltevan.flecs;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;

/**
 * Builds flecs systems whose callback receives reusable component views. Each view is pointed at
 * native column memory instead of copying component values.
 */
public abstract class SystemBuilderBase extends QueryTermBuilder<SystemBuilder> {
    protected final MemorySegment desc;

    // ---- view-based system with 13 components ----

    /**
     * Variant view-mode à 13 composants, avec callback {@link ComponentView13WithEntityCallback} :
     * l'id de l'entité est passé en plus des 13 vues.
     */
    @SuppressWarnings("unchecked")
    public <A, B, C, D, E, F, G, H, I, J, K, L, M,
            VA extends ComponentView, VB extends ComponentView, VC extends ComponentView,
            VD extends ComponentView, VE extends ComponentView, VF extends ComponentView,
            VG extends ComponentView, VH extends ComponentView, VI extends ComponentView,
            VJ extends ComponentView, VK extends ComponentView, VL extends ComponentView,
            VM extends ComponentView> FlecsSystem eachView(
            Class<A> clsA, Class<B> clsB, Class<C> clsC, Class<D> clsD,
            Class<E> clsE, Class<F> clsF, Class<G> clsG, Class<H> clsH,
            Class<I> clsI, Class<J> clsJ, Class<K> clsK, Class<L> clsL, Class<M> clsM,
            ComponentView13WithEntityCallback<VA, VB, VC, VD, VE, VF, VG, VH, VI, VJ, VK, VL, VM> callback) {
        // Components are resolved from the registry once, when the system is built, so each run
        // does no per-class lookup.
        var ca = world.componentRegistry().getComponent(clsA);  var cb = world.componentRegistry().getComponent(clsB);
        var cc = world.componentRegistry().getComponent(clsC);  var cd = world.componentRegistry().getComponent(clsD);
        var ce = world.componentRegistry().getComponent(clsE);  var cf = world.componentRegistry().getComponent(clsF);
        var cg = world.componentRegistry().getComponent(clsG);  var ch = world.componentRegistry().getComponent(clsH);
        var ci = world.componentRegistry().getComponent(clsI);  var cj = world.componentRegistry().getComponent(clsJ);
        var ck = world.componentRegistry().getComponent(clsK);  var cl = world.componentRegistry().getComponent(clsL);
        var cm = world.componentRegistry().getComponent(clsM);

        // Component sizes are captured here for the callback. Each size is passed to
        // ecs_field_w_size and also serves as the per-row stride for the matching view.
        long sA = ca.size(); long sB = cb.size(); long sC = cc.size(); long sD2 = cd.size();
        long sE2 = ce.size(); long sF = cf.size(); long sG = cg.size(); long sH = ch.size();
        long sI = ci.size(); long sJ = cj.size(); long sK2 = ck.size(); long sL = cl.size(); long sM = cm.size();

        // The upcall stub is allocated in the world's arena, so it stays valid only as long as
        // that arena, which must outlive the system.
        var callbackStub = ecs_run_action_t.allocate((iterSeg) -> {
            // The world is read from the iterator on every run rather than captured from the
            // builder.
            World sw = iterFor(iterSeg).world();
            // Every enterIteration is paired with the exitIteration in the finally block, so the
            // cache is released even if the callback throws.
            sw.viewCache().enterIteration();
            try {
                // One view per component is acquired for the whole run and rebased for each row. A
                // callback that keeps a view after returning will see it point at a later row.
                VA vA = (VA) sw.viewCache().acquireComponentMutView(clsA);
                VB vB = (VB) sw.viewCache().acquireComponentMutView(clsB);
                VC vC = (VC) sw.viewCache().acquireComponentMutView(clsC);
                VD vD = (VD) sw.viewCache().acquireComponentMutView(clsD);
                VE vE = (VE) sw.viewCache().acquireComponentMutView(clsE);
                VF vF = (VF) sw.viewCache().acquireComponentMutView(clsF);
                VG vG = (VG) sw.viewCache().acquireComponentMutView(clsG);
                VH vH = (VH) sw.viewCache().acquireComponentMutView(clsH);
                VI vI = (VI) sw.viewCache().acquireComponentMutView(clsI);
                VJ vJ = (VJ) sw.viewCache().acquireComponentMutView(clsJ);
                VK vK = (VK) sw.viewCache().acquireComponentMutView(clsK);
                VL vL = (VL) sw.viewCache().acquireComponentMutView(clsL);
                VM vM = (VM) sw.viewCache().acquireComponentMutView(clsM);

                // Each step covers one matched table. Base addresses and self flags are read again
                // each time, because they can differ from table to table.
                while (flecs_h.ecs_iter_next(iterSeg)) {
                    var entities = ecs_iter_t.entities(iterSeg);
                    // Field index n is read with the size of the nth class, so the query terms
                    // must follow the same order as clsA to clsM. The native field index parameter
                    // is a byte.
                    long baseA = flecs_h.ecs_field_w_size(iterSeg, sA,  (byte) 0).address();
                    long baseB = flecs_h.ecs_field_w_size(iterSeg, sB,  (byte) 1).address();
                    long baseC = flecs_h.ecs_field_w_size(iterSeg, sC,  (byte) 2).address();
                    long baseD = flecs_h.ecs_field_w_size(iterSeg, sD2, (byte) 3).address();
                    long baseE = flecs_h.ecs_field_w_size(iterSeg, sE2, (byte) 4).address();
                    long baseF = flecs_h.ecs_field_w_size(iterSeg, sF,  (byte) 5).address();
                    long baseG = flecs_h.ecs_field_w_size(iterSeg, sG,  (byte) 6).address();
                    long baseH = flecs_h.ecs_field_w_size(iterSeg, sH,  (byte) 7).address();
                    long baseI = flecs_h.ecs_field_w_size(iterSeg, sI,  (byte) 8).address();
                    long baseJ = flecs_h.ecs_field_w_size(iterSeg, sJ,  (byte) 9).address();
                    long baseK = flecs_h.ecs_field_w_size(iterSeg, sK2, (byte) 10).address();
                    long baseL = flecs_h.ecs_field_w_size(iterSeg, sL,  (byte) 11).address();
                    long baseM = flecs_h.ecs_field_w_size(iterSeg, sM,  (byte) 12).address();
                    int count = ecs_iter_t.count(iterSeg);

                    // A field that is not self holds one value shared by every row, rather than
                    // one element per row.
                    boolean selA = flecs_h.ecs_field_is_self(iterSeg, (byte) 0);
                    boolean selB = flecs_h.ecs_field_is_self(iterSeg, (byte) 1);
                    boolean selC = flecs_h.ecs_field_is_self(iterSeg, (byte) 2);
                    boolean selD = flecs_h.ecs_field_is_self(iterSeg, (byte) 3);
                    boolean selE = flecs_h.ecs_field_is_self(iterSeg, (byte) 4);
                    boolean selF = flecs_h.ecs_field_is_self(iterSeg, (byte) 5);
                    boolean selG = flecs_h.ecs_field_is_self(iterSeg, (byte) 6);
                    boolean selH = flecs_h.ecs_field_is_self(iterSeg, (byte) 7);
                    boolean selI = flecs_h.ecs_field_is_self(iterSeg, (byte) 8);
                    boolean selJ = flecs_h.ecs_field_is_self(iterSeg, (byte) 9);
                    boolean selK = flecs_h.ecs_field_is_self(iterSeg, (byte) 10);
                    boolean selL = flecs_h.ecs_field_is_self(iterSeg, (byte) 11);
                    boolean selM = flecs_h.ecs_field_is_self(iterSeg, (byte) 12);

                    // The stride is the component size for self fields and 0 otherwise. For
                    // example, with size 12, rows 0, 1 and 2 of a self field sit at base, base+12
                    // and base+24, while a shared field stays at base for every row. A shared view
                    // is rebased once here and never again for this table.
                    long adA = selA ? sA  : 0; long cA = baseA; if (!selA) vA.setBaseAddress(baseA);
                    long adB = selB ? sB  : 0; long cB = baseB; if (!selB) vB.setBaseAddress(baseB);
                    long adC = selC ? sC  : 0; long cC = baseC; if (!selC) vC.setBaseAddress(baseC);
                    long adD = selD ? sD2 : 0; long cD = baseD; if (!selD) vD.setBaseAddress(baseD);
                    long adE = selE ? sE2 : 0; long cE = baseE; if (!selE) vE.setBaseAddress(baseE);
                    long adF = selF ? sF  : 0; long cF = baseF; if (!selF) vF.setBaseAddress(baseF);
                    long adG = selG ? sG  : 0; long cG = baseG; if (!selG) vG.setBaseAddress(baseG);
                    long adH = selH ? sH  : 0; long cH = baseH; if (!selH) vH.setBaseAddress(baseH);
                    long adI = selI ? sI  : 0; long cI = baseI; if (!selI) vI.setBaseAddress(baseI);
                    long adJ = selJ ? sJ  : 0; long cJ = baseJ; if (!selJ) vJ.setBaseAddress(baseJ);
                    long adK = selK ? sK2 : 0; long cK = baseK; if (!selK) vK.setBaseAddress(baseK);
                    long adL = selL ? sL  : 0; long cL = baseL; if (!selL) vL.setBaseAddress(baseL);
                    long adM = selM ? sM  : 0; long cM = baseM; if (!selM) vM.setBaseAddress(baseM);

                    // When count is 0 the callback is not called, but views for shared fields have
                    // still been rebased.
                    for (int i = 0; i < count; i++) {
                        // The entity array holds count 64-bit ids in row order.
                        long entityId = entities.getAtIndex(ValueLayout.JAVA_LONG, i);
                        // Only self views move per row. This must happen before the callback, so
                        // that each view points at the current row.
                        if (selA) vA.setBaseAddress(cA); if (selB) vB.setBaseAddress(cB);
                        if (selC) vC.setBaseAddress(cC); if (selD) vD.setBaseAddress(cD);
                        if (selE) vE.setBaseAddress(cE); if (selF) vF.setBaseAddress(cF);
                        if (selG) vG.setBaseAddress(cG); if (selH) vH.setBaseAddress(cH);
                        if (selI) vI.setBaseAddress(cI); if (selJ) vJ.setBaseAddress(cJ);
                        if (selK) vK.setBaseAddress(cK); if (selL) vL.setBaseAddress(cL);
                        if (selM) vM.setBaseAddress(cM);
                        callback.accept(entityId, vA, vB, vC, vD, vE, vF, vG, vH, vI, vJ, vK, vL, vM);
                        // Cursors advance after the callback. For a shared field the step is 0, so
                        // its address never changes.
                        cA += adA; cB += adB; cC += adC; cD += adD; cE += adE; cF += adF; cG += adG;
                        cH += adH; cI += adI; cJ += adJ; cK += adK; cL += adL; cM += adM;
                    }
                }
            } finally {
                // This runs on normal exit and on exceptions alike, so enterIteration stays
                // balanced.
                sw.viewCache().exitIteration();
            }
        }, world.arena());
        // The run callback must be stored in the descriptor before build() creates the system from
        // it.
        ecs_system_desc_t.run(desc, callbackStub);
        return build();
    }

    /**
     * Variant view-mode à 13 composants, avec callback {@link ComponentView13WithIterCallback} :
     * la {@link Iter} courante et l'index de la ligne sont passés en plus des 13 vues.
     */
    @SuppressWarnings("unchecked")
    public <A, B, C, D, E, F, G, H, I, J, K, L, M,
            VA extends ComponentView, VB extends ComponentView, VC extends ComponentView,
            VD extends ComponentView, VE extends ComponentView, VF extends ComponentView,
            VG extends ComponentView, VH extends ComponentView, VI extends ComponentView,
            VJ extends ComponentView, VK extends ComponentView, VL extends ComponentView,
            VM extends ComponentView> FlecsSystem eachView(
            Class<A> clsA, Class<B> clsB, Class<C> clsC, Class<D> clsD,
            Class<E> clsE, Class<F> clsF, Class<G> clsG, Class<H> clsH,
            Class<I> clsI, Class<J> clsJ, Class<K> clsK, Class<L> clsL, Class<M> clsM,
            ComponentView13WithIterCallback<VA, VB, VC, VD, VE, VF, VG, VH, VI, VJ, VK, VL, VM> callback) {
        // This follows the same lookup, stride and rebasing rules as the entity-id variant. Only
        // the arguments passed to the callback differ.
        var ca = world.componentRegistry().getComponent(clsA);  var cb = world.componentRegistry().getComponent(clsB);
        var cc = world.componentRegistry().getComponent(clsC);  var cd = world.componentRegistry().getComponent(clsD);
        var ce = world.componentRegistry().getComponent(clsE);  var cf = world.componentRegistry().getComponent(clsF);
        var cg = world.componentRegistry().getComponent(clsG);  var ch = world.componentRegistry().getComponent(clsH);
        var ci = world.componentRegistry().getComponent(clsI);  var cj = world.componentRegistry().getComponent(clsJ);
        var ck = world.componentRegistry().getComponent(clsK);  var cl = world.componentRegistry().getComponent(clsL);
        var cm = world.componentRegistry().getComponent(clsM);

        long sA = ca.size(); long sB = cb.size(); long sC = cc.size(); long sD2 = cd.size();
        long sE2 = ce.size(); long sF = cf.size(); long sG = cg.size(); long sH = ch.size();
        long sI = ci.size(); long sJ = cj.size(); long sK2 = ck.size(); long sL = cl.size(); long sM = cm.size();

        // This stub is also owned by the world arena and has the same lifetime requirement.
        var callbackStub = ecs_run_action_t.allocate((iterSeg) -> {
            World sw = iterFor(iterSeg).world();
            sw.viewCache().enterIteration();
            try {
                VA vA = (VA) sw.viewCache().acquireComponentMutView(clsA);
                VB vB = (VB) sw.viewCache().acquireComponentMutView(clsB);
                VC vC = (VC) sw.viewCache().acquireComponentMutView(clsC);
                VD vD = (VD) sw.viewCache().acquireComponentMutView(clsD);
                VE vE = (VE) sw.viewCache().acquireComponentMutView(clsE);
                VF vF = (VF) sw.viewCache().acquireComponentMutView(clsF);
                VG vG = (VG) sw.viewCache().acquireComponentMutView(clsG);
                VH vH = (VH) sw.viewCache().acquireComponentMutView(clsH);
                VI vI = (VI) sw.viewCache().acquireComponentMutView(clsI);
                VJ vJ = (VJ) sw.viewCache().acquireComponentMutView(clsJ);
                VK vK = (VK) sw.viewCache().acquireComponentMutView(clsK);
                VL vL = (VL) sw.viewCache().acquireComponentMutView(clsL);
                VM vM = (VM) sw.viewCache().acquireComponentMutView(clsM);

                while (flecs_h.ecs_iter_next(iterSeg)) {
                    // A fresh Iter is taken after each ecs_iter_next, so the callback sees the
                    // state of the current table.
                    Iter iter = iterFor(iterSeg);
                    long baseA = flecs_h.ecs_field_w_size(iterSeg, sA,  (byte) 0).address();
                    long baseB = flecs_h.ecs_field_w_size(iterSeg, sB,  (byte) 1).address();
                    long baseC = flecs_h.ecs_field_w_size(iterSeg, sC,  (byte) 2).address();
                    long baseD = flecs_h.ecs_field_w_size(iterSeg, sD2, (byte) 3).address();
                    long baseE = flecs_h.ecs_field_w_size(iterSeg, sE2, (byte) 4).address();
                    long baseF = flecs_h.ecs_field_w_size(iterSeg, sF,  (byte) 5).address();
                    long baseG = flecs_h.ecs_field_w_size(iterSeg, sG,  (byte) 6).address();
                    long baseH = flecs_h.ecs_field_w_size(iterSeg, sH,  (byte) 7).address();
                    long baseI = flecs_h.ecs_field_w_size(iterSeg, sI,  (byte) 8).address();
                    long baseJ = flecs_h.ecs_field_w_size(iterSeg, sJ,  (byte) 9).address();
                    long baseK = flecs_h.ecs_field_w_size(iterSeg, sK2, (byte) 10).address();
                    long baseL = flecs_h.ecs_field_w_size(iterSeg, sL,  (byte) 11).address();
                    long baseM = flecs_h.ecs_field_w_size(iterSeg, sM,  (byte) 12).address();
                    int count = ecs_iter_t.count(iterSeg);

                    boolean selA = flecs_h.ecs_field_is_self(iterSeg, (byte) 0);
                    boolean selB = flecs_h.ecs_field_is_self(iterSeg, (byte) 1);
                    boolean selC = flecs_h.ecs_field_is_self(iterSeg, (byte) 2);
                    boolean selD = flecs_h.ecs_field_is_self(iterSeg, (byte) 3);
                    boolean selE = flecs_h.ecs_field_is_self(iterSeg, (byte) 4);
                    boolean selF = flecs_h.ecs_field_is_self(iterSeg, (byte) 5);
                    boolean selG = flecs_h.ecs_field_is_self(iterSeg, (byte) 6);
                    boolean selH = flecs_h.ecs_field_is_self(iterSeg, (byte) 7);
                    boolean selI = flecs_h.ecs_field_is_self(iterSeg, (byte) 8);
                    boolean selJ = flecs_h.ecs_field_is_self(iterSeg, (byte) 9);
                    boolean selK = flecs_h.ecs_field_is_self(iterSeg, (byte) 10);
                    boolean selL = flecs_h.ecs_field_is_self(iterSeg, (byte) 11);
                    boolean selM = flecs_h.ecs_field_is_self(iterSeg, (byte) 12);

                    // As above, shared fields get stride 0 and are rebased once per table. Self
                    // fields step by their component size.
                    long adA = selA ? sA  : 0; long cA = baseA; if (!selA) vA.setBaseAddress(baseA);
                    long adB = selB ? sB  : 0; long cB = baseB; if (!selB) vB.setBaseAddress(baseB);
                    long adC = selC ? sC  : 0; long cC = baseC; if (!selC) vC.setBaseAddress(baseC);
                    long adD = selD ? sD2 : 0; long cD = baseD; if (!selD) vD.setBaseAddress(baseD);
                    long adE = selE ? sE2 : 0; long cE = baseE; if (!selE) vE.setBaseAddress(baseE);
                    long adF = selF ? sF  : 0; long cF = baseF; if (!selF) vF.setBaseAddress(baseF);
                    long adG = selG ? sG  : 0; long cG = baseG; if (!selG) vG.setBaseAddress(baseG);
                    long adH = selH ? sH  : 0; long cH = baseH; if (!selH) vH.setBaseAddress(baseH);
                    long adI = selI ? sI  : 0; long cI = baseI; if (!selI) vI.setBaseAddress(baseI);
                    long adJ = selJ ? sJ  : 0; long cJ = baseJ; if (!selJ) vJ.setBaseAddress(baseJ);
                    long adK = selK ? sK2 : 0; long cK = baseK; if (!selK) vK.setBaseAddress(baseK);
                    long adL = selL ? sL  : 0; long cL = baseL; if (!selL) vL.setBaseAddress(baseL);
                    long adM = selM ? sM  : 0; long cM = baseM; if (!selM) vM.setBaseAddress(baseM);

                    for (int i = 0; i < count; i++) {
                        if (selA) vA.setBaseAddress(cA); if (selB) vB.setBaseAddress(cB);
                        if (selC) vC.setBaseAddress(cC); if (selD) vD.setBaseAddress(cD);
                        if (selE) vE.setBaseAddress(cE); if (selF) vF.setBaseAddress(cF);
                        if (selG) vG.setBaseAddress(cG); if (selH) vH.setBaseAddress(cH);
                        if (selI) vI.setBaseAddress(cI); if (selJ) vJ.setBaseAddress(cJ);
                        if (selK) vK.setBaseAddress(cK); if (selL) vL.setBaseAddress(cL);
                        if (selM) vM.setBaseAddress(cM);
                        // The index i is the row within the current table and restarts at 0 for
                        // every table, so it is not a position across the whole query.
                        callback.accept(iter, i, vA, vB, vC, vD, vE, vF, vG, vH, vI, vJ, vK, vL, vM);
                        cA += adA; cB += adB; cC += adC; cD += adD; cE += adE; cF += adF; cG += adG;
                        cH += adH; cI += adI; cJ += adJ; cK += adK; cL += adL; cM += adM;
                    }
                }
            } finally {
                // This must run even if the callback throws, to keep enterIteration and
                // exitIteration balanced.
                sw.viewCache().exitIteration();
            }
        }, world.arena());
        // The run callback is set before build(), as in the entity-id variant.
        ecs_system_desc_t.run(desc, callbackStub);
        return build();
    }

}
