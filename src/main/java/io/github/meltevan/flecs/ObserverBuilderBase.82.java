package io.github.meltevan.flecs;

import java.lang.foreign.MemorySegment;

/**
 * Observer builder.
 */
public abstract class ObserverBuilderBase extends QueryTermBuilder<ObserverBuilder> {

    /**
     * Native descriptor the observer is created from; eachView writes its callback into it before
     * calling build.
     */
    protected final MemorySegment desc;

    /**
     * Run your iteration callback for components using Views (mutable by default).
     * @param componentClassA the class of the first component; the other component classes follow in generic order
     * @param callback The callback to run each iteration.
     * @return the observer
     * @param <A> First generic type.
     * @param <B> Second generic type.
     * @param <C> Third generic type.
     * @param <D> Fourth generic type.
     * @param <E> Fifth generic type.
     * @param <F> Sixth generic type.
     * @param <G> Seventh generic type.
     * @param <H> Eighth generic type.
     * @param <I> Ninth generic type.
     * @param <J> Tenth generic type.
     * @param <K> Eleventh generic type.
     * @param <L> Twelfth generic type.
     * @param <M> Thirteenth generic type.
     * @param <N> Fourteenth generic type.
     * @param <O> Fifteenth generic type.
     * @param <P> Sixteenth generic type.
     * @param <Q> Seventeenth generic type.
     * @param <R> Eighteenth generic type.
     * @param <S> Nineteenth generic type.
     * @param <T> Twentieth generic type.
     * @param <U> Twenty-first generic type.
     * @param <V> Twenty-second generic type.
     * @param <W> Twenty-third generic type.
     * @param <X> Twenty-fourth generic type.
     * @param <Y> Twenty-fifth generic type.
    */
    @SuppressWarnings("unchecked")
    public <
            A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X, Y,
            
            VA extends ComponentView, VB extends ComponentView, VC extends ComponentView, VD extends ComponentView, VE extends ComponentView, VF extends ComponentView, VG extends ComponentView, VH extends ComponentView, VI extends ComponentView, VJ extends ComponentView, VK extends ComponentView, VL extends ComponentView, VM extends ComponentView, VN extends ComponentView, VO extends ComponentView, VP extends ComponentView, VQ extends ComponentView, VR extends ComponentView, VS extends ComponentView, VT extends ComponentView, VU extends ComponentView, VV extends ComponentView, VW extends ComponentView, VX extends ComponentView, VY extends ComponentView>
    Observer eachView(
            Class<A> componentClassA, Class<B> componentClassB, Class<C> componentClassC, Class<D> componentClassD, Class<E> componentClassE, Class<F> componentClassF, Class<G> componentClassG, Class<H> componentClassH, Class<I> componentClassI, Class<J> componentClassJ, Class<K> componentClassK, Class<L> componentClassL, Class<M> componentClassM, Class<N> componentClassN, Class<O> componentClassO, Class<P> componentClassP, Class<Q> componentClassQ, Class<R> componentClassR, Class<S> componentClassS, Class<T> componentClassT, Class<U> componentClassU, Class<V> componentClassV, Class<W> componentClassW, Class<X> componentClassX, Class<Y> componentClassY,
            ComponentView25WithIterCallback<
                VA, VB, VC, VD, VE, VF, VG, VH, VI, VJ, VK, VL, VM, VN, VO, VP, VQ, VR, VS, VT, VU, VV, VW, VX, VY
            > callback
    ) {
        // Field index 0 is read with componentClassA's size and view, index 1 with
        // componentClassB's, and so on through index 24. The classes must therefore be passed in
        // the same order as the observer's terms. Each lookup happens once, here at build time, so
        // the callback does no registry lookups.
        final Component<?> componentA = this.world.componentRegistry().getComponent(componentClassA);
        final Component<?> componentB = this.world.componentRegistry().getComponent(componentClassB);
        final Component<?> componentC = this.world.componentRegistry().getComponent(componentClassC);
        final Component<?> componentD = this.world.componentRegistry().getComponent(componentClassD);
        final Component<?> componentE = this.world.componentRegistry().getComponent(componentClassE);
        final Component<?> componentF = this.world.componentRegistry().getComponent(componentClassF);
        final Component<?> componentG = this.world.componentRegistry().getComponent(componentClassG);
        final Component<?> componentH = this.world.componentRegistry().getComponent(componentClassH);
        final Component<?> componentI = this.world.componentRegistry().getComponent(componentClassI);
        final Component<?> componentJ = this.world.componentRegistry().getComponent(componentClassJ);
        final Component<?> componentK = this.world.componentRegistry().getComponent(componentClassK);
        final Component<?> componentL = this.world.componentRegistry().getComponent(componentClassL);
        final Component<?> componentM = this.world.componentRegistry().getComponent(componentClassM);
        final Component<?> componentN = this.world.componentRegistry().getComponent(componentClassN);
        final Component<?> componentO = this.world.componentRegistry().getComponent(componentClassO);
        final Component<?> componentP = this.world.componentRegistry().getComponent(componentClassP);
        final Component<?> componentQ = this.world.componentRegistry().getComponent(componentClassQ);
        final Component<?> componentR = this.world.componentRegistry().getComponent(componentClassR);
        final Component<?> componentS = this.world.componentRegistry().getComponent(componentClassS);
        final Component<?> componentT = this.world.componentRegistry().getComponent(componentClassT);
        final Component<?> componentU = this.world.componentRegistry().getComponent(componentClassU);
        final Component<?> componentV = this.world.componentRegistry().getComponent(componentClassV);
        final Component<?> componentW = this.world.componentRegistry().getComponent(componentClassW);
        final Component<?> componentX = this.world.componentRegistry().getComponent(componentClassX);
        final Component<?> componentY = this.world.componentRegistry().getComponent(componentClassY);
        // Sizes are captured once when the observer is built, not on every event. Each size is
        // both the stride for self fields and the element size passed to ecs_field_w_size, so it
        // must match the component's native layout.
        long s1 = componentA.size();
        long s2 = componentB.size();
        long s3 = componentC.size();
        long s4 = componentD.size();
        long s5 = componentE.size();
        long s6 = componentF.size();
        long s7 = componentG.size();
        long s8 = componentH.size();
        long s9 = componentI.size();
        long s10 = componentJ.size();
        long s11 = componentK.size();
        long s12 = componentL.size();
        long s13 = componentM.size();
        long s14 = componentN.size();
        long s15 = componentO.size();
        long s16 = componentP.size();
        long s17 = componentQ.size();
        long s18 = componentR.size();
        long s19 = componentS.size();
        long s20 = componentT.size();
        long s21 = componentU.size();
        long s22 = componentV.size();
        long s23 = componentW.size();
        long s24 = componentX.size();
        long s25 = componentY.size();
        // The upcall stub is allocated in the world's arena and stays valid as long as that arena
        // does. Every call to eachView allocates a new stub.
        MemorySegment callbackStub = ecs_iter_action_t.allocate(iterSegment -> {
            // Prepare the view cache for this iteration
            this.world.viewCache().enterIteration();
            try {
                // These casts are unchecked. After erasure they only check ComponentView, so a
                // view of the wrong subtype fails later, inside the callback, rather than here.
                VA v1 = (VA) this.world.viewCache().acquireComponentMutView(componentClassA);
                VB v2 = (VB) this.world.viewCache().acquireComponentMutView(componentClassB);
                VC v3 = (VC) this.world.viewCache().acquireComponentMutView(componentClassC);
                VD v4 = (VD) this.world.viewCache().acquireComponentMutView(componentClassD);
                VE v5 = (VE) this.world.viewCache().acquireComponentMutView(componentClassE);
                VF v6 = (VF) this.world.viewCache().acquireComponentMutView(componentClassF);
                VG v7 = (VG) this.world.viewCache().acquireComponentMutView(componentClassG);
                VH v8 = (VH) this.world.viewCache().acquireComponentMutView(componentClassH);
                VI v9 = (VI) this.world.viewCache().acquireComponentMutView(componentClassI);
                VJ v10 = (VJ) this.world.viewCache().acquireComponentMutView(componentClassJ);
                VK v11 = (VK) this.world.viewCache().acquireComponentMutView(componentClassK);
                VL v12 = (VL) this.world.viewCache().acquireComponentMutView(componentClassL);
                VM v13 = (VM) this.world.viewCache().acquireComponentMutView(componentClassM);
                VN v14 = (VN) this.world.viewCache().acquireComponentMutView(componentClassN);
                VO v15 = (VO) this.world.viewCache().acquireComponentMutView(componentClassO);
                VP v16 = (VP) this.world.viewCache().acquireComponentMutView(componentClassP);
                VQ v17 = (VQ) this.world.viewCache().acquireComponentMutView(componentClassQ);
                VR v18 = (VR) this.world.viewCache().acquireComponentMutView(componentClassR);
                VS v19 = (VS) this.world.viewCache().acquireComponentMutView(componentClassS);
                VT v20 = (VT) this.world.viewCache().acquireComponentMutView(componentClassT);
                VU v21 = (VU) this.world.viewCache().acquireComponentMutView(componentClassU);
                VV v22 = (VV) this.world.viewCache().acquireComponentMutView(componentClassV);
                VW v23 = (VW) this.world.viewCache().acquireComponentMutView(componentClassW);
                VX v24 = (VX) this.world.viewCache().acquireComponentMutView(componentClassX);
                VY v25 = (VY) this.world.viewCache().acquireComponentMutView(componentClassY);

                // One Iter wrapper is taken per callback invocation and shared by every row of the
                // batch.
                Iter iter = this.iterFor(iterSegment);
                // Each address is the start of field N's data for the current batch. Field indexes
                // are bytes in the C API, and 0 to 24 fit.
                long b1 = flecs_h.ecs_field_w_size(iterSegment, s1, (byte)0).address();
                long b2 = flecs_h.ecs_field_w_size(iterSegment, s2, (byte)1).address();
                long b3 = flecs_h.ecs_field_w_size(iterSegment, s3, (byte)2).address();
                long b4 = flecs_h.ecs_field_w_size(iterSegment, s4, (byte)3).address();
                long b5 = flecs_h.ecs_field_w_size(iterSegment, s5, (byte)4).address();
                long b6 = flecs_h.ecs_field_w_size(iterSegment, s6, (byte)5).address();
                long b7 = flecs_h.ecs_field_w_size(iterSegment, s7, (byte)6).address();
                long b8 = flecs_h.ecs_field_w_size(iterSegment, s8, (byte)7).address();
                long b9 = flecs_h.ecs_field_w_size(iterSegment, s9, (byte)8).address();
                long b10 = flecs_h.ecs_field_w_size(iterSegment, s10, (byte)9).address();
                long b11 = flecs_h.ecs_field_w_size(iterSegment, s11, (byte)10).address();
                long b12 = flecs_h.ecs_field_w_size(iterSegment, s12, (byte)11).address();
                long b13 = flecs_h.ecs_field_w_size(iterSegment, s13, (byte)12).address();
                long b14 = flecs_h.ecs_field_w_size(iterSegment, s14, (byte)13).address();
                long b15 = flecs_h.ecs_field_w_size(iterSegment, s15, (byte)14).address();
                long b16 = flecs_h.ecs_field_w_size(iterSegment, s16, (byte)15).address();
                long b17 = flecs_h.ecs_field_w_size(iterSegment, s17, (byte)16).address();
                long b18 = flecs_h.ecs_field_w_size(iterSegment, s18, (byte)17).address();
                long b19 = flecs_h.ecs_field_w_size(iterSegment, s19, (byte)18).address();
                long b20 = flecs_h.ecs_field_w_size(iterSegment, s20, (byte)19).address();
                long b21 = flecs_h.ecs_field_w_size(iterSegment, s21, (byte)20).address();
                long b22 = flecs_h.ecs_field_w_size(iterSegment, s22, (byte)21).address();
                long b23 = flecs_h.ecs_field_w_size(iterSegment, s23, (byte)22).address();
                long b24 = flecs_h.ecs_field_w_size(iterSegment, s24, (byte)23).address();
                long b25 = flecs_h.ecs_field_w_size(iterSegment, s25, (byte)24).address();
                // Number of rows in this batch; it bounds the loop below.
                int count = ecs_iter_t.count(iterSegment);
                // ecs_field_is_self decides how each field is walked. When it returns true, the
                // field's data belongs to the matched entities themselves, with one element per
                // row. When it returns false, the data comes from another entity and one value
                // serves every row. Here fixedN being true means the per-row case.
                boolean fixed1 = flecs_h.ecs_field_is_self(iterSegment, (byte)0);
                boolean fixed2 = flecs_h.ecs_field_is_self(iterSegment, (byte)1);
                boolean fixed3 = flecs_h.ecs_field_is_self(iterSegment, (byte)2);
                boolean fixed4 = flecs_h.ecs_field_is_self(iterSegment, (byte)3);
                boolean fixed5 = flecs_h.ecs_field_is_self(iterSegment, (byte)4);
                boolean fixed6 = flecs_h.ecs_field_is_self(iterSegment, (byte)5);
                boolean fixed7 = flecs_h.ecs_field_is_self(iterSegment, (byte)6);
                boolean fixed8 = flecs_h.ecs_field_is_self(iterSegment, (byte)7);
                boolean fixed9 = flecs_h.ecs_field_is_self(iterSegment, (byte)8);
                boolean fixed10 = flecs_h.ecs_field_is_self(iterSegment, (byte)9);
                boolean fixed11 = flecs_h.ecs_field_is_self(iterSegment, (byte)10);
                boolean fixed12 = flecs_h.ecs_field_is_self(iterSegment, (byte)11);
                boolean fixed13 = flecs_h.ecs_field_is_self(iterSegment, (byte)12);
                boolean fixed14 = flecs_h.ecs_field_is_self(iterSegment, (byte)13);
                boolean fixed15 = flecs_h.ecs_field_is_self(iterSegment, (byte)14);
                boolean fixed16 = flecs_h.ecs_field_is_self(iterSegment, (byte)15);
                boolean fixed17 = flecs_h.ecs_field_is_self(iterSegment, (byte)16);
                boolean fixed18 = flecs_h.ecs_field_is_self(iterSegment, (byte)17);
                boolean fixed19 = flecs_h.ecs_field_is_self(iterSegment, (byte)18);
                boolean fixed20 = flecs_h.ecs_field_is_self(iterSegment, (byte)19);
                boolean fixed21 = flecs_h.ecs_field_is_self(iterSegment, (byte)20);
                boolean fixed22 = flecs_h.ecs_field_is_self(iterSegment, (byte)21);
                boolean fixed23 = flecs_h.ecs_field_is_self(iterSegment, (byte)22);
                boolean fixed24 = flecs_h.ecs_field_is_self(iterSegment, (byte)23);
                boolean fixed25 = flecs_h.ecs_field_is_self(iterSegment, (byte)24);

                // A self field moves one element per row, so its step is the component size. A
                // shared field keeps a step of 0, and its view is pointed once here instead of
                // inside the loop. Example: with s1 = 12 and b1 = 0x1000, a self field is read at
                // 0x1000, 0x100C and 0x1018 for rows 0, 1 and 2.
                long step1 = fixed1 ? s1 : 0L;
                long p1 = b1;
                if (!fixed1) {
                    v1.setBaseAddress(b1);
                }
                long step2 = fixed2 ? s2 : 0L;
                long p2 = b2;
                if (!fixed2) {
                    v2.setBaseAddress(b2);
                }
                long step3 = fixed3 ? s3 : 0L;
                long p3 = b3;
                if (!fixed3) {
                    v3.setBaseAddress(b3);
                }
                long step4 = fixed4 ? s4 : 0L;
                long p4 = b4;
                if (!fixed4) {
                    v4.setBaseAddress(b4);
                }
                long step5 = fixed5 ? s5 : 0L;
                long p5 = b5;
                if (!fixed5) {
                    v5.setBaseAddress(b5);
                }
                long step6 = fixed6 ? s6 : 0L;
                long p6 = b6;
                if (!fixed6) {
                    v6.setBaseAddress(b6);
                }
                long step7 = fixed7 ? s7 : 0L;
                long p7 = b7;
                if (!fixed7) {
                    v7.setBaseAddress(b7);
                }
                long step8 = fixed8 ? s8 : 0L;
                long p8 = b8;
                if (!fixed8) {
                    v8.setBaseAddress(b8);
                }
                long step9 = fixed9 ? s9 : 0L;
                long p9 = b9;
                if (!fixed9) {
                    v9.setBaseAddress(b9);
                }
                long step10 = fixed10 ? s10 : 0L;
                long p10 = b10;
                if (!fixed10) {
                    v10.setBaseAddress(b10);
                }
                long step11 = fixed11 ? s11 : 0L;
                long p11 = b11;
                if (!fixed11) {
                    v11.setBaseAddress(b11);
                }
                long step12 = fixed12 ? s12 : 0L;
                long p12 = b12;
                if (!fixed12) {
                    v12.setBaseAddress(b12);
                }
                long step13 = fixed13 ? s13 : 0L;
                long p13 = b13;
                if (!fixed13) {
                    v13.setBaseAddress(b13);
                }
                long step14 = fixed14 ? s14 : 0L;
                long p14 = b14;
                if (!fixed14) {
                    v14.setBaseAddress(b14);
                }
                long step15 = fixed15 ? s15 : 0L;
                long p15 = b15;
                if (!fixed15) {
                    v15.setBaseAddress(b15);
                }
                long step16 = fixed16 ? s16 : 0L;
                long p16 = b16;
                if (!fixed16) {
                    v16.setBaseAddress(b16);
                }
                long step17 = fixed17 ? s17 : 0L;
                long p17 = b17;
                if (!fixed17) {
                    v17.setBaseAddress(b17);
                }
                long step18 = fixed18 ? s18 : 0L;
                long p18 = b18;
                if (!fixed18) {
                    v18.setBaseAddress(b18);
                }
                long step19 = fixed19 ? s19 : 0L;
                long p19 = b19;
                if (!fixed19) {
                    v19.setBaseAddress(b19);
                }
                long step20 = fixed20 ? s20 : 0L;
                long p20 = b20;
                if (!fixed20) {
                    v20.setBaseAddress(b20);
                }
                long step21 = fixed21 ? s21 : 0L;
                long p21 = b21;
                if (!fixed21) {
                    v21.setBaseAddress(b21);
                }
                long step22 = fixed22 ? s22 : 0L;
                long p22 = b22;
                if (!fixed22) {
                    v22.setBaseAddress(b22);
                }
                long step23 = fixed23 ? s23 : 0L;
                long p23 = b23;
                if (!fixed23) {
                    v23.setBaseAddress(b23);
                }
                long step24 = fixed24 ? s24 : 0L;
                long p24 = b24;
                if (!fixed24) {
                    v24.setBaseAddress(b24);
                }
                long step25 = fixed25 ? s25 : 0L;
                long p25 = b25;
                if (!fixed25) {
                    v25.setBaseAddress(b25);
                }

                // Only self fields are re-pointed on each row; shared views keep the base set
                // above. The same view objects are reused for every row. A view kept after accept
                // returns will therefore read whichever row it was last pointed at. With count 0
                // the callback is never called, although shared views have already been pointed.
                for (int i = 0; i < count; i++) {
                    if (fixed1) {
                        v1.setBaseAddress(p1);
                    }
                    if (fixed2) {
                        v2.setBaseAddress(p2);
                    }
                    if (fixed3) {
                        v3.setBaseAddress(p3);
                    }
                    if (fixed4) {
                        v4.setBaseAddress(p4);
                    }
                    if (fixed5) {
                        v5.setBaseAddress(p5);
                    }
                    if (fixed6) {
                        v6.setBaseAddress(p6);
                    }
                    if (fixed7) {
                        v7.setBaseAddress(p7);
                    }
                    if (fixed8) {
                        v8.setBaseAddress(p8);
                    }
                    if (fixed9) {
                        v9.setBaseAddress(p9);
                    }
                    if (fixed10) {
                        v10.setBaseAddress(p10);
                    }
                    if (fixed11) {
                        v11.setBaseAddress(p11);
                    }
                    if (fixed12) {
                        v12.setBaseAddress(p12);
                    }
                    if (fixed13) {
                        v13.setBaseAddress(p13);
                    }
                    if (fixed14) {
                        v14.setBaseAddress(p14);
                    }
                    if (fixed15) {
                        v15.setBaseAddress(p15);
                    }
                    if (fixed16) {
                        v16.setBaseAddress(p16);
                    }
                    if (fixed17) {
                        v17.setBaseAddress(p17);
                    }
                    if (fixed18) {
                        v18.setBaseAddress(p18);
                    }
                    if (fixed19) {
                        v19.setBaseAddress(p19);
                    }
                    if (fixed20) {
                        v20.setBaseAddress(p20);
                    }
                    if (fixed21) {
                        v21.setBaseAddress(p21);
                    }
                    if (fixed22) {
                        v22.setBaseAddress(p22);
                    }
                    if (fixed23) {
                        v23.setBaseAddress(p23);
                    }
                    if (fixed24) {
                        v24.setBaseAddress(p24);
                    }
                    if (fixed25) {
                        v25.setBaseAddress(p25);
                    }
                    // iter and the row index i are passed with the views, so the callback can tell
                    // which row the views currently point at.
                    callback.accept(iter, i,
                            v1,
                            v2,
                            v3,
                            v4,
                            v5,
                            v6,
                            v7,
                            v8,
                            v9,
                            v10,
                            v11,
                            v12,
                            v13,
                            v14,
                            v15,
                            v16,
                            v17,
                            v18,
                            v19,
                            v20,
                            v21,
                            v22,
                            v23,
                            v24,
                            v25);
                    // The pointers advance after the callback, so row i sees b + i * size. For
                    // shared fields the step is 0 and the pointer stays on the single value.
                    p1 += step1;
                    p2 += step2;
                    p3 += step3;
                    p4 += step4;
                    p5 += step5;
                    p6 += step6;
                    p7 += step7;
                    p8 += step8;
                    p9 += step9;
                    p10 += step10;
                    p11 += step11;
                    p12 += step12;
                    p13 += step13;
                    p14 += step14;
                    p15 += step15;
                    p16 += step16;
                    p17 += step17;
                    p18 += step18;
                    p19 += step19;
                    p20 += step20;
                    p21 += step21;
                    p22 += step22;
                    p23 += step23;
                    p24 += step24;
                    p25 += step25;
                }
            } finally {
                // This runs even when a view lookup or the callback throws, so every
                // enterIteration is matched by exactly one exitIteration.
                this.world.viewCache().exitIteration();
            }
        }, this.world.arena());

        // The stub must be stored in the descriptor before build, because build creates the
        // observer from desc.
        ecs_observer_desc_t.callback(this.desc, callbackStub);

        return this.build();
    }

}
