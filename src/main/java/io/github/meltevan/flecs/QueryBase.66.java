package io.github.meltevan.flecs;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;

/**
 * Holds the world and the native query handle that the iteration methods pass to flecs_h.
 */
public abstract class QueryBase {
    protected final World world;
    protected final MemorySegment querySeg;

    // Iterates the query and hands the component views of twenty components to the callback, once per entity.
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, VA extends ComponentView, VB extends ComponentView, VC extends ComponentView, VD extends ComponentView, VE extends ComponentView, VF extends ComponentView, VG extends ComponentView, VH extends ComponentView, VI extends ComponentView, VJ extends ComponentView, VK extends ComponentView, VL extends ComponentView, VM extends ComponentView, VN extends ComponentView, VO extends ComponentView, VP extends ComponentView, VQ extends ComponentView, VR extends ComponentView, VS extends ComponentView, VT extends ComponentView>
    void eachView(Class<A> componentClassA, Class<B> componentClassB, Class<C> componentClassC,
                  Class<D> componentClassD, Class<E> componentClassE, Class<F> componentClassF, Class<G> componentClassG, Class<H> componentClassH,
                  Class<I> componentClassI, Class<J> componentClassJ, Class<K> componentClassK, Class<L> componentClassL, Class<M> componentClassM,
                  Class<N> componentClassN, Class<O> componentClassO, Class<P> componentClassP, Class<Q> componentClassQ, Class<R> componentClassR,
                  Class<S> componentClassS, Class<T> componentClassT,
                  ComponentView20Callback<VA, VB, VC, VD, VE, VF, VG, VH, VI, VJ, VK, VL, VM, VN, VO, VP, VQ, VR, VS, VT> callback) {

        // This runs before any native call, so a destroyed query never reaches ecs_query_iter.
        this.checkDestroyed();

        // The iterator is allocated in this confined arena. It is freed when the try block ends
        // and can only be used from this thread.
        try (Arena tmp = Arena.ofConfined()) {
            MemorySegment it = flecs_h.ecs_query_iter(tmp, this.world.worldSeg(), querySeg);
            // An iterator at address zero cannot be advanced, so the call fails here before any
            // view is acquired or any native field is read.
            if (it.address() == 0L) {
                throw new IllegalStateException("ecs_query_iter returned a null iterator");
            }

            // Components are resolved once, before the loop, instead of once per entity or per
            // result.
            Component<?> compA = world.componentRegistry().getComponent(componentClassA);
            Component<?> compB = world.componentRegistry().getComponent(componentClassB);
            Component<?> compC = world.componentRegistry().getComponent(componentClassC);
            Component<?> compD = world.componentRegistry().getComponent(componentClassD);
            Component<?> compE = world.componentRegistry().getComponent(componentClassE);
            Component<?> compF = world.componentRegistry().getComponent(componentClassF);
            Component<?> compG = world.componentRegistry().getComponent(componentClassG);
            Component<?> compH = world.componentRegistry().getComponent(componentClassH);
            Component<?> compI = world.componentRegistry().getComponent(componentClassI);
            Component<?> compJ = world.componentRegistry().getComponent(componentClassJ);
            Component<?> compK = world.componentRegistry().getComponent(componentClassK);
            Component<?> compL = world.componentRegistry().getComponent(componentClassL);
            Component<?> compM = world.componentRegistry().getComponent(componentClassM);
            Component<?> compN = world.componentRegistry().getComponent(componentClassN);
            Component<?> compO = world.componentRegistry().getComponent(componentClassO);
            Component<?> compP = world.componentRegistry().getComponent(componentClassP);
            Component<?> compQ = world.componentRegistry().getComponent(componentClassQ);
            Component<?> compR = world.componentRegistry().getComponent(componentClassR);
            Component<?> compS = world.componentRegistry().getComponent(componentClassS);
            Component<?> compT = world.componentRegistry().getComponent(componentClassT);

            // Each stride is the byte size of its component. It is passed with every field lookup
            // and used as the per-row step.
            long stride0 = compA.size();
            long stride1 = compB.size();
            long stride2 = compC.size();
            long stride3 = compD.size();
            long stride4 = compE.size();
            long stride5 = compF.size();
            long stride6 = compG.size();
            long stride7 = compH.size();
            long stride8 = compI.size();
            long stride9 = compJ.size();
            long stride10 = compK.size();
            long stride11 = compL.size();
            long stride12 = compM.size();
            long stride13 = compN.size();
            long stride14 = compO.size();
            long stride15 = compP.size();
            long stride16 = compQ.size();
            long stride17 = compR.size();
            long stride18 = compS.size();
            long stride19 = compT.size();

            // Every enterIteration is paired with exitIteration in the finally block, so the cache
            // is balanced even when a lookup or the callback throws.
            this.world.viewCache().enterIteration();
            try {
                // This cast is unchecked. If the cache returns a view of another type than VA, the
                // error appears only where the callback uses the value, not here.
                VA viewA = (VA) this.world.viewCache().acquireComponentMutView(componentClassA);
                VB viewB = (VB) this.world.viewCache().acquireComponentMutView(componentClassB);
                VC viewC = (VC) this.world.viewCache().acquireComponentMutView(componentClassC);
                VD viewD = (VD) this.world.viewCache().acquireComponentMutView(componentClassD);
                VE viewE = (VE) this.world.viewCache().acquireComponentMutView(componentClassE);
                VF viewF = (VF) this.world.viewCache().acquireComponentMutView(componentClassF);
                VG viewG = (VG) this.world.viewCache().acquireComponentMutView(componentClassG);
                VH viewH = (VH) this.world.viewCache().acquireComponentMutView(componentClassH);
                VI viewI = (VI) this.world.viewCache().acquireComponentMutView(componentClassI);
                VJ viewJ = (VJ) this.world.viewCache().acquireComponentMutView(componentClassJ);
                VK viewK = (VK) this.world.viewCache().acquireComponentMutView(componentClassK);
                VL viewL = (VL) this.world.viewCache().acquireComponentMutView(componentClassL);
                VM viewM = (VM) this.world.viewCache().acquireComponentMutView(componentClassM);
                VN viewN = (VN) this.world.viewCache().acquireComponentMutView(componentClassN);
                VO viewO = (VO) this.world.viewCache().acquireComponentMutView(componentClassO);
                VP viewP = (VP) this.world.viewCache().acquireComponentMutView(componentClassP);
                VQ viewQ = (VQ) this.world.viewCache().acquireComponentMutView(componentClassQ);
                VR viewR = (VR) this.world.viewCache().acquireComponentMutView(componentClassR);
                VS viewS = (VS) this.world.viewCache().acquireComponentMutView(componentClassS);
                VT viewT = (VT) this.world.viewCache().acquireComponentMutView(componentClassT);

                while (flecs_h.ecs_iter_next(it)) {
                    // Field indexes 0 to 19 follow the order of the class arguments A to T. The
                    // query's terms must be declared in that same order, or a view reads another
                    // component's memory with the wrong size.
                    long base0 = flecs_h.ecs_field_w_size(it, stride0, (byte) 0).address();
                    long base1 = flecs_h.ecs_field_w_size(it, stride1, (byte) 1).address();
                    long base2 = flecs_h.ecs_field_w_size(it, stride2, (byte) 2).address();
                    long base3 = flecs_h.ecs_field_w_size(it, stride3, (byte) 3).address();
                    long base4 = flecs_h.ecs_field_w_size(it, stride4, (byte) 4).address();
                    long base5 = flecs_h.ecs_field_w_size(it, stride5, (byte) 5).address();
                    long base6 = flecs_h.ecs_field_w_size(it, stride6, (byte) 6).address();
                    long base7 = flecs_h.ecs_field_w_size(it, stride7, (byte) 7).address();
                    long base8 = flecs_h.ecs_field_w_size(it, stride8, (byte) 8).address();
                    long base9 = flecs_h.ecs_field_w_size(it, stride9, (byte) 9).address();
                    long base10 = flecs_h.ecs_field_w_size(it, stride10, (byte) 10).address();
                    long base11 = flecs_h.ecs_field_w_size(it, stride11, (byte) 11).address();
                    long base12 = flecs_h.ecs_field_w_size(it, stride12, (byte) 12).address();
                    long base13 = flecs_h.ecs_field_w_size(it, stride13, (byte) 13).address();
                    long base14 = flecs_h.ecs_field_w_size(it, stride14, (byte) 14).address();
                    long base15 = flecs_h.ecs_field_w_size(it, stride15, (byte) 15).address();
                    long base16 = flecs_h.ecs_field_w_size(it, stride16, (byte) 16).address();
                    long base17 = flecs_h.ecs_field_w_size(it, stride17, (byte) 17).address();
                    long base18 = flecs_h.ecs_field_w_size(it, stride18, (byte) 18).address();
                    long base19 = flecs_h.ecs_field_w_size(it, stride19, (byte) 19).address();

                    int count = ecs_iter_t.count(it);
                    // A result without a table reports a count of zero but still carries field
                    // values, so it is visited once. A result that has a table but zero rows is
                    // skipped by the loop below.
                    if (count == 0 && ecs_iter_t.table(it).address() == 0L) count = 1;

                    // Ownership can differ between result tables, so it is read again for every
                    // result and never cached across iterations.
                    boolean src0 = flecs_h.ecs_field_is_self(it, (byte) 0);
                    boolean src1 = flecs_h.ecs_field_is_self(it, (byte) 1);
                    boolean src2 = flecs_h.ecs_field_is_self(it, (byte) 2);
                    boolean src3 = flecs_h.ecs_field_is_self(it, (byte) 3);
                    boolean src4 = flecs_h.ecs_field_is_self(it, (byte) 4);
                    boolean src5 = flecs_h.ecs_field_is_self(it, (byte) 5);
                    boolean src6 = flecs_h.ecs_field_is_self(it, (byte) 6);
                    boolean src7 = flecs_h.ecs_field_is_self(it, (byte) 7);
                    boolean src8 = flecs_h.ecs_field_is_self(it, (byte) 8);
                    boolean src9 = flecs_h.ecs_field_is_self(it, (byte) 9);
                    boolean src10 = flecs_h.ecs_field_is_self(it, (byte) 10);
                    boolean src11 = flecs_h.ecs_field_is_self(it, (byte) 11);
                    boolean src12 = flecs_h.ecs_field_is_self(it, (byte) 12);
                    boolean src13 = flecs_h.ecs_field_is_self(it, (byte) 13);
                    boolean src14 = flecs_h.ecs_field_is_self(it, (byte) 14);
                    boolean src15 = flecs_h.ecs_field_is_self(it, (byte) 15);
                    boolean src16 = flecs_h.ecs_field_is_self(it, (byte) 16);
                    boolean src17 = flecs_h.ecs_field_is_self(it, (byte) 17);
                    boolean src18 = flecs_h.ecs_field_is_self(it, (byte) 18);
                    boolean src19 = flecs_h.ecs_field_is_self(it, (byte) 19);

                    // Fields not owned by the entity itself point at one shared value, so their view stays fixed.
                    long inc0 = src0 ? stride0 : 0L;
                    // For a field owned by each entity, ptr starts at the column base and moves
                    // one component size per row. For example, with a size of 12 and a base of
                    // 0x1000, rows 0, 1 and 2 are read at 0x1000, 0x100C and 0x1018.
                    long ptr0 = base0;
                    if (!src0) viewA.setBaseAddress(base0);
                    long inc1 = src1 ? stride1 : 0L;
                    long ptr1 = base1;
                    if (!src1) viewB.setBaseAddress(base1);
                    long inc2 = src2 ? stride2 : 0L;
                    long ptr2 = base2;
                    if (!src2) viewC.setBaseAddress(base2);
                    long inc3 = src3 ? stride3 : 0L;
                    long ptr3 = base3;
                    if (!src3) viewD.setBaseAddress(base3);
                    long inc4 = src4 ? stride4 : 0L;
                    long ptr4 = base4;
                    if (!src4) viewE.setBaseAddress(base4);
                    long inc5 = src5 ? stride5 : 0L;
                    long ptr5 = base5;
                    if (!src5) viewF.setBaseAddress(base5);
                    long inc6 = src6 ? stride6 : 0L;
                    long ptr6 = base6;
                    if (!src6) viewG.setBaseAddress(base6);
                    long inc7 = src7 ? stride7 : 0L;
                    long ptr7 = base7;
                    if (!src7) viewH.setBaseAddress(base7);
                    long inc8 = src8 ? stride8 : 0L;
                    long ptr8 = base8;
                    if (!src8) viewI.setBaseAddress(base8);
                    long inc9 = src9 ? stride9 : 0L;
                    long ptr9 = base9;
                    if (!src9) viewJ.setBaseAddress(base9);
                    long inc10 = src10 ? stride10 : 0L;
                    long ptr10 = base10;
                    if (!src10) viewK.setBaseAddress(base10);
                    long inc11 = src11 ? stride11 : 0L;
                    long ptr11 = base11;
                    if (!src11) viewL.setBaseAddress(base11);
                    long inc12 = src12 ? stride12 : 0L;
                    long ptr12 = base12;
                    if (!src12) viewM.setBaseAddress(base12);
                    long inc13 = src13 ? stride13 : 0L;
                    long ptr13 = base13;
                    if (!src13) viewN.setBaseAddress(base13);
                    long inc14 = src14 ? stride14 : 0L;
                    long ptr14 = base14;
                    if (!src14) viewO.setBaseAddress(base14);
                    long inc15 = src15 ? stride15 : 0L;
                    long ptr15 = base15;
                    if (!src15) viewP.setBaseAddress(base15);
                    long inc16 = src16 ? stride16 : 0L;
                    long ptr16 = base16;
                    if (!src16) viewQ.setBaseAddress(base16);
                    long inc17 = src17 ? stride17 : 0L;
                    long ptr17 = base17;
                    if (!src17) viewR.setBaseAddress(base17);
                    long inc18 = src18 ? stride18 : 0L;
                    long ptr18 = base18;
                    if (!src18) viewS.setBaseAddress(base18);
                    long inc19 = src19 ? stride19 : 0L;
                    long ptr19 = base19;
                    if (!src19) viewT.setBaseAddress(base19);

                    // The same twenty view objects are reused for every entity and only have their
                    // base address moved. A callback must not keep a view past its own call,
                    // because it will point at the next entity afterwards.
                    for (int i = 0; i < count; i++) {
                        if (src0) viewA.setBaseAddress(ptr0);
                        if (src1) viewB.setBaseAddress(ptr1);
                        if (src2) viewC.setBaseAddress(ptr2);
                        if (src3) viewD.setBaseAddress(ptr3);
                        if (src4) viewE.setBaseAddress(ptr4);
                        if (src5) viewF.setBaseAddress(ptr5);
                        if (src6) viewG.setBaseAddress(ptr6);
                        if (src7) viewH.setBaseAddress(ptr7);
                        if (src8) viewI.setBaseAddress(ptr8);
                        if (src9) viewJ.setBaseAddress(ptr9);
                        if (src10) viewK.setBaseAddress(ptr10);
                        if (src11) viewL.setBaseAddress(ptr11);
                        if (src12) viewM.setBaseAddress(ptr12);
                        if (src13) viewN.setBaseAddress(ptr13);
                        if (src14) viewO.setBaseAddress(ptr14);
                        if (src15) viewP.setBaseAddress(ptr15);
                        if (src16) viewQ.setBaseAddress(ptr16);
                        if (src17) viewR.setBaseAddress(ptr17);
                        if (src18) viewS.setBaseAddress(ptr18);
                        if (src19) viewT.setBaseAddress(ptr19);

                        callback.accept(viewA, viewB, viewC, viewD, viewE, viewF, viewG, viewH, viewI, viewJ, viewK, viewL, viewM, viewN, viewO, viewP, viewQ, viewR, viewS, viewT);

                        // Pointers advance only after the callback returns. Shared fields add
                        // zero, so their view keeps pointing at the single value.
                        ptr0 += inc0;
                        ptr1 += inc1;
                        ptr2 += inc2;
                        ptr3 += inc3;
                        ptr4 += inc4;
                        ptr5 += inc5;
                        ptr6 += inc6;
                        ptr7 += inc7;
                        ptr8 += inc8;
                        ptr9 += inc9;
                        ptr10 += inc10;
                        ptr11 += inc11;
                        ptr12 += inc12;
                        ptr13 += inc13;
                        ptr14 += inc14;
                        ptr15 += inc15;
                        ptr16 += inc16;
                        ptr17 += inc17;
                        ptr18 += inc18;
                        ptr19 += inc19;
                    }
                }
            } finally {
                this.world.viewCache().exitIteration();
            }
        }
    }
}
