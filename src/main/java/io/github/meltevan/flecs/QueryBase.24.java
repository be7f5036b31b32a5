package io.github.meltevan.flecs;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;

/**
 * Base for compiled queries: holds the owning world and the native query handle that every
 * iteration passes to the library.
 */
public abstract class QueryBase {
    protected final World world;
    protected final MemorySegment querySeg;

    /**
     * Visits every match of the query with twelve mutable component views, one per field, in the
     * order the classes are given. Class A is field 0 and class L is field 11, so this order must
     * match the query's term order.
     */
    public <A, B, C, D, E, F, G, H, I, J, K, L,
            VA extends ComponentView, VB extends ComponentView, VC extends ComponentView,
            VD extends ComponentView, VE extends ComponentView, VF extends ComponentView,
            VG extends ComponentView, VH extends ComponentView, VI extends ComponentView,
            VJ extends ComponentView, VK extends ComponentView, VL extends ComponentView> void eachView(
            Class<A> componentClassA,
            Class<B> componentClassB,
            Class<C> componentClassC,
            Class<D> componentClassD,
            Class<E> componentClassE,
            Class<F> componentClassF,
            Class<G> componentClassG,
            Class<H> componentClassH,
            Class<I> componentClassI,
            Class<J> componentClassJ,
            Class<K> componentClassK,
            Class<L> componentClassL,
            ComponentView12Callback<VA, VB, VC, VD, VE, VF, VG, VH, VI, VJ, VK, VL> callback) {
        // This check runs before any native allocation or call.
        checkDestroyed();
        // The iterator struct lives in this confined arena. It is freed when the try block exits
        // and can only be touched from the calling thread, so neither the iterator nor any address
        // read from it may outlive this call.
        try (Arena tmpArena = Arena.ofConfined()) {
            MemorySegment iterSeg = flecs_h.ecs_query_iter(tmpArena, world.worldSeg(), querySeg);
            // A zero address means no iterator was produced. Stopping here keeps the loop below
            // from reading through a null pointer.
            if (iterSeg.address() == 0) {
                throw new IllegalStateException("ecs_query_iter returned a null iterator");
            }

            // Components are looked up before enterIteration. If a lookup throws, the view cache
            // is never entered, so no exitIteration is owed.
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

            // Each size is used twice: it tells ecs_field_w_size the element size, and it is the
            // byte stride between consecutive entities in a column.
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

            // Enter and exit must stay paired. The finally below runs exitIteration even when a
            // lookup, a native call or the callback throws.
            world.viewCache().enterIteration();
            try {
                // Each view object is acquired once and reused for every entity. The callback must
                // not keep a view after it returns, because the view's base address is moved for
                // the next entity.
                @SuppressWarnings("unchecked")
                final VA componentViewA = (VA) world.viewCache().acquireComponentMutView(componentClassA);
                @SuppressWarnings("unchecked")
                final VB componentViewB = (VB) world.viewCache().acquireComponentMutView(componentClassB);
                @SuppressWarnings("unchecked")
                final VC componentViewC = (VC) world.viewCache().acquireComponentMutView(componentClassC);
                @SuppressWarnings("unchecked")
                final VD componentViewD = (VD) world.viewCache().acquireComponentMutView(componentClassD);
                @SuppressWarnings("unchecked")
                final VE componentViewE = (VE) world.viewCache().acquireComponentMutView(componentClassE);
                @SuppressWarnings("unchecked")
                final VF componentViewF = (VF) world.viewCache().acquireComponentMutView(componentClassF);
                @SuppressWarnings("unchecked")
                final VG componentViewG = (VG) world.viewCache().acquireComponentMutView(componentClassG);
                @SuppressWarnings("unchecked")
                final VH componentViewH = (VH) world.viewCache().acquireComponentMutView(componentClassH);
                @SuppressWarnings("unchecked")
                final VI componentViewI = (VI) world.viewCache().acquireComponentMutView(componentClassI);
                @SuppressWarnings("unchecked")
                final VJ componentViewJ = (VJ) world.viewCache().acquireComponentMutView(componentClassJ);
                @SuppressWarnings("unchecked")
                final VK componentViewK = (VK) world.viewCache().acquireComponentMutView(componentClassK);
                @SuppressWarnings("unchecked")
                final VL componentViewL = (VL) world.viewCache().acquireComponentMutView(componentClassL);

                // Each pass handles one matched table or result. The field addresses and self
                // flags below are valid only for the current pass.
                while (flecs_h.ecs_iter_next(iterSeg)) {
                    // Each call returns the start of this field's column for the current result,
                    // or the single shared value when the field is not owned.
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

                    // The count is the number of entities in the current result, and the inner
                    // loop runs this many times.
                    int count = ecs_iter_t.count(iterSeg);
                    // A result without a table (no entity source) is still visited once
                    if (count == 0 && ecs_iter_t.table(iterSeg).address() == 0) {
                        count = 1;
                    }

                    // The self flag decides the stride. Self fields get one value per entity,
                    // while non-self fields get one value for the whole result.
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

                    // Fields not owned by the entity point to one shared value and are not advanced
                    long stepA = isSelfA ? sizeA : 0;
                    // The cursor starts at the column base and is moved by the step after each
                    // callback. For example, with sizeA = 12 and count = 3, the view sees base,
                    // base + 12 and base + 24.
                    long cursorA = baseA;
                    // A shared field is pointed once per result. Its step is 0, so the view keeps
                    // that address for every entity.
                    if (!isSelfA) componentViewA.setBaseAddress(baseA);

                    long stepB = isSelfB ? sizeB : 0;
                    long cursorB = baseB;
                    if (!isSelfB) componentViewB.setBaseAddress(baseB);

                    long stepC = isSelfC ? sizeC : 0;
                    long cursorC = baseC;
                    if (!isSelfC) componentViewC.setBaseAddress(baseC);

                    long stepD = isSelfD ? sizeD : 0;
                    long cursorD = baseD;
                    if (!isSelfD) componentViewD.setBaseAddress(baseD);

                    long stepE = isSelfE ? sizeE : 0;
                    long cursorE = baseE;
                    if (!isSelfE) componentViewE.setBaseAddress(baseE);

                    long stepF = isSelfF ? sizeF : 0;
                    long cursorF = baseF;
                    if (!isSelfF) componentViewF.setBaseAddress(baseF);

                    long stepG = isSelfG ? sizeG : 0;
                    long cursorG = baseG;
                    if (!isSelfG) componentViewG.setBaseAddress(baseG);

                    long stepH = isSelfH ? sizeH : 0;
                    long cursorH = baseH;
                    if (!isSelfH) componentViewH.setBaseAddress(baseH);

                    long stepI = isSelfI ? sizeI : 0;
                    long cursorI = baseI;
                    if (!isSelfI) componentViewI.setBaseAddress(baseI);

                    long stepJ = isSelfJ ? sizeJ : 0;
                    long cursorJ = baseJ;
                    if (!isSelfJ) componentViewJ.setBaseAddress(baseJ);

                    long stepK = isSelfK ? sizeK : 0;
                    long cursorK = baseK;
                    if (!isSelfK) componentViewK.setBaseAddress(baseK);

                    long stepL = isSelfL ? sizeL : 0;
                    long cursorL = baseL;
                    if (!isSelfL) componentViewL.setBaseAddress(baseL);

                    // Only self fields are re-pointed inside this loop. Shared fields were already
                    // set above.
                    for (int i = 0; i < count; i++) {
                        // The view must be re-pointed before the callback, because the same view
                        // object served the previous entity.
                        if (isSelfA) componentViewA.setBaseAddress(cursorA);
                        if (isSelfB) componentViewB.setBaseAddress(cursorB);
                        if (isSelfC) componentViewC.setBaseAddress(cursorC);
                        if (isSelfD) componentViewD.setBaseAddress(cursorD);
                        if (isSelfE) componentViewE.setBaseAddress(cursorE);
                        if (isSelfF) componentViewF.setBaseAddress(cursorF);
                        if (isSelfG) componentViewG.setBaseAddress(cursorG);
                        if (isSelfH) componentViewH.setBaseAddress(cursorH);
                        if (isSelfI) componentViewI.setBaseAddress(cursorI);
                        if (isSelfJ) componentViewJ.setBaseAddress(cursorJ);
                        if (isSelfK) componentViewK.setBaseAddress(cursorK);
                        if (isSelfL) componentViewL.setBaseAddress(cursorL);

                        // Writes made through the views go straight to the component memory at the
                        // current cursor.
                        callback.accept(componentViewA, componentViewB, componentViewC, componentViewD, componentViewE, componentViewF, componentViewG, componentViewH, componentViewI, componentViewJ, componentViewK, componentViewL);

                        // Cursors advance only after the callback, so each call sees the current
                        // row and never the next one.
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
                    }
                }
            } finally {
                // This runs on every exit path. Otherwise an exception from the callback would
                // leave the view cache in iteration state.
                world.viewCache().exitIteration();
            }
        }
    }

    /**
     * Same walk as the other twelve-view overload, but each call also receives the entity id from
     * the result's entity array. A result whose count is zero gets no callback here: unlike the
     * other overload, this one does not raise such a count to 1.
     */
    public <A, B, C, D, E, F, G, H, I, J, K, L,
            VA extends ComponentView, VB extends ComponentView, VC extends ComponentView,
            VD extends ComponentView, VE extends ComponentView, VF extends ComponentView,
            VG extends ComponentView, VH extends ComponentView, VI extends ComponentView,
            VJ extends ComponentView, VK extends ComponentView, VL extends ComponentView> void eachView(
            Class<A> componentClassA,
            Class<B> componentClassB,
            Class<C> componentClassC,
            Class<D> componentClassD,
            Class<E> componentClassE,
            Class<F> componentClassF,
            Class<G> componentClassG,
            Class<H> componentClassH,
            Class<I> componentClassI,
            Class<J> componentClassJ,
            Class<K> componentClassK,
            Class<L> componentClassL,
            ComponentView12WithEntityCallback<VA, VB, VC, VD, VE, VF, VG, VH, VI, VJ, VK, VL> callback) {
        // This check runs before any native allocation or call.
        checkDestroyed();
        try (Arena tmpArena = Arena.ofConfined()) {
            // The iterator is freed with tmpArena when the try block exits, so nothing read from
            // it may be kept beyond this call.
            MemorySegment iterSeg = flecs_h.ecs_query_iter(tmpArena, world.worldSeg(), querySeg);
            if (iterSeg.address() == 0) {
                throw new IllegalStateException("ecs_query_iter returned a null iterator");
            }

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

            // Components are looked up before entering, so a failed lookup leaves the cache
            // unentered. The finally pairs this call with exitIteration on every path.
            world.viewCache().enterIteration();
            try {
                // The views are shared across all entities. The callback must copy out any value
                // it needs to keep after it returns.
                @SuppressWarnings("unchecked")
                final VA componentViewA = (VA) world.viewCache().acquireComponentMutView(componentClassA);
                @SuppressWarnings("unchecked")
                final VB componentViewB = (VB) world.viewCache().acquireComponentMutView(componentClassB);
                @SuppressWarnings("unchecked")
                final VC componentViewC = (VC) world.viewCache().acquireComponentMutView(componentClassC);
                @SuppressWarnings("unchecked")
                final VD componentViewD = (VD) world.viewCache().acquireComponentMutView(componentClassD);
                @SuppressWarnings("unchecked")
                final VE componentViewE = (VE) world.viewCache().acquireComponentMutView(componentClassE);
                @SuppressWarnings("unchecked")
                final VF componentViewF = (VF) world.viewCache().acquireComponentMutView(componentClassF);
                @SuppressWarnings("unchecked")
                final VG componentViewG = (VG) world.viewCache().acquireComponentMutView(componentClassG);
                @SuppressWarnings("unchecked")
                final VH componentViewH = (VH) world.viewCache().acquireComponentMutView(componentClassH);
                @SuppressWarnings("unchecked")
                final VI componentViewI = (VI) world.viewCache().acquireComponentMutView(componentClassI);
                @SuppressWarnings("unchecked")
                final VJ componentViewJ = (VJ) world.viewCache().acquireComponentMutView(componentClassJ);
                @SuppressWarnings("unchecked")
                final VK componentViewK = (VK) world.viewCache().acquireComponentMutView(componentClassK);
                @SuppressWarnings("unchecked")
                final VL componentViewL = (VL) world.viewCache().acquireComponentMutView(componentClassL);

                // The entity array and field addresses belong to the current result only and are
                // re-read on each pass.
                while (flecs_h.ecs_iter_next(iterSeg)) {
                    // Entity ids are 64-bit values read at index i. The array must hold at least
                    // count entries.
                    MemorySegment entities = ecs_iter_t.entities(iterSeg);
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

                    // No table-less fallback is applied here. With a count of zero, neither the
                    // entity array nor the views are read.
                    int count = ecs_iter_t.count(iterSeg);

                    // Field indexes 0 to 11 follow the order of the class arguments, the same as
                    // in ecs_field_w_size.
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

                    // Fields not owned by the entity point to one shared value and are not advanced
                    long stepA = isSelfA ? sizeA : 0;
                    // A self cursor moves by the component size per entity. For example, with
                    // sizeB = 8, entity 2 reads baseB + 16.
                    long cursorA = baseA;
                    // A shared field keeps one address for the whole result, because its step is
                    // 0.
                    if (!isSelfA) componentViewA.setBaseAddress(baseA);

                    long stepB = isSelfB ? sizeB : 0;
                    long cursorB = baseB;
                    if (!isSelfB) componentViewB.setBaseAddress(baseB);

                    long stepC = isSelfC ? sizeC : 0;
                    long cursorC = baseC;
                    if (!isSelfC) componentViewC.setBaseAddress(baseC);

                    long stepD = isSelfD ? sizeD : 0;
                    long cursorD = baseD;
                    if (!isSelfD) componentViewD.setBaseAddress(baseD);

                    long stepE = isSelfE ? sizeE : 0;
                    long cursorE = baseE;
                    if (!isSelfE) componentViewE.setBaseAddress(baseE);

                    long stepF = isSelfF ? sizeF : 0;
                    long cursorF = baseF;
                    if (!isSelfF) componentViewF.setBaseAddress(baseF);

                    long stepG = isSelfG ? sizeG : 0;
                    long cursorG = baseG;
                    if (!isSelfG) componentViewG.setBaseAddress(baseG);

                    long stepH = isSelfH ? sizeH : 0;
                    long cursorH = baseH;
                    if (!isSelfH) componentViewH.setBaseAddress(baseH);

                    long stepI = isSelfI ? sizeI : 0;
                    long cursorI = baseI;
                    if (!isSelfI) componentViewI.setBaseAddress(baseI);

                    long stepJ = isSelfJ ? sizeJ : 0;
                    long cursorJ = baseJ;
                    if (!isSelfJ) componentViewJ.setBaseAddress(baseJ);

                    long stepK = isSelfK ? sizeK : 0;
                    long cursorK = baseK;
                    if (!isSelfK) componentViewK.setBaseAddress(baseK);

                    long stepL = isSelfL ? sizeL : 0;
                    long cursorL = baseL;
                    if (!isSelfL) componentViewL.setBaseAddress(baseL);

                    // Entity i and row i of each self column refer to the same entity. The cursors
                    // stay in step with i because every cursor advances once per pass.
                    for (int i = 0; i < count; i++) {
                        // The id is read before the views are re-pointed, so both describe the
                        // same row.
                        long entityId = entities.getAtIndex(ValueLayout.JAVA_LONG, i);

                        if (isSelfA) componentViewA.setBaseAddress(cursorA);
                        if (isSelfB) componentViewB.setBaseAddress(cursorB);
                        if (isSelfC) componentViewC.setBaseAddress(cursorC);
                        if (isSelfD) componentViewD.setBaseAddress(cursorD);
                        if (isSelfE) componentViewE.setBaseAddress(cursorE);
                        if (isSelfF) componentViewF.setBaseAddress(cursorF);
                        if (isSelfG) componentViewG.setBaseAddress(cursorG);
                        if (isSelfH) componentViewH.setBaseAddress(cursorH);
                        if (isSelfI) componentViewI.setBaseAddress(cursorI);
                        if (isSelfJ) componentViewJ.setBaseAddress(cursorJ);
                        if (isSelfK) componentViewK.setBaseAddress(cursorK);
                        if (isSelfL) componentViewL.setBaseAddress(cursorL);

                        // Cursors advance only after this call, so the entity id and the views
                        // always refer to the same row.
                        callback.accept(entityId, componentViewA, componentViewB, componentViewC, componentViewD, componentViewE, componentViewF, componentViewG, componentViewH, componentViewI, componentViewJ, componentViewK, componentViewL);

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
                    }
                }
            } finally {
                world.viewCache().exitIteration();
            }
        }
    }

}
