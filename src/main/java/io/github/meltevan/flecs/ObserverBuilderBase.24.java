package io.github.meltevan.flecs;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;

/**
 * Shared base for observer builders: 'desc' is the native observer descriptor that each eachView
 * overload fills in before build() creates the observer.
 */
public abstract class ObserverBuilderBase extends QueryTermBuilder<ObserverBuilder> {
    protected final MemorySegment desc;

    /**
     * Registers a per-entity callback over fourteen components. The class arguments must be in the
     * same order as the query terms: A maps to field 0 and N to field 13.
     */
    @SuppressWarnings("unchecked")
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, VA extends ComponentView, VB extends ComponentView, VC extends ComponentView, VD extends ComponentView, VE extends ComponentView, VF extends ComponentView, VG extends ComponentView, VH extends ComponentView, VI extends ComponentView, VJ extends ComponentView, VK extends ComponentView, VL extends ComponentView, VM extends ComponentView, VN extends ComponentView> Observer eachView(Class<A> componentClassA, Class<B> componentClassB, Class<C> componentClassC, Class<D> componentClassD, Class<E> componentClassE, Class<F> componentClassF, Class<G> componentClassG, Class<H> componentClassH, Class<I> componentClassI, Class<J> componentClassJ, Class<K> componentClassK, Class<L> componentClassL, Class<M> componentClassM, Class<N> componentClassN, ComponentView14WithEntityCallback<VA, VB, VC, VD, VE, VF, VG, VH, VI, VJ, VK, VL, VM, VN> callback) {
        // Components are looked up once when the observer is built, not on every native
        // invocation.
        Component<?> cA = world.componentRegistry().getComponent(componentClassA);
        Component<?> cB = world.componentRegistry().getComponent(componentClassB);
        Component<?> cC = world.componentRegistry().getComponent(componentClassC);
        Component<?> cD = world.componentRegistry().getComponent(componentClassD);
        Component<?> cE = world.componentRegistry().getComponent(componentClassE);
        Component<?> cF = world.componentRegistry().getComponent(componentClassF);
        Component<?> cG = world.componentRegistry().getComponent(componentClassG);
        Component<?> cH = world.componentRegistry().getComponent(componentClassH);
        Component<?> cI = world.componentRegistry().getComponent(componentClassI);
        Component<?> cJ = world.componentRegistry().getComponent(componentClassJ);
        Component<?> cK = world.componentRegistry().getComponent(componentClassK);
        Component<?> cL = world.componentRegistry().getComponent(componentClassL);
        Component<?> cM = world.componentRegistry().getComponent(componentClassM);
        Component<?> cN = world.componentRegistry().getComponent(componentClassN);

        // Each size is used both as the field size requested from flecs and as the per-entity
        // stride for owned fields.
        long recA = cA.size();
        long recB = cB.size();
        long recC = cC.size();
        long recD = cD.size();
        long recE = cE.size();
        long recF = cF.size();
        long recG = cG.size();
        long recH = cH.size();
        long recI = cI.size();
        long recJ = cJ.size();
        long recK = cK.size();
        long recL = cL.size();
        long recM = cM.size();
        long recN = cN.size();

        // The upcall stub is allocated in the world arena, so it stays valid for as long as that
        // arena and the observer that calls it.
        MemorySegment stubIter = ecs_iter_action_t.allocate(it -> {
            // Iteration is bracketed so the view cache knows views are in use; the finally block
            // always calls exitIteration, even if the callback throws.
            world.viewCache().enterIteration();
            try {
                // One view object per component is reused for every entity in this batch. A view
                // kept after accept returns will point at whatever entity was set last.
                VA viewA = (VA) world.viewCache().acquireComponentMutView(componentClassA);
                VB viewB = (VB) world.viewCache().acquireComponentMutView(componentClassB);
                VC viewC = (VC) world.viewCache().acquireComponentMutView(componentClassC);
                VD viewD = (VD) world.viewCache().acquireComponentMutView(componentClassD);
                VE viewE = (VE) world.viewCache().acquireComponentMutView(componentClassE);
                VF viewF = (VF) world.viewCache().acquireComponentMutView(componentClassF);
                VG viewG = (VG) world.viewCache().acquireComponentMutView(componentClassG);
                VH viewH = (VH) world.viewCache().acquireComponentMutView(componentClassH);
                VI viewI = (VI) world.viewCache().acquireComponentMutView(componentClassI);
                VJ viewJ = (VJ) world.viewCache().acquireComponentMutView(componentClassJ);
                VK viewK = (VK) world.viewCache().acquireComponentMutView(componentClassK);
                VL viewL = (VL) world.viewCache().acquireComponentMutView(componentClassL);
                VM viewM = (VM) world.viewCache().acquireComponentMutView(componentClassM);
                VN viewN = (VN) world.viewCache().acquireComponentMutView(componentClassN);

                MemorySegment entities = ecs_iter_t.entities(it);
                // Field indices are bytes, which limits this scheme to 128 terms; here they run 0
                // to 13 in argument order.
                long baseA = flecs_h.ecs_field_w_size(it, recA, (byte) 0).address();
                long baseB = flecs_h.ecs_field_w_size(it, recB, (byte) 1).address();
                long baseC = flecs_h.ecs_field_w_size(it, recC, (byte) 2).address();
                long baseD = flecs_h.ecs_field_w_size(it, recD, (byte) 3).address();
                long baseE = flecs_h.ecs_field_w_size(it, recE, (byte) 4).address();
                long baseF = flecs_h.ecs_field_w_size(it, recF, (byte) 5).address();
                long baseG = flecs_h.ecs_field_w_size(it, recG, (byte) 6).address();
                long baseH = flecs_h.ecs_field_w_size(it, recH, (byte) 7).address();
                long baseI = flecs_h.ecs_field_w_size(it, recI, (byte) 8).address();
                long baseJ = flecs_h.ecs_field_w_size(it, recJ, (byte) 9).address();
                long baseK = flecs_h.ecs_field_w_size(it, recK, (byte) 10).address();
                long baseL = flecs_h.ecs_field_w_size(it, recL, (byte) 11).address();
                long baseM = flecs_h.ecs_field_w_size(it, recM, (byte) 12).address();
                long baseN = flecs_h.ecs_field_w_size(it, recN, (byte) 13).address();

                // When count is zero the loop does not run and the callback is never called.
                int count = ecs_iter_t.count(it);

                // A field is self when each matched entity has its own value in the table column,
                // rather than one value from another source.
                boolean selfA = flecs_h.ecs_field_is_self(it, (byte) 0);
                boolean selfB = flecs_h.ecs_field_is_self(it, (byte) 1);
                boolean selfC = flecs_h.ecs_field_is_self(it, (byte) 2);
                boolean selfD = flecs_h.ecs_field_is_self(it, (byte) 3);
                boolean selfE = flecs_h.ecs_field_is_self(it, (byte) 4);
                boolean selfF = flecs_h.ecs_field_is_self(it, (byte) 5);
                boolean selfG = flecs_h.ecs_field_is_self(it, (byte) 6);
                boolean selfH = flecs_h.ecs_field_is_self(it, (byte) 7);
                boolean selfI = flecs_h.ecs_field_is_self(it, (byte) 8);
                boolean selfJ = flecs_h.ecs_field_is_self(it, (byte) 9);
                boolean selfK = flecs_h.ecs_field_is_self(it, (byte) 10);
                boolean selfL = flecs_h.ecs_field_is_self(it, (byte) 11);
                boolean selfM = flecs_h.ecs_field_is_self(it, (byte) 12);
                boolean selfN = flecs_h.ecs_field_is_self(it, (byte) 13);

                // Fields not owned by the entity itself share one value, so their view stays fixed
                long strideA = selfA ? recA : 0;
                // Cursor for owned fields: entity i sits at baseA + i * recA, so with a 12-byte
                // component entity 3 starts at baseA + 36.
                long itA = baseA;
                if (!selfA) viewA.setBaseAddress(baseA);
                long strideB = selfB ? recB : 0;
                long itB = baseB;
                if (!selfB) viewB.setBaseAddress(baseB);
                long strideC = selfC ? recC : 0;
                long itC = baseC;
                if (!selfC) viewC.setBaseAddress(baseC);
                long strideD = selfD ? recD : 0;
                long itD = baseD;
                if (!selfD) viewD.setBaseAddress(baseD);
                long strideE = selfE ? recE : 0;
                long itE = baseE;
                if (!selfE) viewE.setBaseAddress(baseE);
                long strideF = selfF ? recF : 0;
                long itF = baseF;
                if (!selfF) viewF.setBaseAddress(baseF);
                long strideG = selfG ? recG : 0;
                long itG = baseG;
                if (!selfG) viewG.setBaseAddress(baseG);
                long strideH = selfH ? recH : 0;
                long itH = baseH;
                if (!selfH) viewH.setBaseAddress(baseH);
                long strideI = selfI ? recI : 0;
                long itI = baseI;
                if (!selfI) viewI.setBaseAddress(baseI);
                long strideJ = selfJ ? recJ : 0;
                long itJ = baseJ;
                if (!selfJ) viewJ.setBaseAddress(baseJ);
                long strideK = selfK ? recK : 0;
                long itK = baseK;
                if (!selfK) viewK.setBaseAddress(baseK);
                long strideL = selfL ? recL : 0;
                long itL = baseL;
                if (!selfL) viewL.setBaseAddress(baseL);
                long strideM = selfM ? recM : 0;
                long itM = baseM;
                if (!selfM) viewM.setBaseAddress(baseM);
                long strideN = selfN ? recN : 0;
                long itN = baseN;
                if (!selfN) viewN.setBaseAddress(baseN);

                // Runs once per matched entity in this table, in the same order as the entities
                // array.
                for (int i = 0; i < count; i++) {
                    long entityId = entities.getAtIndex(ValueLayout.JAVA_LONG, i);

                    // Only owned fields move per entity; shared fields keep the base set before
                    // the loop.
                    if (selfA) viewA.setBaseAddress(itA);
                    if (selfB) viewB.setBaseAddress(itB);
                    if (selfC) viewC.setBaseAddress(itC);
                    if (selfD) viewD.setBaseAddress(itD);
                    if (selfE) viewE.setBaseAddress(itE);
                    if (selfF) viewF.setBaseAddress(itF);
                    if (selfG) viewG.setBaseAddress(itG);
                    if (selfH) viewH.setBaseAddress(itH);
                    if (selfI) viewI.setBaseAddress(itI);
                    if (selfJ) viewJ.setBaseAddress(itJ);
                    if (selfK) viewK.setBaseAddress(itK);
                    if (selfL) viewL.setBaseAddress(itL);
                    if (selfM) viewM.setBaseAddress(itM);
                    if (selfN) viewN.setBaseAddress(itN);

                    callback.accept(entityId, viewA, viewB, viewC, viewD, viewE, viewF, viewG, viewH, viewI, viewJ, viewK, viewL, viewM, viewN);

                    // Shared fields have stride 0, so their cursor never moves.
                    itA += strideA;
                    itB += strideB;
                    itC += strideC;
                    itD += strideD;
                    itE += strideE;
                    itF += strideF;
                    itG += strideG;
                    itH += strideH;
                    itI += strideI;
                    itJ += strideJ;
                    itK += strideK;
                    itL += strideL;
                    itM += strideM;
                    itN += strideN;
                }
            } finally {
                world.viewCache().exitIteration();
            }
        }, world.arena());
        // The callback must be set on the descriptor before build() reads it.
        ecs_observer_desc_t.callback(desc, stubIter);
        return this.build();
    }
}
