package io.github.meltevan.flecs;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;

/**
 * Base for query types. It holds the owning world and the native query that iteration runs
 * against.
 */
public abstract class QueryBase {

    protected final World world;
    /**
     * Native query handle. It is passed to ecs_query_iter on every search and must stay valid
     * until checkDestroyed reports otherwise.
     */
    protected final MemorySegment querySeg;

    // Iterates the query's matching entities and returns the first entity whose component views
    // satisfy the predicate, or 0 if none does.
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X, Y, Z, AA, AB, AC, AD,
            VA extends ComponentView, VB extends ComponentView, VC extends ComponentView, VD extends ComponentView,
            VE extends ComponentView, VF extends ComponentView, VG extends ComponentView, VH extends ComponentView,
            VI extends ComponentView, VJ extends ComponentView, VK extends ComponentView, VL extends ComponentView,
            VM extends ComponentView, VN extends ComponentView, VO extends ComponentView, VP extends ComponentView,
            VQ extends ComponentView, VR extends ComponentView, VS extends ComponentView, VT extends ComponentView,
            VU extends ComponentView, VV extends ComponentView, VW extends ComponentView, VX extends ComponentView,
            VY extends ComponentView, VZ extends ComponentView, VAA extends ComponentView, VAB extends ComponentView,
            VAC extends ComponentView, VAD extends ComponentView> long findView(
            Class<A> aClass, Class<B> bClass, Class<C> cClass, Class<D> dClass, Class<E> eClass,
            Class<F> fClass, Class<G> gClass, Class<H> hClass, Class<I> iClass, Class<J> jClass,
            Class<K> kClass, Class<L> lClass, Class<M> mClass, Class<N> nClass, Class<O> oClass,
            Class<P> pClass, Class<Q> qClass, Class<R> rClass, Class<S> sClass, Class<T> tClass,
            Class<U> uClass, Class<V> vClass, Class<W> wClass, Class<X> xClass, Class<Y> yClass,
            Class<Z> zClass, Class<AA> aaClass, Class<AB> abClass, Class<AC> acClass, Class<AD> adClass,
            ComponentView30Predicate<VA, VB, VC, VD, VE, VF, VG, VH, VI, VJ,
                    VK, VL, VM, VN, VO, VP, VQ, VR, VS, VT,
                    VU, VV, VW, VX, VY, VZ, VAA, VAB, VAC, VAD> predicate) {
        // This check runs before any native call that uses querySeg or the world.
        this.checkDestroyed();
        // The confined arena holds the iterator struct and is closed when this block exits, so
        // iterSeg must not escape the method or be touched from another thread.
        try (Arena tmpArena = Arena.ofConfined()) {
            MemorySegment iterSeg = flecs_h.ecs_query_iter(tmpArena, this.world.worldSeg(), this.querySeg);

            // A zero address means there is no usable iterator, so failing here keeps the loop
            // from reading through address 0.
            if (iterSeg.address() == 0L) {
                throw new IllegalStateException("ecs_query_iter returned a null iterator");
            }

            // All thirty lookups happen once, before the loop, so a class the registry cannot
            // resolve fails before any view is acquired.
            Component<?> tA = this.world.componentRegistry().getComponent(aClass);
            Component<?> tB = this.world.componentRegistry().getComponent(bClass);
            Component<?> tC = this.world.componentRegistry().getComponent(cClass);
            Component<?> tD = this.world.componentRegistry().getComponent(dClass);
            Component<?> tE = this.world.componentRegistry().getComponent(eClass);
            Component<?> tF = this.world.componentRegistry().getComponent(fClass);
            Component<?> tG = this.world.componentRegistry().getComponent(gClass);
            Component<?> tH = this.world.componentRegistry().getComponent(hClass);
            Component<?> tI = this.world.componentRegistry().getComponent(iClass);
            Component<?> tJ = this.world.componentRegistry().getComponent(jClass);
            Component<?> tK = this.world.componentRegistry().getComponent(kClass);
            Component<?> tL = this.world.componentRegistry().getComponent(lClass);
            Component<?> tM = this.world.componentRegistry().getComponent(mClass);
            Component<?> tN = this.world.componentRegistry().getComponent(nClass);
            Component<?> tO = this.world.componentRegistry().getComponent(oClass);
            Component<?> tP = this.world.componentRegistry().getComponent(pClass);
            Component<?> tQ = this.world.componentRegistry().getComponent(qClass);
            Component<?> tR = this.world.componentRegistry().getComponent(rClass);
            Component<?> tS = this.world.componentRegistry().getComponent(sClass);
            Component<?> tT = this.world.componentRegistry().getComponent(tClass);
            Component<?> tU = this.world.componentRegistry().getComponent(uClass);
            Component<?> tV = this.world.componentRegistry().getComponent(vClass);
            Component<?> tW = this.world.componentRegistry().getComponent(wClass);
            Component<?> tX = this.world.componentRegistry().getComponent(xClass);
            Component<?> tY = this.world.componentRegistry().getComponent(yClass);
            Component<?> tZ = this.world.componentRegistry().getComponent(zClass);
            Component<?> tAA = this.world.componentRegistry().getComponent(aaClass);
            Component<?> tAB = this.world.componentRegistry().getComponent(abClass);
            Component<?> tAC = this.world.componentRegistry().getComponent(acClass);
            Component<?> tAD = this.world.componentRegistry().getComponent(adClass);

            // Each stride is the component's size in bytes. It is used both as the element size
            // requested from ecs_field_w_size and as the distance between consecutive rows of a
            // self field.
            long stride0 = tA.size();
            long stride1 = tB.size();
            long stride2 = tC.size();
            long stride3 = tD.size();
            long stride4 = tE.size();
            long stride5 = tF.size();
            long stride6 = tG.size();
            long stride7 = tH.size();
            long stride8 = tI.size();
            long stride9 = tJ.size();
            long stride10 = tK.size();
            long stride11 = tL.size();
            long stride12 = tM.size();
            long stride13 = tN.size();
            long stride14 = tO.size();
            long stride15 = tP.size();
            long stride16 = tQ.size();
            long stride17 = tR.size();
            long stride18 = tS.size();
            long stride19 = tT.size();
            long stride20 = tU.size();
            long stride21 = tV.size();
            long stride22 = tW.size();
            long stride23 = tX.size();
            long stride24 = tY.size();
            long stride25 = tZ.size();
            long stride26 = tAA.size();
            long stride27 = tAB.size();
            long stride28 = tAC.size();
            long stride29 = tAD.size();

            // Every acquire below happens after enterIteration. The finally block pairs it with
            // exitIteration, which runs on the early return and when the predicate or a view
            // throws.
            this.world.viewCache().enterIteration();
            try {
                // The views are reused for every row and rebased in place. A predicate that keeps
                // a view beyond its call will see whichever row the view was last pointed at. The
                // cast is unchecked: because of erasure, a view whose type does not match the
                // predicate only fails where the predicate uses it.
                VA v0 = (VA) this.world.viewCache().acquireComponentMutView(aClass);
                VB v1 = (VB) this.world.viewCache().acquireComponentMutView(bClass);
                VC v2 = (VC) this.world.viewCache().acquireComponentMutView(cClass);
                VD v3 = (VD) this.world.viewCache().acquireComponentMutView(dClass);
                VE v4 = (VE) this.world.viewCache().acquireComponentMutView(eClass);
                VF v5 = (VF) this.world.viewCache().acquireComponentMutView(fClass);
                VG v6 = (VG) this.world.viewCache().acquireComponentMutView(gClass);
                VH v7 = (VH) this.world.viewCache().acquireComponentMutView(hClass);
                VI v8 = (VI) this.world.viewCache().acquireComponentMutView(iClass);
                VJ v9 = (VJ) this.world.viewCache().acquireComponentMutView(jClass);
                VK v10 = (VK) this.world.viewCache().acquireComponentMutView(kClass);
                VL v11 = (VL) this.world.viewCache().acquireComponentMutView(lClass);
                VM v12 = (VM) this.world.viewCache().acquireComponentMutView(mClass);
                VN v13 = (VN) this.world.viewCache().acquireComponentMutView(nClass);
                VO v14 = (VO) this.world.viewCache().acquireComponentMutView(oClass);
                VP v15 = (VP) this.world.viewCache().acquireComponentMutView(pClass);
                VQ v16 = (VQ) this.world.viewCache().acquireComponentMutView(qClass);
                VR v17 = (VR) this.world.viewCache().acquireComponentMutView(rClass);
                VS v18 = (VS) this.world.viewCache().acquireComponentMutView(sClass);
                VT v19 = (VT) this.world.viewCache().acquireComponentMutView(tClass);
                VU v20 = (VU) this.world.viewCache().acquireComponentMutView(uClass);
                VV v21 = (VV) this.world.viewCache().acquireComponentMutView(vClass);
                VW v22 = (VW) this.world.viewCache().acquireComponentMutView(wClass);
                VX v23 = (VX) this.world.viewCache().acquireComponentMutView(xClass);
                VY v24 = (VY) this.world.viewCache().acquireComponentMutView(yClass);
                VZ v25 = (VZ) this.world.viewCache().acquireComponentMutView(zClass);
                VAA v26 = (VAA) this.world.viewCache().acquireComponentMutView(aaClass);
                VAB v27 = (VAB) this.world.viewCache().acquireComponentMutView(abClass);
                VAC v28 = (VAC) this.world.viewCache().acquireComponentMutView(acClass);
                VAD v29 = (VAD) this.world.viewCache().acquireComponentMutView(adClass);

                // Each step yields one batch of rows. Base addresses, sharing flags and count
                // belong to that batch only, so all of them are re-read on every pass.
                while (flecs_h.ecs_iter_next(iterSeg)) {
                    MemorySegment entitiesSeg = ecs_iter_t.entities(iterSeg);

                    // Field index k must be the query's k-th term and must pair with the k-th
                    // class argument. The size passed is that component's size, so the order of
                    // terms in the query has to match aClass through adClass.
                    long base0 = flecs_h.ecs_field_w_size(iterSeg, stride0, (byte) 0).address();
                    long base1 = flecs_h.ecs_field_w_size(iterSeg, stride1, (byte) 1).address();
                    long base2 = flecs_h.ecs_field_w_size(iterSeg, stride2, (byte) 2).address();
                    long base3 = flecs_h.ecs_field_w_size(iterSeg, stride3, (byte) 3).address();
                    long base4 = flecs_h.ecs_field_w_size(iterSeg, stride4, (byte) 4).address();
                    long base5 = flecs_h.ecs_field_w_size(iterSeg, stride5, (byte) 5).address();
                    long base6 = flecs_h.ecs_field_w_size(iterSeg, stride6, (byte) 6).address();
                    long base7 = flecs_h.ecs_field_w_size(iterSeg, stride7, (byte) 7).address();
                    long base8 = flecs_h.ecs_field_w_size(iterSeg, stride8, (byte) 8).address();
                    long base9 = flecs_h.ecs_field_w_size(iterSeg, stride9, (byte) 9).address();
                    long base10 = flecs_h.ecs_field_w_size(iterSeg, stride10, (byte) 10).address();
                    long base11 = flecs_h.ecs_field_w_size(iterSeg, stride11, (byte) 11).address();
                    long base12 = flecs_h.ecs_field_w_size(iterSeg, stride12, (byte) 12).address();
                    long base13 = flecs_h.ecs_field_w_size(iterSeg, stride13, (byte) 13).address();
                    long base14 = flecs_h.ecs_field_w_size(iterSeg, stride14, (byte) 14).address();
                    long base15 = flecs_h.ecs_field_w_size(iterSeg, stride15, (byte) 15).address();
                    long base16 = flecs_h.ecs_field_w_size(iterSeg, stride16, (byte) 16).address();
                    long base17 = flecs_h.ecs_field_w_size(iterSeg, stride17, (byte) 17).address();
                    long base18 = flecs_h.ecs_field_w_size(iterSeg, stride18, (byte) 18).address();
                    long base19 = flecs_h.ecs_field_w_size(iterSeg, stride19, (byte) 19).address();
                    long base20 = flecs_h.ecs_field_w_size(iterSeg, stride20, (byte) 20).address();
                    long base21 = flecs_h.ecs_field_w_size(iterSeg, stride21, (byte) 21).address();
                    long base22 = flecs_h.ecs_field_w_size(iterSeg, stride22, (byte) 22).address();
                    long base23 = flecs_h.ecs_field_w_size(iterSeg, stride23, (byte) 23).address();
                    long base24 = flecs_h.ecs_field_w_size(iterSeg, stride24, (byte) 24).address();
                    long base25 = flecs_h.ecs_field_w_size(iterSeg, stride25, (byte) 25).address();
                    long base26 = flecs_h.ecs_field_w_size(iterSeg, stride26, (byte) 26).address();
                    long base27 = flecs_h.ecs_field_w_size(iterSeg, stride27, (byte) 27).address();
                    long base28 = flecs_h.ecs_field_w_size(iterSeg, stride28, (byte) 28).address();
                    long base29 = flecs_h.ecs_field_w_size(iterSeg, stride29, (byte) 29).address();

                    // A batch may hold zero rows. The row loop then does not run, and any shared
                    // views have been rebased without being read.
                    int count = ecs_iter_t.count(iterSeg);

                    // A field that is not self was matched on another entity. Its pointer is a
                    // single value shared by every row of the batch, not an array with one element
                    // per row.
                    boolean self0 = flecs_h.ecs_field_is_self(iterSeg, (byte) 0);
                    boolean self1 = flecs_h.ecs_field_is_self(iterSeg, (byte) 1);
                    boolean self2 = flecs_h.ecs_field_is_self(iterSeg, (byte) 2);
                    boolean self3 = flecs_h.ecs_field_is_self(iterSeg, (byte) 3);
                    boolean self4 = flecs_h.ecs_field_is_self(iterSeg, (byte) 4);
                    boolean self5 = flecs_h.ecs_field_is_self(iterSeg, (byte) 5);
                    boolean self6 = flecs_h.ecs_field_is_self(iterSeg, (byte) 6);
                    boolean self7 = flecs_h.ecs_field_is_self(iterSeg, (byte) 7);
                    boolean self8 = flecs_h.ecs_field_is_self(iterSeg, (byte) 8);
                    boolean self9 = flecs_h.ecs_field_is_self(iterSeg, (byte) 9);
                    boolean self10 = flecs_h.ecs_field_is_self(iterSeg, (byte) 10);
                    boolean self11 = flecs_h.ecs_field_is_self(iterSeg, (byte) 11);
                    boolean self12 = flecs_h.ecs_field_is_self(iterSeg, (byte) 12);
                    boolean self13 = flecs_h.ecs_field_is_self(iterSeg, (byte) 13);
                    boolean self14 = flecs_h.ecs_field_is_self(iterSeg, (byte) 14);
                    boolean self15 = flecs_h.ecs_field_is_self(iterSeg, (byte) 15);
                    boolean self16 = flecs_h.ecs_field_is_self(iterSeg, (byte) 16);
                    boolean self17 = flecs_h.ecs_field_is_self(iterSeg, (byte) 17);
                    boolean self18 = flecs_h.ecs_field_is_self(iterSeg, (byte) 18);
                    boolean self19 = flecs_h.ecs_field_is_self(iterSeg, (byte) 19);
                    boolean self20 = flecs_h.ecs_field_is_self(iterSeg, (byte) 20);
                    boolean self21 = flecs_h.ecs_field_is_self(iterSeg, (byte) 21);
                    boolean self22 = flecs_h.ecs_field_is_self(iterSeg, (byte) 22);
                    boolean self23 = flecs_h.ecs_field_is_self(iterSeg, (byte) 23);
                    boolean self24 = flecs_h.ecs_field_is_self(iterSeg, (byte) 24);
                    boolean self25 = flecs_h.ecs_field_is_self(iterSeg, (byte) 25);
                    boolean self26 = flecs_h.ecs_field_is_self(iterSeg, (byte) 26);
                    boolean self27 = flecs_h.ecs_field_is_self(iterSeg, (byte) 27);
                    boolean self28 = flecs_h.ecs_field_is_self(iterSeg, (byte) 28);
                    boolean self29 = flecs_h.ecs_field_is_self(iterSeg, (byte) 29);

                    // Fields not owned by the entity itself hold one shared value: their view is
                    // pointed at it once and the cursor does not advance.
                    long inc0 = self0 ? stride0 : 0L;
                    // The cursor starts at the batch base for both kinds of field. For a shared
                    // field it never moves.
                    long cursor0 = base0;
                    if (!self0) {
                        v0.setBaseAddress(base0);
                    }

                    long inc1 = self1 ? stride1 : 0L;
                    long cursor1 = base1;
                    if (!self1) {
                        v1.setBaseAddress(base1);
                    }

                    long inc2 = self2 ? stride2 : 0L;
                    long cursor2 = base2;
                    if (!self2) {
                        v2.setBaseAddress(base2);
                    }

                    long inc3 = self3 ? stride3 : 0L;
                    long cursor3 = base3;
                    if (!self3) {
                        v3.setBaseAddress(base3);
                    }

                    long inc4 = self4 ? stride4 : 0L;
                    long cursor4 = base4;
                    if (!self4) {
                        v4.setBaseAddress(base4);
                    }

                    long inc5 = self5 ? stride5 : 0L;
                    long cursor5 = base5;
                    if (!self5) {
                        v5.setBaseAddress(base5);
                    }

                    long inc6 = self6 ? stride6 : 0L;
                    long cursor6 = base6;
                    if (!self6) {
                        v6.setBaseAddress(base6);
                    }

                    long inc7 = self7 ? stride7 : 0L;
                    long cursor7 = base7;
                    if (!self7) {
                        v7.setBaseAddress(base7);
                    }

                    long inc8 = self8 ? stride8 : 0L;
                    long cursor8 = base8;
                    if (!self8) {
                        v8.setBaseAddress(base8);
                    }

                    long inc9 = self9 ? stride9 : 0L;
                    long cursor9 = base9;
                    if (!self9) {
                        v9.setBaseAddress(base9);
                    }

                    long inc10 = self10 ? stride10 : 0L;
                    long cursor10 = base10;
                    if (!self10) {
                        v10.setBaseAddress(base10);
                    }

                    long inc11 = self11 ? stride11 : 0L;
                    long cursor11 = base11;
                    if (!self11) {
                        v11.setBaseAddress(base11);
                    }

                    long inc12 = self12 ? stride12 : 0L;
                    long cursor12 = base12;
                    if (!self12) {
                        v12.setBaseAddress(base12);
                    }

                    long inc13 = self13 ? stride13 : 0L;
                    long cursor13 = base13;
                    if (!self13) {
                        v13.setBaseAddress(base13);
                    }

                    long inc14 = self14 ? stride14 : 0L;
                    long cursor14 = base14;
                    if (!self14) {
                        v14.setBaseAddress(base14);
                    }

                    long inc15 = self15 ? stride15 : 0L;
                    long cursor15 = base15;
                    if (!self15) {
                        v15.setBaseAddress(base15);
                    }

                    long inc16 = self16 ? stride16 : 0L;
                    long cursor16 = base16;
                    if (!self16) {
                        v16.setBaseAddress(base16);
                    }

                    long inc17 = self17 ? stride17 : 0L;
                    long cursor17 = base17;
                    if (!self17) {
                        v17.setBaseAddress(base17);
                    }

                    long inc18 = self18 ? stride18 : 0L;
                    long cursor18 = base18;
                    if (!self18) {
                        v18.setBaseAddress(base18);
                    }

                    long inc19 = self19 ? stride19 : 0L;
                    long cursor19 = base19;
                    if (!self19) {
                        v19.setBaseAddress(base19);
                    }

                    long inc20 = self20 ? stride20 : 0L;
                    long cursor20 = base20;
                    if (!self20) {
                        v20.setBaseAddress(base20);
                    }

                    long inc21 = self21 ? stride21 : 0L;
                    long cursor21 = base21;
                    if (!self21) {
                        v21.setBaseAddress(base21);
                    }

                    long inc22 = self22 ? stride22 : 0L;
                    long cursor22 = base22;
                    if (!self22) {
                        v22.setBaseAddress(base22);
                    }

                    long inc23 = self23 ? stride23 : 0L;
                    long cursor23 = base23;
                    if (!self23) {
                        v23.setBaseAddress(base23);
                    }

                    long inc24 = self24 ? stride24 : 0L;
                    long cursor24 = base24;
                    if (!self24) {
                        v24.setBaseAddress(base24);
                    }

                    long inc25 = self25 ? stride25 : 0L;
                    long cursor25 = base25;
                    if (!self25) {
                        v25.setBaseAddress(base25);
                    }

                    long inc26 = self26 ? stride26 : 0L;
                    long cursor26 = base26;
                    if (!self26) {
                        v26.setBaseAddress(base26);
                    }

                    long inc27 = self27 ? stride27 : 0L;
                    long cursor27 = base27;
                    if (!self27) {
                        v27.setBaseAddress(base27);
                    }

                    long inc28 = self28 ? stride28 : 0L;
                    long cursor28 = base28;
                    if (!self28) {
                        v28.setBaseAddress(base28);
                    }

                    long inc29 = self29 ? stride29 : 0L;
                    long cursor29 = base29;
                    if (!self29) {
                        v29.setBaseAddress(base29);
                    }

                    // Only self fields are rebased per row. Example: stride 8 and base 0x1000 put
                    // rows 0, 1 and 2 at 0x1000, 0x1008 and 0x1010. A shared field keeps the
                    // address set before the loop.
                    for (int i = 0; i < count; i++) {
                        if (self0) v0.setBaseAddress(cursor0);
                        if (self1) v1.setBaseAddress(cursor1);
                        if (self2) v2.setBaseAddress(cursor2);
                        if (self3) v3.setBaseAddress(cursor3);
                        if (self4) v4.setBaseAddress(cursor4);
                        if (self5) v5.setBaseAddress(cursor5);
                        if (self6) v6.setBaseAddress(cursor6);
                        if (self7) v7.setBaseAddress(cursor7);
                        if (self8) v8.setBaseAddress(cursor8);
                        if (self9) v9.setBaseAddress(cursor9);
                        if (self10) v10.setBaseAddress(cursor10);
                        if (self11) v11.setBaseAddress(cursor11);
                        if (self12) v12.setBaseAddress(cursor12);
                        if (self13) v13.setBaseAddress(cursor13);
                        if (self14) v14.setBaseAddress(cursor14);
                        if (self15) v15.setBaseAddress(cursor15);
                        if (self16) v16.setBaseAddress(cursor16);
                        if (self17) v17.setBaseAddress(cursor17);
                        if (self18) v18.setBaseAddress(cursor18);
                        if (self19) v19.setBaseAddress(cursor19);
                        if (self20) v20.setBaseAddress(cursor20);
                        if (self21) v21.setBaseAddress(cursor21);
                        if (self22) v22.setBaseAddress(cursor22);
                        if (self23) v23.setBaseAddress(cursor23);
                        if (self24) v24.setBaseAddress(cursor24);
                        if (self25) v25.setBaseAddress(cursor25);
                        if (self26) v26.setBaseAddress(cursor26);
                        if (self27) v27.setBaseAddress(cursor27);
                        if (self28) v28.setBaseAddress(cursor28);
                        if (self29) v29.setBaseAddress(cursor29);

                        // The first row that passes wins. The order follows the iterator's
                        // batches, then the rows within each batch.
                        if (predicate.test(v0, v1, v2, v3, v4, v5, v6, v7, v8, v9, v10, v11, v12, v13, v14, v15, v16, v17, v18, v19, v20, v21, v22, v23, v24, v25, v26, v27, v28, v29)) {
                            // Stopping before ecs_iter_next has returned false leaves the iterator
                            // unfinished, so it is finalized here. On the normal path the last
                            // ecs_iter_next call that returns false does this instead.
                            flecs_h.ecs_iter_fini(iterSeg);
                            // The entity id is read while the iterator and its entities array are
                            // still valid. Index i is the row within the current batch, the same
                            // row the views were pointed at for the test.
                            return entitiesSeg.getAtIndex(ValueLayout.JAVA_LONG, i);
                        }

                        // Cursors advance only after the test, so row i is tested at base + i *
                        // stride. Shared fields add 0 and stay on their single value.
                        cursor0 += inc0;
                        cursor1 += inc1;
                        cursor2 += inc2;
                        cursor3 += inc3;
                        cursor4 += inc4;
                        cursor5 += inc5;
                        cursor6 += inc6;
                        cursor7 += inc7;
                        cursor8 += inc8;
                        cursor9 += inc9;
                        cursor10 += inc10;
                        cursor11 += inc11;
                        cursor12 += inc12;
                        cursor13 += inc13;
                        cursor14 += inc14;
                        cursor15 += inc15;
                        cursor16 += inc16;
                        cursor17 += inc17;
                        cursor18 += inc18;
                        cursor19 += inc19;
                        cursor20 += inc20;
                        cursor21 += inc21;
                        cursor22 += inc22;
                        cursor23 += inc23;
                        cursor24 += inc24;
                        cursor25 += inc25;
                        cursor26 += inc26;
                        cursor27 += inc27;
                        cursor28 += inc28;
                        cursor29 += inc29;
                    }
                }
            } finally {
                this.world.viewCache().exitIteration();
            }
        }
        // 0 is the not-found result, both when no row passes and when the query matches nothing.
        // ecs_iter_next has already returned false here, so no finalize call is needed.
        return 0L;
    }
}
