package io.github.meltevan.flecs;

import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;

/**
 * Base for observer builders: each eachView variant installs a native callback on the descriptor
 * and then builds the observer.
 */
public abstract class ObserverBuilderBase extends QueryTermBuilder<ObserverBuilder> {
    /**
     * Observer descriptor that eachView writes the callback into before build() is called.
     */
    protected final MemorySegment desc;

    // Builds an observer that moves the component views over each matched entity and passes the
    // entity id and the eleven views to the callback.
    public <A, B, C, D, E, F, G, H, I, J, K,
            VA extends ComponentView, VB extends ComponentView, VC extends ComponentView,
            VD extends ComponentView, VE extends ComponentView, VF extends ComponentView,
            VG extends ComponentView, VH extends ComponentView, VI extends ComponentView,
            VJ extends ComponentView, VK extends ComponentView>
    Observer eachView(Class<A> aClass, Class<B> bClass, Class<C> cClass, Class<D> dClass,
                      Class<E> eClass, Class<F> fClass, Class<G> gClass, Class<H> hClass,
                      Class<I> iClass, Class<J> jClass, Class<K> kClass,
                      ComponentView11WithEntityCallback<VA, VB, VC, VD, VE, VF, VG, VH, VI, VJ, VK> callback) {

        // Looked up once when the observer is built, not on every event. The query's first eleven
        // terms are assumed to be in the same order as these classes, because field index 0 is
        // read for aClass, 1 for bClass, and so on.
        Component<?> ca = world.componentRegistry().getComponent(aClass);
        Component<?> cb = world.componentRegistry().getComponent(bClass);
        Component<?> cc = world.componentRegistry().getComponent(cClass);
        Component<?> cd = world.componentRegistry().getComponent(dClass);
        Component<?> ce = world.componentRegistry().getComponent(eClass);
        Component<?> cf = world.componentRegistry().getComponent(fClass);
        Component<?> cg = world.componentRegistry().getComponent(gClass);
        Component<?> ch = world.componentRegistry().getComponent(hClass);
        Component<?> ci = world.componentRegistry().getComponent(iClass);
        Component<?> cj = world.componentRegistry().getComponent(jClass);
        Component<?> ck = world.componentRegistry().getComponent(kClass);

        // The sizes are captured by the lambda and serve both as the expected field size and as
        // the per-row stride.
        long sA = ca.size();
        long sB = cb.size();
        long sC = cc.size();
        long sD = cd.size();
        long sE = ce.size();
        long sF = cf.size();
        long sG = cg.size();
        long sH = ch.size();
        long sI = ci.size();
        long sJ = cj.size();
        long sK = ck.size();

        // The upcall stub is allocated in the world arena so it remains valid for as long as the
        // observer can fire.
        MemorySegment cb_stub = ecs_iter_action_t.allocate(it -> {
            // exitIteration in the finally block always pairs with this call, even when the
            // callback throws.
            world.viewCache().enterIteration();
            try {
                // The cast is unchecked. The view registered for aClass must really be a VA, or
                // the failure only appears when the callback uses it.
                VA viewA = (VA) world.viewCache().acquireComponentMutView(aClass);
                VB viewB = (VB) world.viewCache().acquireComponentMutView(bClass);
                VC viewC = (VC) world.viewCache().acquireComponentMutView(cClass);
                VD viewD = (VD) world.viewCache().acquireComponentMutView(dClass);
                VE viewE = (VE) world.viewCache().acquireComponentMutView(eClass);
                VF viewF = (VF) world.viewCache().acquireComponentMutView(fClass);
                VG viewG = (VG) world.viewCache().acquireComponentMutView(gClass);
                VH viewH = (VH) world.viewCache().acquireComponentMutView(hClass);
                VI viewI = (VI) world.viewCache().acquireComponentMutView(iClass);
                VJ viewJ = (VJ) world.viewCache().acquireComponentMutView(jClass);
                VK viewK = (VK) world.viewCache().acquireComponentMutView(kClass);

                // Entity ids are read as 64-bit values, one per row, from index 0 to n - 1.
                MemorySegment entities = ecs_iter_t.entities(it);

                // Each base is the address of the field's first row in the current table, or the
                // single shared value when the field does not belong to the entity.
                long baseA = flecs_h.ecs_field_w_size(it, sA, (byte) 0).address();
                long baseB = flecs_h.ecs_field_w_size(it, sB, (byte) 1).address();
                long baseC = flecs_h.ecs_field_w_size(it, sC, (byte) 2).address();
                long baseD = flecs_h.ecs_field_w_size(it, sD, (byte) 3).address();
                long baseE = flecs_h.ecs_field_w_size(it, sE, (byte) 4).address();
                long baseF = flecs_h.ecs_field_w_size(it, sF, (byte) 5).address();
                long baseG = flecs_h.ecs_field_w_size(it, sG, (byte) 6).address();
                long baseH = flecs_h.ecs_field_w_size(it, sH, (byte) 7).address();
                long baseI = flecs_h.ecs_field_w_size(it, sI, (byte) 8).address();
                long baseJ = flecs_h.ecs_field_w_size(it, sJ, (byte) 9).address();
                long baseK = flecs_h.ecs_field_w_size(it, sK, (byte) 10).address();

                // When n is 0 the loop below never runs and the callback is not called, although
                // shared views are still positioned.
                int n = ecs_iter_t.count(it);

                // A false result means the field comes from another entity (shared), so its one
                // value is used for every row.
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

                // Fields not owned by the entity (shared) keep a fixed address.
                long strideA = selfA ? sA : 0;
                long strideB = selfB ? sB : 0;
                long strideC = selfC ? sC : 0;
                long strideD = selfD ? sD : 0;
                long strideE = selfE ? sE : 0;
                long strideF = selfF ? sF : 0;
                long strideG = selfG ? sG : 0;
                long strideH = selfH ? sH : 0;
                long strideI = selfI ? sI : 0;
                long strideJ = selfJ ? sJ : 0;
                long strideK = selfK ? sK : 0;

                // Shared views are positioned once here, and owned views are moved in the loop.
                // For example, with sA = 16 row 0 reads baseA, row 1 reads baseA + 16 and row 3
                // reads baseA + 48.
                long cursorA = baseA;
                if (!selfA) viewA.setBaseAddress(baseA);

                long cursorB = baseB;
                if (!selfB) viewB.setBaseAddress(baseB);

                long cursorC = baseC;
                if (!selfC) viewC.setBaseAddress(baseC);

                long cursorD = baseD;
                if (!selfD) viewD.setBaseAddress(baseD);

                long cursorE = baseE;
                if (!selfE) viewE.setBaseAddress(baseE);

                long cursorF = baseF;
                if (!selfF) viewF.setBaseAddress(baseF);

                long cursorG = baseG;
                if (!selfG) viewG.setBaseAddress(baseG);

                long cursorH = baseH;
                if (!selfH) viewH.setBaseAddress(baseH);

                long cursorI = baseI;
                if (!selfI) viewI.setBaseAddress(baseI);

                long cursorJ = baseJ;
                if (!selfJ) viewJ.setBaseAddress(baseJ);

                long cursorK = baseK;
                if (!selfK) viewK.setBaseAddress(baseK);

                // The same view objects are repositioned for every row, so a view kept by the
                // callback after it returns points at a later row.
                for (int i = 0; i < n; i++) {
                    long e = entities.getAtIndex(ValueLayout.JAVA_LONG, i);

                    // Owned views are moved before the callback so that row i sees its own data.
                    // Shared views were set before the loop and are left untouched.
                    if (selfA) viewA.setBaseAddress(cursorA);
                    if (selfB) viewB.setBaseAddress(cursorB);
                    if (selfC) viewC.setBaseAddress(cursorC);
                    if (selfD) viewD.setBaseAddress(cursorD);
                    if (selfE) viewE.setBaseAddress(cursorE);
                    if (selfF) viewF.setBaseAddress(cursorF);
                    if (selfG) viewG.setBaseAddress(cursorG);
                    if (selfH) viewH.setBaseAddress(cursorH);
                    if (selfI) viewI.setBaseAddress(cursorI);
                    if (selfJ) viewJ.setBaseAddress(cursorJ);
                    if (selfK) viewK.setBaseAddress(cursorK);

                    // Any exception thrown here stops the remaining rows of this table, and
                    // exitIteration still runs.
                    callback.accept(e, viewA, viewB, viewC, viewD, viewE, viewF, viewG, viewH, viewI, viewJ, viewK);

                    // The cursors advance only after the callback. For shared fields the stride is
                    // 0, so the cursor stays on the shared value.
                    cursorA += strideA;
                    cursorB += strideB;
                    cursorC += strideC;
                    cursorD += strideD;
                    cursorE += strideE;
                    cursorF += strideF;
                    cursorG += strideG;
                    cursorH += strideH;
                    cursorI += strideI;
                    cursorJ += strideJ;
                    cursorK += strideK;
                }
            } finally {
                // This must balance enterIteration, or the view cache is left inside an iteration.
                world.viewCache().exitIteration();
            }
        }, world.arena());

        // The callback is stored before build() so the built observer is created with it.
        ecs_observer_desc_t.callback(desc, cb_stub);
        return build();
    }

    // Builds an observer that moves the component views over each matched entity and passes the
    // iterator, the row index and the eleven views to the callback.
    public <A, B, C, D, E, F, G, H, I, J, K,
            VA extends ComponentView, VB extends ComponentView, VC extends ComponentView,
            VD extends ComponentView, VE extends ComponentView, VF extends ComponentView,
            VG extends ComponentView, VH extends ComponentView, VI extends ComponentView,
            VJ extends ComponentView, VK extends ComponentView>
    Observer eachView(Class<A> aClass, Class<B> bClass, Class<C> cClass, Class<D> dClass,
                      Class<E> eClass, Class<F> fClass, Class<G> gClass, Class<H> hClass,
                      Class<I> iClass, Class<J> jClass, Class<K> kClass,
                      ComponentView11WithIterCallback<VA, VB, VC, VD, VE, VF, VG, VH, VI, VJ, VK> callback) {

        Component<?> ca = world.componentRegistry().getComponent(aClass);
        Component<?> cb = world.componentRegistry().getComponent(bClass);
        Component<?> cc = world.componentRegistry().getComponent(cClass);
        Component<?> cd = world.componentRegistry().getComponent(dClass);
        Component<?> ce = world.componentRegistry().getComponent(eClass);
        Component<?> cf = world.componentRegistry().getComponent(fClass);
        Component<?> cg = world.componentRegistry().getComponent(gClass);
        Component<?> ch = world.componentRegistry().getComponent(hClass);
        Component<?> ci = world.componentRegistry().getComponent(iClass);
        Component<?> cj = world.componentRegistry().getComponent(jClass);
        Component<?> ck = world.componentRegistry().getComponent(kClass);

        long sA = ca.size();
        long sB = cb.size();
        long sC = cc.size();
        long sD = cd.size();
        long sE = ce.size();
        long sF = cf.size();
        long sG = cg.size();
        long sH = ch.size();
        long sI = ci.size();
        long sJ = cj.size();
        long sK = ck.size();

        // Same row walk as the entity variant, but the callback receives the iterator and the row
        // index in place of the entity id.
        MemorySegment cb_stub = ecs_iter_action_t.allocate(it -> {
            world.viewCache().enterIteration();
            try {
                VA viewA = (VA) world.viewCache().acquireComponentMutView(aClass);
                VB viewB = (VB) world.viewCache().acquireComponentMutView(bClass);
                VC viewC = (VC) world.viewCache().acquireComponentMutView(cClass);
                VD viewD = (VD) world.viewCache().acquireComponentMutView(dClass);
                VE viewE = (VE) world.viewCache().acquireComponentMutView(eClass);
                VF viewF = (VF) world.viewCache().acquireComponentMutView(fClass);
                VG viewG = (VG) world.viewCache().acquireComponentMutView(gClass);
                VH viewH = (VH) world.viewCache().acquireComponentMutView(hClass);
                VI viewI = (VI) world.viewCache().acquireComponentMutView(iClass);
                VJ viewJ = (VJ) world.viewCache().acquireComponentMutView(jClass);
                VK viewK = (VK) world.viewCache().acquireComponentMutView(kClass);

                // One Iter is created per callback invocation and shared across all rows. Together
                // with the row index i it lets the callback reach per-row data such as the entity.
                Iter iter = this.iterFor(it);

                long baseA = flecs_h.ecs_field_w_size(it, sA, (byte) 0).address();
                long baseB = flecs_h.ecs_field_w_size(it, sB, (byte) 1).address();
                long baseC = flecs_h.ecs_field_w_size(it, sC, (byte) 2).address();
                long baseD = flecs_h.ecs_field_w_size(it, sD, (byte) 3).address();
                long baseE = flecs_h.ecs_field_w_size(it, sE, (byte) 4).address();
                long baseF = flecs_h.ecs_field_w_size(it, sF, (byte) 5).address();
                long baseG = flecs_h.ecs_field_w_size(it, sG, (byte) 6).address();
                long baseH = flecs_h.ecs_field_w_size(it, sH, (byte) 7).address();
                long baseI = flecs_h.ecs_field_w_size(it, sI, (byte) 8).address();
                long baseJ = flecs_h.ecs_field_w_size(it, sJ, (byte) 9).address();
                long baseK = flecs_h.ecs_field_w_size(it, sK, (byte) 10).address();

                int n = ecs_iter_t.count(it);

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

                // Fields not owned by the entity (shared) keep a fixed address.
                long strideA = selfA ? sA : 0;
                long strideB = selfB ? sB : 0;
                long strideC = selfC ? sC : 0;
                long strideD = selfD ? sD : 0;
                long strideE = selfE ? sE : 0;
                long strideF = selfF ? sF : 0;
                long strideG = selfG ? sG : 0;
                long strideH = selfH ? sH : 0;
                long strideI = selfI ? sI : 0;
                long strideJ = selfJ ? sJ : 0;
                long strideK = selfK ? sK : 0;

                long cursorA = baseA;
                if (!selfA) viewA.setBaseAddress(baseA);

                long cursorB = baseB;
                if (!selfB) viewB.setBaseAddress(baseB);

                long cursorC = baseC;
                if (!selfC) viewC.setBaseAddress(baseC);

                long cursorD = baseD;
                if (!selfD) viewD.setBaseAddress(baseD);

                long cursorE = baseE;
                if (!selfE) viewE.setBaseAddress(baseE);

                long cursorF = baseF;
                if (!selfF) viewF.setBaseAddress(baseF);

                long cursorG = baseG;
                if (!selfG) viewG.setBaseAddress(baseG);

                long cursorH = baseH;
                if (!selfH) viewH.setBaseAddress(baseH);

                long cursorI = baseI;
                if (!selfI) viewI.setBaseAddress(baseI);

                long cursorJ = baseJ;
                if (!selfJ) viewJ.setBaseAddress(baseJ);

                long cursorK = baseK;
                if (!selfK) viewK.setBaseAddress(baseK);

                // The entity array is not read here. Row i is the same index the callback gets,
                // and views are moved with the same stride rule as above.
                for (int i = 0; i < n; i++) {
                    if (selfA) viewA.setBaseAddress(cursorA);
                    if (selfB) viewB.setBaseAddress(cursorB);
                    if (selfC) viewC.setBaseAddress(cursorC);
                    if (selfD) viewD.setBaseAddress(cursorD);
                    if (selfE) viewE.setBaseAddress(cursorE);
                    if (selfF) viewF.setBaseAddress(cursorF);
                    if (selfG) viewG.setBaseAddress(cursorG);
                    if (selfH) viewH.setBaseAddress(cursorH);
                    if (selfI) viewI.setBaseAddress(cursorI);
                    if (selfJ) viewJ.setBaseAddress(cursorJ);
                    if (selfK) viewK.setBaseAddress(cursorK);

                    // Iter and views are only valid during this call, because the next row moves
                    // the views and the iterator belongs to this invocation.
                    callback.accept(iter, i, viewA, viewB, viewC, viewD, viewE, viewF,
                            viewG, viewH, viewI, viewJ, viewK);

                    cursorA += strideA;
                    cursorB += strideB;
                    cursorC += strideC;
                    cursorD += strideD;
                    cursorE += strideE;
                    cursorF += strideF;
                    cursorG += strideG;
                    cursorH += strideH;
                    cursorI += strideI;
                    cursorJ += strideJ;
                    cursorK += strideK;
                }
            } finally {
                world.viewCache().exitIteration();
            }
        }, world.arena());

        // As in the entity variant, the callback must be set on desc before build().
        ecs_observer_desc_t.callback(desc, cb_stub);
        return build();
    }
}
