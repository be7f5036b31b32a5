package io.github.meltevan.flecs;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;

/**
 * Holds the world and the native query shared by concrete query types. Iteration methods here
 * refuse to run once the query has been destroyed.
 */
public abstract class QueryBase {

    /**
     * Supplies the native world handle, the component registry and the view cache used during
     * iteration.
     */
    protected final World world;
    /**
     * Native handle of the query, passed as-is to ecs_query_iter.
     */
    protected final MemorySegment querySeg;

    /**
     * Iterates the entities matched by this query and passes the mutable views of 25 components
     * to the callback, once per entity.
     */
    @SuppressWarnings("unchecked")
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X, Y,
           VA extends ComponentView, VB extends ComponentView, VC extends ComponentView,
           VD extends ComponentView, VE extends ComponentView, VF extends ComponentView,
           VG extends ComponentView, VH extends ComponentView, VI extends ComponentView,
           VJ extends ComponentView, VK extends ComponentView, VL extends ComponentView,
           VM extends ComponentView, VN extends ComponentView, VO extends ComponentView,
           VP extends ComponentView, VQ extends ComponentView, VR extends ComponentView,
           VS extends ComponentView, VT extends ComponentView, VU extends ComponentView,
           VV extends ComponentView, VW extends ComponentView, VX extends ComponentView,
           VY extends ComponentView>
    void eachView(
            Class<A> compClassA, Class<B> compClassB, Class<C> compClassC, Class<D> compClassD,
            Class<E> compClassE, Class<F> compClassF, Class<G> compClassG, Class<H> compClassH,
            Class<I> compClassI, Class<J> compClassJ, Class<K> compClassK, Class<L> compClassL,
            Class<M> compClassM, Class<N> compClassN, Class<O> compClassO, Class<P> compClassP,
            Class<Q> compClassQ, Class<R> compClassR, Class<S> compClassS, Class<T> compClassT,
            Class<U> compClassU, Class<V> compClassV, Class<W> compClassW, Class<X> compClassX,
            Class<Y> compClassY,
            ComponentView25Callback<VA, VB, VC, VD, VE, VF, VG, VH, VI, VJ, VK, VL, VM, VN, VO, VP, VQ, VR, VS, VT, VU, VV, VW, VX, VY> callback) {
        // This check must come before querySeg is handed to native code.
        checkDestroyed();
        // The confined arena owns the iterator struct, so itSeg is valid only inside this try
        // block and only on this thread. Nothing derived from it may escape the method.
        try (Arena tmpArena = Arena.ofConfined()) {
            // The iterator walks the query over the world that this query belongs to.
            MemorySegment itSeg = flecs_h.ecs_query_iter(tmpArena, world.worldSeg(), querySeg);
            // A zero address means no iterator was produced. Failing here stops a null iterator
            // from reaching ecs_iter_next.
            if (itSeg.address() == 0L) throw new IllegalStateException("ecs_query_iter returned a null iterator");

            // Components are resolved from the registry once, before iteration, rather than per
            // result or per entity.
            final Component<?> component0 = world.componentRegistry().getComponent(compClassA);
            final Component<?> component1 = world.componentRegistry().getComponent(compClassB);
            final Component<?> component2 = world.componentRegistry().getComponent(compClassC);
            final Component<?> component3 = world.componentRegistry().getComponent(compClassD);
            final Component<?> component4 = world.componentRegistry().getComponent(compClassE);
            final Component<?> component5 = world.componentRegistry().getComponent(compClassF);
            final Component<?> component6 = world.componentRegistry().getComponent(compClassG);
            final Component<?> component7 = world.componentRegistry().getComponent(compClassH);
            final Component<?> component8 = world.componentRegistry().getComponent(compClassI);
            final Component<?> component9 = world.componentRegistry().getComponent(compClassJ);
            final Component<?> component10 = world.componentRegistry().getComponent(compClassK);
            final Component<?> component11 = world.componentRegistry().getComponent(compClassL);
            final Component<?> component12 = world.componentRegistry().getComponent(compClassM);
            final Component<?> component13 = world.componentRegistry().getComponent(compClassN);
            final Component<?> component14 = world.componentRegistry().getComponent(compClassO);
            final Component<?> component15 = world.componentRegistry().getComponent(compClassP);
            final Component<?> component16 = world.componentRegistry().getComponent(compClassQ);
            final Component<?> component17 = world.componentRegistry().getComponent(compClassR);
            final Component<?> component18 = world.componentRegistry().getComponent(compClassS);
            final Component<?> component19 = world.componentRegistry().getComponent(compClassT);
            final Component<?> component20 = world.componentRegistry().getComponent(compClassU);
            final Component<?> component21 = world.componentRegistry().getComponent(compClassV);
            final Component<?> component22 = world.componentRegistry().getComponent(compClassW);
            final Component<?> component23 = world.componentRegistry().getComponent(compClassX);
            final Component<?> component24 = world.componentRegistry().getComponent(compClassY);

            // Each size, in bytes, serves two purposes: it is passed to ecs_field_w_size when
            // fetching the field, and it is the step between consecutive entities of a self field.
            final long sz0 = component0.size();
            final long sz1 = component1.size();
            final long sz2 = component2.size();
            final long sz3 = component3.size();
            final long sz4 = component4.size();
            final long sz5 = component5.size();
            final long sz6 = component6.size();
            final long sz7 = component7.size();
            final long sz8 = component8.size();
            final long sz9 = component9.size();
            final long sz10 = component10.size();
            final long sz11 = component11.size();
            final long sz12 = component12.size();
            final long sz13 = component13.size();
            final long sz14 = component14.size();
            final long sz15 = component15.size();
            final long sz16 = component16.size();
            final long sz17 = component17.size();
            final long sz18 = component18.size();
            final long sz19 = component19.size();
            final long sz20 = component20.size();
            final long sz21 = component21.size();
            final long sz22 = component22.size();
            final long sz23 = component23.size();
            final long sz24 = component24.size();

            // Views are acquired only after entering iteration. The finally block below pairs
            // exitIteration with this call, so the cache leaves iteration mode even if a callback
            // throws.
            world.viewCache().enterIteration();
            try {
                // The casts are unchecked. If a view type parameter does not match the view the
                // cache returns for that class, the mismatch surfaces as a ClassCastException
                // inside the callback, not here. Each view is acquired once and then re-pointed
                // for every entity.
                final VA viewA = (VA) world.viewCache().acquireComponentMutView(compClassA);
                final VB viewB = (VB) world.viewCache().acquireComponentMutView(compClassB);
                final VC viewC = (VC) world.viewCache().acquireComponentMutView(compClassC);
                final VD viewD = (VD) world.viewCache().acquireComponentMutView(compClassD);
                final VE viewE = (VE) world.viewCache().acquireComponentMutView(compClassE);
                final VF viewF = (VF) world.viewCache().acquireComponentMutView(compClassF);
                final VG viewG = (VG) world.viewCache().acquireComponentMutView(compClassG);
                final VH viewH = (VH) world.viewCache().acquireComponentMutView(compClassH);
                final VI viewI = (VI) world.viewCache().acquireComponentMutView(compClassI);
                final VJ viewJ = (VJ) world.viewCache().acquireComponentMutView(compClassJ);
                final VK viewK = (VK) world.viewCache().acquireComponentMutView(compClassK);
                final VL viewL = (VL) world.viewCache().acquireComponentMutView(compClassL);
                final VM viewM = (VM) world.viewCache().acquireComponentMutView(compClassM);
                final VN viewN = (VN) world.viewCache().acquireComponentMutView(compClassN);
                final VO viewO = (VO) world.viewCache().acquireComponentMutView(compClassO);
                final VP viewP = (VP) world.viewCache().acquireComponentMutView(compClassP);
                final VQ viewQ = (VQ) world.viewCache().acquireComponentMutView(compClassQ);
                final VR viewR = (VR) world.viewCache().acquireComponentMutView(compClassR);
                final VS viewS = (VS) world.viewCache().acquireComponentMutView(compClassS);
                final VT viewT = (VT) world.viewCache().acquireComponentMutView(compClassT);
                final VU viewU = (VU) world.viewCache().acquireComponentMutView(compClassU);
                final VV viewV = (VV) world.viewCache().acquireComponentMutView(compClassV);
                final VW viewW = (VW) world.viewCache().acquireComponentMutView(compClassW);
                final VX viewX = (VX) world.viewCache().acquireComponentMutView(compClassX);
                final VY viewY = (VY) world.viewCache().acquireComponentMutView(compClassY);

                // Each successful call moves the iterator to the next matched result. The loop
                // ends when no results remain.
                while (flecs_h.ecs_iter_next(itSeg)) {
                    // The field index is the position of the class argument, so compClassA must be
                    // the query's first term, compClassB its second, and so on up to index 24.
                    // Each base is taken again for every result because results can come from
                    // different tables.
                    final long base0 = flecs_h.ecs_field_w_size(itSeg, sz0, (byte) 0).address();
                    final long base1 = flecs_h.ecs_field_w_size(itSeg, sz1, (byte) 1).address();
                    final long base2 = flecs_h.ecs_field_w_size(itSeg, sz2, (byte) 2).address();
                    final long base3 = flecs_h.ecs_field_w_size(itSeg, sz3, (byte) 3).address();
                    final long base4 = flecs_h.ecs_field_w_size(itSeg, sz4, (byte) 4).address();
                    final long base5 = flecs_h.ecs_field_w_size(itSeg, sz5, (byte) 5).address();
                    final long base6 = flecs_h.ecs_field_w_size(itSeg, sz6, (byte) 6).address();
                    final long base7 = flecs_h.ecs_field_w_size(itSeg, sz7, (byte) 7).address();
                    final long base8 = flecs_h.ecs_field_w_size(itSeg, sz8, (byte) 8).address();
                    final long base9 = flecs_h.ecs_field_w_size(itSeg, sz9, (byte) 9).address();
                    final long base10 = flecs_h.ecs_field_w_size(itSeg, sz10, (byte) 10).address();
                    final long base11 = flecs_h.ecs_field_w_size(itSeg, sz11, (byte) 11).address();
                    final long base12 = flecs_h.ecs_field_w_size(itSeg, sz12, (byte) 12).address();
                    final long base13 = flecs_h.ecs_field_w_size(itSeg, sz13, (byte) 13).address();
                    final long base14 = flecs_h.ecs_field_w_size(itSeg, sz14, (byte) 14).address();
                    final long base15 = flecs_h.ecs_field_w_size(itSeg, sz15, (byte) 15).address();
                    final long base16 = flecs_h.ecs_field_w_size(itSeg, sz16, (byte) 16).address();
                    final long base17 = flecs_h.ecs_field_w_size(itSeg, sz17, (byte) 17).address();
                    final long base18 = flecs_h.ecs_field_w_size(itSeg, sz18, (byte) 18).address();
                    final long base19 = flecs_h.ecs_field_w_size(itSeg, sz19, (byte) 19).address();
                    final long base20 = flecs_h.ecs_field_w_size(itSeg, sz20, (byte) 20).address();
                    final long base21 = flecs_h.ecs_field_w_size(itSeg, sz21, (byte) 21).address();
                    final long base22 = flecs_h.ecs_field_w_size(itSeg, sz22, (byte) 22).address();
                    final long base23 = flecs_h.ecs_field_w_size(itSeg, sz23, (byte) 23).address();
                    final long base24 = flecs_h.ecs_field_w_size(itSeg, sz24, (byte) 24).address();

                    // count is the number of entities in this result and bounds the per-entity
                    // loop below.
                    int count = ecs_iter_t.count(itSeg);
                    // A result without a table still matches once
                    if (count == 0 && ecs_iter_t.table(itSeg).address() == 0) count = 1;

                    // Whether a field is self can differ from one result to the next, so it is
                    // read again for every result instead of once per call.
                    final boolean isSelf0 = flecs_h.ecs_field_is_self(itSeg, (byte) 0);
                    final boolean isSelf1 = flecs_h.ecs_field_is_self(itSeg, (byte) 1);
                    final boolean isSelf2 = flecs_h.ecs_field_is_self(itSeg, (byte) 2);
                    final boolean isSelf3 = flecs_h.ecs_field_is_self(itSeg, (byte) 3);
                    final boolean isSelf4 = flecs_h.ecs_field_is_self(itSeg, (byte) 4);
                    final boolean isSelf5 = flecs_h.ecs_field_is_self(itSeg, (byte) 5);
                    final boolean isSelf6 = flecs_h.ecs_field_is_self(itSeg, (byte) 6);
                    final boolean isSelf7 = flecs_h.ecs_field_is_self(itSeg, (byte) 7);
                    final boolean isSelf8 = flecs_h.ecs_field_is_self(itSeg, (byte) 8);
                    final boolean isSelf9 = flecs_h.ecs_field_is_self(itSeg, (byte) 9);
                    final boolean isSelf10 = flecs_h.ecs_field_is_self(itSeg, (byte) 10);
                    final boolean isSelf11 = flecs_h.ecs_field_is_self(itSeg, (byte) 11);
                    final boolean isSelf12 = flecs_h.ecs_field_is_self(itSeg, (byte) 12);
                    final boolean isSelf13 = flecs_h.ecs_field_is_self(itSeg, (byte) 13);
                    final boolean isSelf14 = flecs_h.ecs_field_is_self(itSeg, (byte) 14);
                    final boolean isSelf15 = flecs_h.ecs_field_is_self(itSeg, (byte) 15);
                    final boolean isSelf16 = flecs_h.ecs_field_is_self(itSeg, (byte) 16);
                    final boolean isSelf17 = flecs_h.ecs_field_is_self(itSeg, (byte) 17);
                    final boolean isSelf18 = flecs_h.ecs_field_is_self(itSeg, (byte) 18);
                    final boolean isSelf19 = flecs_h.ecs_field_is_self(itSeg, (byte) 19);
                    final boolean isSelf20 = flecs_h.ecs_field_is_self(itSeg, (byte) 20);
                    final boolean isSelf21 = flecs_h.ecs_field_is_self(itSeg, (byte) 21);
                    final boolean isSelf22 = flecs_h.ecs_field_is_self(itSeg, (byte) 22);
                    final boolean isSelf23 = flecs_h.ecs_field_is_self(itSeg, (byte) 23);
                    final boolean isSelf24 = flecs_h.ecs_field_is_self(itSeg, (byte) 24);

                    // A field that is not matched on the entity itself is a single value shared by
                    // every entity in this result, so its stride is zero and its cursor never
                    // moves. A self field is an array with one element per entity, laid out sz
                    // bytes apart.
                    final long stride0 = isSelf0 ? sz0 : 0;
                    long cursor0 = base0;
                    // Shared fields are pointed once per result, outside the entity loop, because
                    // their address is the same for every entity.
                    if (!isSelf0) viewA.setBaseAddress(base0);

                    final long stride1 = isSelf1 ? sz1 : 0;
                    long cursor1 = base1;
                    if (!isSelf1) viewB.setBaseAddress(base1);

                    final long stride2 = isSelf2 ? sz2 : 0;
                    long cursor2 = base2;
                    if (!isSelf2) viewC.setBaseAddress(base2);

                    final long stride3 = isSelf3 ? sz3 : 0;
                    long cursor3 = base3;
                    if (!isSelf3) viewD.setBaseAddress(base3);

                    final long stride4 = isSelf4 ? sz4 : 0;
                    long cursor4 = base4;
                    if (!isSelf4) viewE.setBaseAddress(base4);

                    final long stride5 = isSelf5 ? sz5 : 0;
                    long cursor5 = base5;
                    if (!isSelf5) viewF.setBaseAddress(base5);

                    final long stride6 = isSelf6 ? sz6 : 0;
                    long cursor6 = base6;
                    if (!isSelf6) viewG.setBaseAddress(base6);

                    final long stride7 = isSelf7 ? sz7 : 0;
                    long cursor7 = base7;
                    if (!isSelf7) viewH.setBaseAddress(base7);

                    final long stride8 = isSelf8 ? sz8 : 0;
                    long cursor8 = base8;
                    if (!isSelf8) viewI.setBaseAddress(base8);

                    final long stride9 = isSelf9 ? sz9 : 0;
                    long cursor9 = base9;
                    if (!isSelf9) viewJ.setBaseAddress(base9);

                    final long stride10 = isSelf10 ? sz10 : 0;
                    long cursor10 = base10;
                    if (!isSelf10) viewK.setBaseAddress(base10);

                    final long stride11 = isSelf11 ? sz11 : 0;
                    long cursor11 = base11;
                    if (!isSelf11) viewL.setBaseAddress(base11);

                    final long stride12 = isSelf12 ? sz12 : 0;
                    long cursor12 = base12;
                    if (!isSelf12) viewM.setBaseAddress(base12);

                    final long stride13 = isSelf13 ? sz13 : 0;
                    long cursor13 = base13;
                    if (!isSelf13) viewN.setBaseAddress(base13);

                    final long stride14 = isSelf14 ? sz14 : 0;
                    long cursor14 = base14;
                    if (!isSelf14) viewO.setBaseAddress(base14);

                    final long stride15 = isSelf15 ? sz15 : 0;
                    long cursor15 = base15;
                    if (!isSelf15) viewP.setBaseAddress(base15);

                    final long stride16 = isSelf16 ? sz16 : 0;
                    long cursor16 = base16;
                    if (!isSelf16) viewQ.setBaseAddress(base16);

                    final long stride17 = isSelf17 ? sz17 : 0;
                    long cursor17 = base17;
                    if (!isSelf17) viewR.setBaseAddress(base17);

                    final long stride18 = isSelf18 ? sz18 : 0;
                    long cursor18 = base18;
                    if (!isSelf18) viewS.setBaseAddress(base18);

                    final long stride19 = isSelf19 ? sz19 : 0;
                    long cursor19 = base19;
                    if (!isSelf19) viewT.setBaseAddress(base19);

                    final long stride20 = isSelf20 ? sz20 : 0;
                    long cursor20 = base20;
                    if (!isSelf20) viewU.setBaseAddress(base20);

                    final long stride21 = isSelf21 ? sz21 : 0;
                    long cursor21 = base21;
                    if (!isSelf21) viewV.setBaseAddress(base21);

                    final long stride22 = isSelf22 ? sz22 : 0;
                    long cursor22 = base22;
                    if (!isSelf22) viewW.setBaseAddress(base22);

                    final long stride23 = isSelf23 ? sz23 : 0;
                    long cursor23 = base23;
                    if (!isSelf23) viewX.setBaseAddress(base23);

                    final long stride24 = isSelf24 ? sz24 : 0;
                    long cursor24 = base24;
                    if (!isSelf24) viewY.setBaseAddress(base24);

                    for (int i = 0; i < count; i++) {
                        // Self fields are re-pointed before each callback because the views are
                        // reused objects. A callback that keeps a view past accept will see the
                        // next entity's data, not the one it was given.
                        if (isSelf0) viewA.setBaseAddress(cursor0);
                        if (isSelf1) viewB.setBaseAddress(cursor1);
                        if (isSelf2) viewC.setBaseAddress(cursor2);
                        if (isSelf3) viewD.setBaseAddress(cursor3);
                        if (isSelf4) viewE.setBaseAddress(cursor4);
                        if (isSelf5) viewF.setBaseAddress(cursor5);
                        if (isSelf6) viewG.setBaseAddress(cursor6);
                        if (isSelf7) viewH.setBaseAddress(cursor7);
                        if (isSelf8) viewI.setBaseAddress(cursor8);
                        if (isSelf9) viewJ.setBaseAddress(cursor9);
                        if (isSelf10) viewK.setBaseAddress(cursor10);
                        if (isSelf11) viewL.setBaseAddress(cursor11);
                        if (isSelf12) viewM.setBaseAddress(cursor12);
                        if (isSelf13) viewN.setBaseAddress(cursor13);
                        if (isSelf14) viewO.setBaseAddress(cursor14);
                        if (isSelf15) viewP.setBaseAddress(cursor15);
                        if (isSelf16) viewQ.setBaseAddress(cursor16);
                        if (isSelf17) viewR.setBaseAddress(cursor17);
                        if (isSelf18) viewS.setBaseAddress(cursor18);
                        if (isSelf19) viewT.setBaseAddress(cursor19);
                        if (isSelf20) viewU.setBaseAddress(cursor20);
                        if (isSelf21) viewV.setBaseAddress(cursor21);
                        if (isSelf22) viewW.setBaseAddress(cursor22);
                        if (isSelf23) viewX.setBaseAddress(cursor23);
                        if (isSelf24) viewY.setBaseAddress(cursor24);

                        // The views are mutable, so writes through them go straight to the
                        // component storage at the current addresses.
                        callback.accept(viewA, viewB, viewC, viewD, viewE, viewF, viewG, viewH,
                                viewI, viewJ, viewK, viewL, viewM, viewN, viewO, viewP, viewQ, viewR,
                                viewS, viewT, viewU, viewV, viewW, viewX, viewY);

                        // Worked example: with sz0 = 12 and count = 3, a self field is visited at
                        // base0, base0 + 12 and base0 + 24. A shared field stays at base0 for all
                        // three.
                        cursor0 += stride0;
                        cursor1 += stride1;
                        cursor2 += stride2;
                        cursor3 += stride3;
                        cursor4 += stride4;
                        cursor5 += stride5;
                        cursor6 += stride6;
                        cursor7 += stride7;
                        cursor8 += stride8;
                        cursor9 += stride9;
                        cursor10 += stride10;
                        cursor11 += stride11;
                        cursor12 += stride12;
                        cursor13 += stride13;
                        cursor14 += stride14;
                        cursor15 += stride15;
                        cursor16 += stride16;
                        cursor17 += stride17;
                        cursor18 += stride18;
                        cursor19 += stride19;
                        cursor20 += stride20;
                        cursor21 += stride21;
                        cursor22 += stride22;
                        cursor23 += stride23;
                        cursor24 += stride24;
                    }
                }
            } finally {
                // This runs on normal exhaustion of the iterator and on any exception from the
                // callback or a native call.
                world.viewCache().exitIteration();
            }
        }
    }

}
