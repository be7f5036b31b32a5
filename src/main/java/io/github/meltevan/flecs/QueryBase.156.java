package io.github.meltevan.flecs;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;

/**
 * Base for query wrappers. Holds the owning world and the native query segment that every
 * iteration here passes to flecs.
 */
public abstract class QueryBase {

    protected final World world;
    protected final MemorySegment querySeg;

    // ── Find (filtered lookup) ─────────────────────────────────────────────

    /**
     * Walks matching entities by direct memory access and returns the id of the
     * first entity for which {@code predicate} returns {@code true}, or {@code 0}
     * if none matches. Iteration short-circuits as soon as a match is found — the
     * whole match set is never materialized.
     */
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X, Y, Z, AA, AB, AC, AD, AE, VA extends ComponentView, VB extends ComponentView, VC extends ComponentView, VD extends ComponentView, VE extends ComponentView, VF extends ComponentView, VG extends ComponentView, VH extends ComponentView, VI extends ComponentView, VJ extends ComponentView, VK extends ComponentView, VL extends ComponentView, VM extends ComponentView, VN extends ComponentView, VO extends ComponentView, VP extends ComponentView, VQ extends ComponentView, VR extends ComponentView, VS extends ComponentView, VT extends ComponentView, VU extends ComponentView, VV extends ComponentView, VW extends ComponentView, VX extends ComponentView, VY extends ComponentView, VZ extends ComponentView, VAA extends ComponentView, VAB extends ComponentView, VAC extends ComponentView, VAD extends ComponentView, VAE extends ComponentView> long findView(
            Class<A> ca, Class<B> cb, Class<C> cc, Class<D> cd, Class<E> ce, Class<F> cf, Class<G> cg, Class<H> ch, Class<I> ci, Class<J> cj, Class<K> ck, Class<L> cl, Class<M> cm, Class<N> cn, Class<O> co, Class<P> cp, Class<Q> cq, Class<R> cr, Class<S> cs, Class<T> ct, Class<U> cu, Class<V> cv, Class<W> cw, Class<X> cx, Class<Y> cy, Class<Z> cz, Class<AA> caa, Class<AB> cab, Class<AC> cac, Class<AD> cad, Class<AE> cae,
            ComponentView31Predicate<VA, VB, VC, VD, VE, VF, VG, VH, VI, VJ, VK, VL, VM, VN, VO, VP, VQ, VR, VS, VT, VU, VV, VW, VX, VY, VZ, VAA, VAB, VAC, VAD, VAE> predicate) {
        // Fails before any native call if this query has already been destroyed.
        checkDestroyed();
        // The iterator struct lives in this confined arena. It is freed when the try block closes,
        // so iterSeg must not escape this method or be touched from another thread.
        try (Arena tmp = Arena.ofConfined()) {
            MemorySegment iterSeg = flecs_h.ecs_query_iter(tmp, world.worldSeg(), querySeg);
            // A zero address means flecs returned no iterator, and reading its fields would
            // dereference null.
            if (iterSeg.address() == 0) throw new IllegalStateException("ecs_query_iter returned a null iterator");

            // Components are looked up once per call, not once per table, because the registry
            // answer does not change during the walk.
            Component<?> compA = world.componentRegistry().getComponent(ca);
            Component<?> compB = world.componentRegistry().getComponent(cb);
            Component<?> compC = world.componentRegistry().getComponent(cc);
            Component<?> compD = world.componentRegistry().getComponent(cd);
            Component<?> compE = world.componentRegistry().getComponent(ce);
            Component<?> compF = world.componentRegistry().getComponent(cf);
            Component<?> compG = world.componentRegistry().getComponent(cg);
            Component<?> compH = world.componentRegistry().getComponent(ch);
            Component<?> compI = world.componentRegistry().getComponent(ci);
            Component<?> compJ = world.componentRegistry().getComponent(cj);
            Component<?> compK = world.componentRegistry().getComponent(ck);
            Component<?> compL = world.componentRegistry().getComponent(cl);
            Component<?> compM = world.componentRegistry().getComponent(cm);
            Component<?> compN = world.componentRegistry().getComponent(cn);
            Component<?> compO = world.componentRegistry().getComponent(co);
            Component<?> compP = world.componentRegistry().getComponent(cp);
            Component<?> compQ = world.componentRegistry().getComponent(cq);
            Component<?> compR = world.componentRegistry().getComponent(cr);
            Component<?> compS = world.componentRegistry().getComponent(cs);
            Component<?> compT = world.componentRegistry().getComponent(ct);
            Component<?> compU = world.componentRegistry().getComponent(cu);
            Component<?> compV = world.componentRegistry().getComponent(cv);
            Component<?> compW = world.componentRegistry().getComponent(cw);
            Component<?> compX = world.componentRegistry().getComponent(cx);
            Component<?> compY = world.componentRegistry().getComponent(cy);
            Component<?> compZ = world.componentRegistry().getComponent(cz);
            Component<?> compAA = world.componentRegistry().getComponent(caa);
            Component<?> compAB = world.componentRegistry().getComponent(cab);
            Component<?> compAC = world.componentRegistry().getComponent(cac);
            Component<?> compAD = world.componentRegistry().getComponent(cad);
            Component<?> compAE = world.componentRegistry().getComponent(cae);

            // Each size is used both to request the field and as the byte stride between rows of a
            // self-owned column.
            long c0 = compA.size();
            long c1 = compB.size();
            long c2 = compC.size();
            long c3 = compD.size();
            long c4 = compE.size();
            long c5 = compF.size();
            long c6 = compG.size();
            long c7 = compH.size();
            long c8 = compI.size();
            long c9 = compJ.size();
            long c10 = compK.size();
            long c11 = compL.size();
            long c12 = compM.size();
            long c13 = compN.size();
            long c14 = compO.size();
            long c15 = compP.size();
            long c16 = compQ.size();
            long c17 = compR.size();
            long c18 = compS.size();
            long c19 = compT.size();
            long c20 = compU.size();
            long c21 = compV.size();
            long c22 = compW.size();
            long c23 = compX.size();
            long c24 = compY.size();
            long c25 = compZ.size();
            long c26 = compAA.size();
            long c27 = compAB.size();
            long c28 = compAC.size();
            long c29 = compAD.size();
            long c30 = compAE.size();

            // enterIteration is paired with exitIteration in the finally block. That way the view
            // cache is left on every exit path: a match, exhaustion, or an exception thrown by the
            // predicate or a native call.
            world.viewCache().enterIteration();
            try {
                // The 31 views are acquired once and then re-pointed for each row. The predicate
                // must not hold on to a view after its call, because the next row moves its base
                // address. A cast to a type variable is unchecked, so a wrong view type here does
                // not fail at this line.
                VA v0 = (VA) world.viewCache().acquireComponentMutView(ca);
                VB v1 = (VB) world.viewCache().acquireComponentMutView(cb);
                VC v2 = (VC) world.viewCache().acquireComponentMutView(cc);
                VD v3 = (VD) world.viewCache().acquireComponentMutView(cd);
                VE v4 = (VE) world.viewCache().acquireComponentMutView(ce);
                VF v5 = (VF) world.viewCache().acquireComponentMutView(cf);
                VG v6 = (VG) world.viewCache().acquireComponentMutView(cg);
                VH v7 = (VH) world.viewCache().acquireComponentMutView(ch);
                VI v8 = (VI) world.viewCache().acquireComponentMutView(ci);
                VJ v9 = (VJ) world.viewCache().acquireComponentMutView(cj);
                VK v10 = (VK) world.viewCache().acquireComponentMutView(ck);
                VL v11 = (VL) world.viewCache().acquireComponentMutView(cl);
                VM v12 = (VM) world.viewCache().acquireComponentMutView(cm);
                VN v13 = (VN) world.viewCache().acquireComponentMutView(cn);
                VO v14 = (VO) world.viewCache().acquireComponentMutView(co);
                VP v15 = (VP) world.viewCache().acquireComponentMutView(cp);
                VQ v16 = (VQ) world.viewCache().acquireComponentMutView(cq);
                VR v17 = (VR) world.viewCache().acquireComponentMutView(cr);
                VS v18 = (VS) world.viewCache().acquireComponentMutView(cs);
                VT v19 = (VT) world.viewCache().acquireComponentMutView(ct);
                VU v20 = (VU) world.viewCache().acquireComponentMutView(cu);
                VV v21 = (VV) world.viewCache().acquireComponentMutView(cv);
                VW v22 = (VW) world.viewCache().acquireComponentMutView(cw);
                VX v23 = (VX) world.viewCache().acquireComponentMutView(cx);
                VY v24 = (VY) world.viewCache().acquireComponentMutView(cy);
                VZ v25 = (VZ) world.viewCache().acquireComponentMutView(cz);
                VAA v26 = (VAA) world.viewCache().acquireComponentMutView(caa);
                VAB v27 = (VAB) world.viewCache().acquireComponentMutView(cab);
                VAC v28 = (VAC) world.viewCache().acquireComponentMutView(cac);
                VAD v29 = (VAD) world.viewCache().acquireComponentMutView(cad);
                VAE v30 = (VAE) world.viewCache().acquireComponentMutView(cae);

                // Each successful next gives one matching table, with its own entity array and
                // field columns. Addresses from an earlier table are stale after this call.
                while (flecs_h.ecs_iter_next(iterSeg)) {
                    MemorySegment entitiesSeg = ecs_iter_t.entities(iterSeg);

                    // Field index i must line up with the i-th class argument and the query's i-th
                    // term. Swapping the class order reads the wrong column with the wrong size.
                    // The index is passed as a byte, as the native signature takes it.
                    long r0 = flecs_h.ecs_field_w_size(iterSeg, c0, (byte) 0).address();
                    long r1 = flecs_h.ecs_field_w_size(iterSeg, c1, (byte) 1).address();
                    long r2 = flecs_h.ecs_field_w_size(iterSeg, c2, (byte) 2).address();
                    long r3 = flecs_h.ecs_field_w_size(iterSeg, c3, (byte) 3).address();
                    long r4 = flecs_h.ecs_field_w_size(iterSeg, c4, (byte) 4).address();
                    long r5 = flecs_h.ecs_field_w_size(iterSeg, c5, (byte) 5).address();
                    long r6 = flecs_h.ecs_field_w_size(iterSeg, c6, (byte) 6).address();
                    long r7 = flecs_h.ecs_field_w_size(iterSeg, c7, (byte) 7).address();
                    long r8 = flecs_h.ecs_field_w_size(iterSeg, c8, (byte) 8).address();
                    long r9 = flecs_h.ecs_field_w_size(iterSeg, c9, (byte) 9).address();
                    long r10 = flecs_h.ecs_field_w_size(iterSeg, c10, (byte) 10).address();
                    long r11 = flecs_h.ecs_field_w_size(iterSeg, c11, (byte) 11).address();
                    long r12 = flecs_h.ecs_field_w_size(iterSeg, c12, (byte) 12).address();
                    long r13 = flecs_h.ecs_field_w_size(iterSeg, c13, (byte) 13).address();
                    long r14 = flecs_h.ecs_field_w_size(iterSeg, c14, (byte) 14).address();
                    long r15 = flecs_h.ecs_field_w_size(iterSeg, c15, (byte) 15).address();
                    long r16 = flecs_h.ecs_field_w_size(iterSeg, c16, (byte) 16).address();
                    long r17 = flecs_h.ecs_field_w_size(iterSeg, c17, (byte) 17).address();
                    long r18 = flecs_h.ecs_field_w_size(iterSeg, c18, (byte) 18).address();
                    long r19 = flecs_h.ecs_field_w_size(iterSeg, c19, (byte) 19).address();
                    long r20 = flecs_h.ecs_field_w_size(iterSeg, c20, (byte) 20).address();
                    long r21 = flecs_h.ecs_field_w_size(iterSeg, c21, (byte) 21).address();
                    long r22 = flecs_h.ecs_field_w_size(iterSeg, c22, (byte) 22).address();
                    long r23 = flecs_h.ecs_field_w_size(iterSeg, c23, (byte) 23).address();
                    long r24 = flecs_h.ecs_field_w_size(iterSeg, c24, (byte) 24).address();
                    long r25 = flecs_h.ecs_field_w_size(iterSeg, c25, (byte) 25).address();
                    long r26 = flecs_h.ecs_field_w_size(iterSeg, c26, (byte) 26).address();
                    long r27 = flecs_h.ecs_field_w_size(iterSeg, c27, (byte) 27).address();
                    long r28 = flecs_h.ecs_field_w_size(iterSeg, c28, (byte) 28).address();
                    long r29 = flecs_h.ecs_field_w_size(iterSeg, c29, (byte) 29).address();
                    long r30 = flecs_h.ecs_field_w_size(iterSeg, c30, (byte) 30).address();

                    // A table with zero entities skips the row loop. Shared field addresses are
                    // still set on the views, though.
                    int entityCount = ecs_iter_t.count(iterSeg);

                    // A field that is not self comes from another entity, such as a prefab or
                    // parent. Every row of the table then shares one value, so its address must
                    // not be advanced.
                    boolean s0 = flecs_h.ecs_field_is_self(iterSeg, (byte) 0);
                    boolean s1 = flecs_h.ecs_field_is_self(iterSeg, (byte) 1);
                    boolean s2 = flecs_h.ecs_field_is_self(iterSeg, (byte) 2);
                    boolean s3 = flecs_h.ecs_field_is_self(iterSeg, (byte) 3);
                    boolean s4 = flecs_h.ecs_field_is_self(iterSeg, (byte) 4);
                    boolean s5 = flecs_h.ecs_field_is_self(iterSeg, (byte) 5);
                    boolean s6 = flecs_h.ecs_field_is_self(iterSeg, (byte) 6);
                    boolean s7 = flecs_h.ecs_field_is_self(iterSeg, (byte) 7);
                    boolean s8 = flecs_h.ecs_field_is_self(iterSeg, (byte) 8);
                    boolean s9 = flecs_h.ecs_field_is_self(iterSeg, (byte) 9);
                    boolean s10 = flecs_h.ecs_field_is_self(iterSeg, (byte) 10);
                    boolean s11 = flecs_h.ecs_field_is_self(iterSeg, (byte) 11);
                    boolean s12 = flecs_h.ecs_field_is_self(iterSeg, (byte) 12);
                    boolean s13 = flecs_h.ecs_field_is_self(iterSeg, (byte) 13);
                    boolean s14 = flecs_h.ecs_field_is_self(iterSeg, (byte) 14);
                    boolean s15 = flecs_h.ecs_field_is_self(iterSeg, (byte) 15);
                    boolean s16 = flecs_h.ecs_field_is_self(iterSeg, (byte) 16);
                    boolean s17 = flecs_h.ecs_field_is_self(iterSeg, (byte) 17);
                    boolean s18 = flecs_h.ecs_field_is_self(iterSeg, (byte) 18);
                    boolean s19 = flecs_h.ecs_field_is_self(iterSeg, (byte) 19);
                    boolean s20 = flecs_h.ecs_field_is_self(iterSeg, (byte) 20);
                    boolean s21 = flecs_h.ecs_field_is_self(iterSeg, (byte) 21);
                    boolean s22 = flecs_h.ecs_field_is_self(iterSeg, (byte) 22);
                    boolean s23 = flecs_h.ecs_field_is_self(iterSeg, (byte) 23);
                    boolean s24 = flecs_h.ecs_field_is_self(iterSeg, (byte) 24);
                    boolean s25 = flecs_h.ecs_field_is_self(iterSeg, (byte) 25);
                    boolean s26 = flecs_h.ecs_field_is_self(iterSeg, (byte) 26);
                    boolean s27 = flecs_h.ecs_field_is_self(iterSeg, (byte) 27);
                    boolean s28 = flecs_h.ecs_field_is_self(iterSeg, (byte) 28);
                    boolean s29 = flecs_h.ecs_field_is_self(iterSeg, (byte) 29);
                    boolean s30 = flecs_h.ecs_field_is_self(iterSeg, (byte) 30);

                    // Self-owned fields advance by the component size per row; shared
                    // fields keep one address, set once before the row loop.
                    long u0 = s0 ? c0 : 0, f0 = r0;
                    // Example: with c0 = 12 and s0 true, rows 0, 1 and 2 read r0, r0 + 12 and r0 +
                    // 24. With s0 false, u0 is 0 and every row reads r0.
                    if (!s0) v0.setBaseAddress(r0);
                    long u1 = s1 ? c1 : 0, f1 = r1;
                    if (!s1) v1.setBaseAddress(r1);
                    long u2 = s2 ? c2 : 0, f2 = r2;
                    if (!s2) v2.setBaseAddress(r2);
                    long u3 = s3 ? c3 : 0, f3 = r3;
                    if (!s3) v3.setBaseAddress(r3);
                    long u4 = s4 ? c4 : 0, f4 = r4;
                    if (!s4) v4.setBaseAddress(r4);
                    long u5 = s5 ? c5 : 0, f5 = r5;
                    if (!s5) v5.setBaseAddress(r5);
                    long u6 = s6 ? c6 : 0, f6 = r6;
                    if (!s6) v6.setBaseAddress(r6);
                    long u7 = s7 ? c7 : 0, f7 = r7;
                    if (!s7) v7.setBaseAddress(r7);
                    long u8 = s8 ? c8 : 0, f8 = r8;
                    if (!s8) v8.setBaseAddress(r8);
                    long u9 = s9 ? c9 : 0, f9 = r9;
                    if (!s9) v9.setBaseAddress(r9);
                    long u10 = s10 ? c10 : 0, f10 = r10;
                    if (!s10) v10.setBaseAddress(r10);
                    long u11 = s11 ? c11 : 0, f11 = r11;
                    if (!s11) v11.setBaseAddress(r11);
                    long u12 = s12 ? c12 : 0, f12 = r12;
                    if (!s12) v12.setBaseAddress(r12);
                    long u13 = s13 ? c13 : 0, f13 = r13;
                    if (!s13) v13.setBaseAddress(r13);
                    long u14 = s14 ? c14 : 0, f14 = r14;
                    if (!s14) v14.setBaseAddress(r14);
                    long u15 = s15 ? c15 : 0, f15 = r15;
                    if (!s15) v15.setBaseAddress(r15);
                    long u16 = s16 ? c16 : 0, f16 = r16;
                    if (!s16) v16.setBaseAddress(r16);
                    long u17 = s17 ? c17 : 0, f17 = r17;
                    if (!s17) v17.setBaseAddress(r17);
                    long u18 = s18 ? c18 : 0, f18 = r18;
                    if (!s18) v18.setBaseAddress(r18);
                    long u19 = s19 ? c19 : 0, f19 = r19;
                    if (!s19) v19.setBaseAddress(r19);
                    long u20 = s20 ? c20 : 0, f20 = r20;
                    if (!s20) v20.setBaseAddress(r20);
                    long u21 = s21 ? c21 : 0, f21 = r21;
                    if (!s21) v21.setBaseAddress(r21);
                    long u22 = s22 ? c22 : 0, f22 = r22;
                    if (!s22) v22.setBaseAddress(r22);
                    long u23 = s23 ? c23 : 0, f23 = r23;
                    if (!s23) v23.setBaseAddress(r23);
                    long u24 = s24 ? c24 : 0, f24 = r24;
                    if (!s24) v24.setBaseAddress(r24);
                    long u25 = s25 ? c25 : 0, f25 = r25;
                    if (!s25) v25.setBaseAddress(r25);
                    long u26 = s26 ? c26 : 0, f26 = r26;
                    if (!s26) v26.setBaseAddress(r26);
                    long u27 = s27 ? c27 : 0, f27 = r27;
                    if (!s27) v27.setBaseAddress(r27);
                    long u28 = s28 ? c28 : 0, f28 = r28;
                    if (!s28) v28.setBaseAddress(r28);
                    long u29 = s29 ? c29 : 0, f29 = r29;
                    if (!s29) v29.setBaseAddress(r29);
                    long u30 = s30 ? c30 : 0, f30 = r30;
                    if (!s30) v30.setBaseAddress(r30);

                    // Rows are checked in table order, and tables in the order flecs returns them.
                    // The id returned is the first match in that order, not a fixed one.
                    for (int row = 0; row < entityCount; row++) {
                        // Only self fields are re-pointed here. Shared fields keep the address set
                        // before the loop.
                        if (s0) v0.setBaseAddress(f0);
                        if (s1) v1.setBaseAddress(f1);
                        if (s2) v2.setBaseAddress(f2);
                        if (s3) v3.setBaseAddress(f3);
                        if (s4) v4.setBaseAddress(f4);
                        if (s5) v5.setBaseAddress(f5);
                        if (s6) v6.setBaseAddress(f6);
                        if (s7) v7.setBaseAddress(f7);
                        if (s8) v8.setBaseAddress(f8);
                        if (s9) v9.setBaseAddress(f9);
                        if (s10) v10.setBaseAddress(f10);
                        if (s11) v11.setBaseAddress(f11);
                        if (s12) v12.setBaseAddress(f12);
                        if (s13) v13.setBaseAddress(f13);
                        if (s14) v14.setBaseAddress(f14);
                        if (s15) v15.setBaseAddress(f15);
                        if (s16) v16.setBaseAddress(f16);
                        if (s17) v17.setBaseAddress(f17);
                        if (s18) v18.setBaseAddress(f18);
                        if (s19) v19.setBaseAddress(f19);
                        if (s20) v20.setBaseAddress(f20);
                        if (s21) v21.setBaseAddress(f21);
                        if (s22) v22.setBaseAddress(f22);
                        if (s23) v23.setBaseAddress(f23);
                        if (s24) v24.setBaseAddress(f24);
                        if (s25) v25.setBaseAddress(f25);
                        if (s26) v26.setBaseAddress(f26);
                        if (s27) v27.setBaseAddress(f27);
                        if (s28) v28.setBaseAddress(f28);
                        if (s29) v29.setBaseAddress(f29);
                        if (s30) v30.setBaseAddress(f30);

                        // Stops at the first row the predicate accepts. Rows and tables after it
                        // are never visited.
                        if (predicate.test(v0, v1, v2, v3, v4, v5, v6, v7, v8, v9, v10, v11, v12, v13, v14, v15, v16, v17, v18, v19, v20, v21, v22, v23, v24, v25, v26, v27, v28, v29, v30)) {
                            // ecs_iter_fini is only needed when iteration stops before
                            // ecs_iter_next returns false. A full pass ends with next returning
                            // false, so the fall-through path below does not call it. An early
                            // return does. It must also run while the confined arena is still
                            // open.
                            flecs_h.ecs_iter_fini(iterSeg);
                            // Entity ids are 64-bit values in a dense array that lines up with
                            // row.
                            return entitiesSeg.getAtIndex(ValueLayout.JAVA_LONG, row);
                        }
                        // Strides are added after the test, so row 0 reads the field's start
                        // address. For shared fields the stride is 0.
                        f0 += u0; f1 += u1; f2 += u2; f3 += u3; f4 += u4; f5 += u5; f6 += u6; f7 += u7; f8 += u8; f9 += u9; f10 += u10; f11 += u11; f12 += u12; f13 += u13; f14 += u14; f15 += u15; f16 += u16; f17 += u17; f18 += u18; f19 += u19; f20 += u20; f21 += u21; f22 += u22; f23 += u23; f24 += u24; f25 += u25; f26 += u26; f27 += u27; f28 += u28; f29 += u29; f30 += u30;
                    }
                }
            } finally {
                // Runs after the return value above has been read. The arena closes after this.
                world.viewCache().exitIteration();
            }
        }
        // Reached when no row matched, including when the query matched no tables at all.
        return 0;
    }
}
