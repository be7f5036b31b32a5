package io.github.meltevan.flecs;
import java.lang.foreign.MemorySegment;

/**
 * Abstract base for observer builders. It holds the native ecs_observer_desc_t segment that the
 * builder fills in before build().
 */
public abstract class ObserverBuilderBase extends QueryTermBuilder<ObserverBuilder> {
    /**
     * Native observer descriptor that eachView writes the callback into.
     */
    protected final MemorySegment desc;

    /**
     * Builds an observer whose callback is invoked once per matched row, with a view for each of
     * the 24 component classes. The views come in the same order as the class arguments, and the
     * callback type fixes that order.
     */
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X,
            VA extends ComponentView, VB extends ComponentView, VC extends ComponentView, VD extends ComponentView,
            VE extends ComponentView, VF extends ComponentView, VG extends ComponentView, VH extends ComponentView,
            VI extends ComponentView, VJ extends ComponentView, VK extends ComponentView, VL extends ComponentView,
            VM extends ComponentView, VN extends ComponentView, VO extends ComponentView, VP extends ComponentView,
            VQ extends ComponentView, VR extends ComponentView, VS extends ComponentView, VT extends ComponentView,
            VU extends ComponentView, VV extends ComponentView, VW extends ComponentView, VX extends ComponentView>
    Observer eachView(
            Class<A> componentClassA, Class<B> componentClassB, Class<C> componentClassC, Class<D> componentClassD,
            Class<E> componentClassE, Class<F> componentClassF, Class<G> componentClassG, Class<H> componentClassH,
            Class<I> componentClassI, Class<J> componentClassJ, Class<K> componentClassK, Class<L> componentClassL,
            Class<M> componentClassM, Class<N> componentClassN, Class<O> componentClassO, Class<P> componentClassP,
            Class<Q> componentClassQ, Class<R> componentClassR, Class<S> componentClassS, Class<T> componentClassT,
            Class<U> componentClassU, Class<V> componentClassV, Class<W> componentClassW, Class<X> componentClassX,
            ComponentView24WithIterCallback<VA, VB, VC, VD, VE, VF, VG, VH, VI, VJ, VK, VL, VM, VN, VO, VP, VQ, VR, VS, VT, VU, VV, VW, VX> callback) {

        // Components are resolved once from the world's registry when the observer is built. Their
        // sizes are read once here too, instead of inside the native callback.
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
        Component<?> componentM = world.componentRegistry().getComponent(componentClassM);
        Component<?> componentN = world.componentRegistry().getComponent(componentClassN);
        Component<?> componentO = world.componentRegistry().getComponent(componentClassO);
        Component<?> componentP = world.componentRegistry().getComponent(componentClassP);
        Component<?> componentQ = world.componentRegistry().getComponent(componentClassQ);
        Component<?> componentR = world.componentRegistry().getComponent(componentClassR);
        Component<?> componentS = world.componentRegistry().getComponent(componentClassS);
        Component<?> componentT = world.componentRegistry().getComponent(componentClassT);
        Component<?> componentU = world.componentRegistry().getComponent(componentClassU);
        Component<?> componentV = world.componentRegistry().getComponent(componentClassV);
        Component<?> componentW = world.componentRegistry().getComponent(componentClassW);
        Component<?> componentX = world.componentRegistry().getComponent(componentClassX);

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
        final long sizeM = componentM.size();
        final long sizeN = componentN.size();
        final long sizeO = componentO.size();
        final long sizeP = componentP.size();
        final long sizeQ = componentQ.size();
        final long sizeR = componentR.size();
        final long sizeS = componentS.size();
        final long sizeT = componentT.size();
        final long sizeU = componentU.size();
        final long sizeV = componentV.size();
        final long sizeW = componentW.size();
        final long sizeX = componentX.size();

        // The upcall stub is allocated in the world's arena, so it stays valid as long as that
        // arena and not beyond. The sizes and classes it captures are fixed at build time and are
        // not looked up again per invocation.
        MemorySegment callbackStub = ecs_iter_action_t.allocate(iterSegment -> {
            // The enter/exit pair brackets every view acquisition for this invocation. The finally
            // block runs exitIteration even when an acquire or the user callback throws, so every
            // enterIteration is matched.
            world.viewCache().enterIteration();
            try {
                // Views are fetched as mutable views and cast unchecked to the caller's view type
                // parameters. The view type given for a slot has to be the view class the cache
                // returns for that component. Otherwise the cast only fails where the callback
                // uses the view.
                @SuppressWarnings("unchecked") VA viewA = (VA) world.viewCache().acquireComponentMutView(componentClassA);
                @SuppressWarnings("unchecked") VB viewB = (VB) world.viewCache().acquireComponentMutView(componentClassB);
                @SuppressWarnings("unchecked") VC viewC = (VC) world.viewCache().acquireComponentMutView(componentClassC);
                @SuppressWarnings("unchecked") VD viewD = (VD) world.viewCache().acquireComponentMutView(componentClassD);
                @SuppressWarnings("unchecked") VE viewE = (VE) world.viewCache().acquireComponentMutView(componentClassE);
                @SuppressWarnings("unchecked") VF viewF = (VF) world.viewCache().acquireComponentMutView(componentClassF);
                @SuppressWarnings("unchecked") VG viewG = (VG) world.viewCache().acquireComponentMutView(componentClassG);
                @SuppressWarnings("unchecked") VH viewH = (VH) world.viewCache().acquireComponentMutView(componentClassH);
                @SuppressWarnings("unchecked") VI viewI = (VI) world.viewCache().acquireComponentMutView(componentClassI);
                @SuppressWarnings("unchecked") VJ viewJ = (VJ) world.viewCache().acquireComponentMutView(componentClassJ);
                @SuppressWarnings("unchecked") VK viewK = (VK) world.viewCache().acquireComponentMutView(componentClassK);
                @SuppressWarnings("unchecked") VL viewL = (VL) world.viewCache().acquireComponentMutView(componentClassL);
                @SuppressWarnings("unchecked") VM viewM = (VM) world.viewCache().acquireComponentMutView(componentClassM);
                @SuppressWarnings("unchecked") VN viewN = (VN) world.viewCache().acquireComponentMutView(componentClassN);
                @SuppressWarnings("unchecked") VO viewO = (VO) world.viewCache().acquireComponentMutView(componentClassO);
                @SuppressWarnings("unchecked") VP viewPComp = (VP) world.viewCache().acquireComponentMutView(componentClassP);
                @SuppressWarnings("unchecked") VQ viewQ = (VQ) world.viewCache().acquireComponentMutView(componentClassQ);
                @SuppressWarnings("unchecked") VR viewR = (VR) world.viewCache().acquireComponentMutView(componentClassR);
                @SuppressWarnings("unchecked") VS viewS = (VS) world.viewCache().acquireComponentMutView(componentClassS);
                @SuppressWarnings("unchecked") VT viewT = (VT) world.viewCache().acquireComponentMutView(componentClassT);
                @SuppressWarnings("unchecked") VU viewU = (VU) world.viewCache().acquireComponentMutView(componentClassU);
                @SuppressWarnings("unchecked") VV viewV = (VV) world.viewCache().acquireComponentMutView(componentClassV);
                @SuppressWarnings("unchecked") VW viewW = (VW) world.viewCache().acquireComponentMutView(componentClassW);
                @SuppressWarnings("unchecked") VX viewX = (VX) world.viewCache().acquireComponentMutView(componentClassX);

                // A fresh Iter wrapper is made for each native invocation, and the same one is
                // passed for every row of it.
                Iter iter = iterFor(iterSegment);

                // Field index n here must match the n-th class argument and the n-th term of the
                // observer's query. The size passed for field n is the size of the component
                // looked up for that same class. Reordering terms or arguments makes a view read
                // another component's column with the wrong stride.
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
                // The (byte) casts hold field indices 0 to 23, which fit in a byte.
                long baseP = flecs_h.ecs_field_w_size(iterSegment, sizeP, (byte) 15).address();
                long baseQ = flecs_h.ecs_field_w_size(iterSegment, sizeQ, (byte) 16).address();
                long baseR = flecs_h.ecs_field_w_size(iterSegment, sizeR, (byte) 17).address();
                long baseS = flecs_h.ecs_field_w_size(iterSegment, sizeS, (byte) 18).address();
                long baseT = flecs_h.ecs_field_w_size(iterSegment, sizeT, (byte) 19).address();
                long baseU = flecs_h.ecs_field_w_size(iterSegment, sizeU, (byte) 20).address();
                long baseV = flecs_h.ecs_field_w_size(iterSegment, sizeV, (byte) 21).address();
                long baseW = flecs_h.ecs_field_w_size(iterSegment, sizeW, (byte) 22).address();
                long baseX = flecs_h.ecs_field_w_size(iterSegment, sizeX, (byte) 23).address();

                // count is the number of rows in this invocation and bounds the loop below.
                // Self-field pointers are only advanced within it.
                int count = ecs_iter_t.count(iterSegment);

                // Whether each field comes from the matched entity itself is checked per
                // invocation, because the same term can be self in one table and shared in
                // another.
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
                boolean isSelfR = flecs_h.ecs_field_is_self(iterSegment, (byte) 17);
                boolean isSelfS = flecs_h.ecs_field_is_self(iterSegment, (byte) 18);
                boolean isSelfT = flecs_h.ecs_field_is_self(iterSegment, (byte) 19);
                boolean isSelfU = flecs_h.ecs_field_is_self(iterSegment, (byte) 20);
                boolean isSelfV = flecs_h.ecs_field_is_self(iterSegment, (byte) 21);
                boolean isSelfW = flecs_h.ecs_field_is_self(iterSegment, (byte) 22);
                boolean isSelfX = flecs_h.ecs_field_is_self(iterSegment, (byte) 23);

                // These cursors start at each column's base address and only move for self fields.
                long currentAddressA = baseA;
                long currentAddressB = baseB;
                long currentAddressC = baseC;
                long currentAddressD = baseD;
                long currentAddressE = baseE;
                long currentAddressF = baseF;
                long currentAddressG = baseG;
                long currentAddressH = baseH;
                long currentAddressI = baseI;
                long currentAddressJ = baseJ;
                long currentAddressK = baseK;
                long currentAddressL = baseL;
                long currentAddressM = baseM;
                long currentAddressN = baseN;
                long currentAddressO = baseO;
                long currentAddressP = baseP;
                long currentAddressQ = baseQ;
                long currentAddressR = baseR;
                long currentAddressS = baseS;
                long currentAddressT = baseT;
                long currentAddressU = baseU;
                long currentAddressV = baseV;
                long currentAddressW = baseW;
                long currentAddressX = baseX;

                // Shared (non-self) fields keep one address for the whole table; self fields advance per row
                long i_a = isSelfA ? sizeA : 0;
                // A shared field points at a single value for the whole table, so its view is set
                // once before the row loop.
                if (!isSelfA) {
                    viewA.setBaseAddress(baseA);
                }
                long i_b = isSelfB ? sizeB : 0;
                if (!isSelfB) {
                    viewB.setBaseAddress(baseB);
                }
                long i_c = isSelfC ? sizeC : 0;
                if (!isSelfC) {
                    viewC.setBaseAddress(baseC);
                }
                long i_d = isSelfD ? sizeD : 0;
                if (!isSelfD) {
                    viewD.setBaseAddress(baseD);
                }
                long i_e = isSelfE ? sizeE : 0;
                if (!isSelfE) {
                    viewE.setBaseAddress(baseE);
                }
                long i_f = isSelfF ? sizeF : 0;
                if (!isSelfF) {
                    viewF.setBaseAddress(baseF);
                }
                long i_g = isSelfG ? sizeG : 0;
                if (!isSelfG) {
                    viewG.setBaseAddress(baseG);
                }
                long i_h = isSelfH ? sizeH : 0;
                if (!isSelfH) {
                    viewH.setBaseAddress(baseH);
                }
                long i_i = isSelfI ? sizeI : 0;
                if (!isSelfI) {
                    viewI.setBaseAddress(baseI);
                }
                long i_j = isSelfJ ? sizeJ : 0;
                if (!isSelfJ) {
                    viewJ.setBaseAddress(baseJ);
                }
                long i_k = isSelfK ? sizeK : 0;
                if (!isSelfK) {
                    viewK.setBaseAddress(baseK);
                }
                long i_l = isSelfL ? sizeL : 0;
                if (!isSelfL) {
                    viewL.setBaseAddress(baseL);
                }
                long i_m = isSelfM ? sizeM : 0;
                if (!isSelfM) {
                    viewM.setBaseAddress(baseM);
                }
                long i_n = isSelfN ? sizeN : 0;
                if (!isSelfN) {
                    viewN.setBaseAddress(baseN);
                }
                long i_o = isSelfO ? sizeO : 0;
                if (!isSelfO) {
                    viewO.setBaseAddress(baseO);
                }
                long i_p = isSelfP ? sizeP : 0;
                if (!isSelfP) {
                    viewPComp.setBaseAddress(baseP);
                }
                long i_q = isSelfQ ? sizeQ : 0;
                if (!isSelfQ) {
                    viewQ.setBaseAddress(baseQ);
                }
                long i_r = isSelfR ? sizeR : 0;
                if (!isSelfR) {
                    viewR.setBaseAddress(baseR);
                }
                long i_s = isSelfS ? sizeS : 0;
                if (!isSelfS) {
                    viewS.setBaseAddress(baseS);
                }
                long i_t = isSelfT ? sizeT : 0;
                if (!isSelfT) {
                    viewT.setBaseAddress(baseT);
                }
                long i_u = isSelfU ? sizeU : 0;
                if (!isSelfU) {
                    viewU.setBaseAddress(baseU);
                }
                long i_v = isSelfV ? sizeV : 0;
                if (!isSelfV) {
                    viewV.setBaseAddress(baseV);
                }
                long i_w = isSelfW ? sizeW : 0;
                if (!isSelfW) {
                    viewW.setBaseAddress(baseW);
                }
                long i_x = isSelfX ? sizeX : 0;
                if (!isSelfX) {
                    viewX.setBaseAddress(baseX);
                }

                // When count is 0 the callback is never invoked, though the views have still been
                // acquired and the shared bases set.
                for (int i = 0; i < count; i++) {
                    // Only self fields are repointed per row; shared fields were set once above
                    // and keep their table-wide address.
                    if (isSelfA) {
                        viewA.setBaseAddress(currentAddressA);
                    }
                    if (isSelfB) {
                        viewB.setBaseAddress(currentAddressB);
                    }
                    if (isSelfC) {
                        viewC.setBaseAddress(currentAddressC);
                    }
                    if (isSelfD) {
                        viewD.setBaseAddress(currentAddressD);
                    }
                    if (isSelfE) {
                        viewE.setBaseAddress(currentAddressE);
                    }
                    if (isSelfF) {
                        viewF.setBaseAddress(currentAddressF);
                    }
                    if (isSelfG) {
                        viewG.setBaseAddress(currentAddressG);
                    }
                    if (isSelfH) {
                        viewH.setBaseAddress(currentAddressH);
                    }
                    if (isSelfI) {
                        viewI.setBaseAddress(currentAddressI);
                    }
                    if (isSelfJ) {
                        viewJ.setBaseAddress(currentAddressJ);
                    }
                    if (isSelfK) {
                        viewK.setBaseAddress(currentAddressK);
                    }
                    if (isSelfL) {
                        viewL.setBaseAddress(currentAddressL);
                    }
                    if (isSelfM) {
                        viewM.setBaseAddress(currentAddressM);
                    }
                    if (isSelfN) {
                        viewN.setBaseAddress(currentAddressN);
                    }
                    if (isSelfO) {
                        viewO.setBaseAddress(currentAddressO);
                    }
                    if (isSelfP) {
                        viewPComp.setBaseAddress(currentAddressP);
                    }
                    if (isSelfQ) {
                        viewQ.setBaseAddress(currentAddressQ);
                    }
                    if (isSelfR) {
                        viewR.setBaseAddress(currentAddressR);
                    }
                    if (isSelfS) {
                        viewS.setBaseAddress(currentAddressS);
                    }
                    if (isSelfT) {
                        viewT.setBaseAddress(currentAddressT);
                    }
                    if (isSelfU) {
                        viewU.setBaseAddress(currentAddressU);
                    }
                    if (isSelfV) {
                        viewV.setBaseAddress(currentAddressV);
                    }
                    if (isSelfW) {
                        viewW.setBaseAddress(currentAddressW);
                    }
                    if (isSelfX) {
                        viewX.setBaseAddress(currentAddressX);
                    }

                    // The same 24 view objects are repointed before every row, so a view handed to
                    // the callback is only valid for that call. Keeping a reference and reading it
                    // later sees whatever row it was moved to next. The row index i is passed
                    // alongside iter so the callback can tell rows apart.
                    callback.accept(iter, i, viewA, viewB, viewC, viewD, viewE, viewF, viewG, viewH, viewI, viewJ, viewK, viewL, viewM, viewN, viewO, viewPComp, viewQ, viewR, viewS, viewT, viewU, viewV, viewW, viewX);

                    // All 24 cursors advance together after each row. Adding 0 for shared fields
                    // keeps them fixed.
                    currentAddressA += i_a;
                    currentAddressB += i_b;
                    currentAddressC += i_c;
                    currentAddressD += i_d;
                    currentAddressE += i_e;
                    currentAddressF += i_f;
                    currentAddressG += i_g;
                    currentAddressH += i_h;
                    currentAddressI += i_i;
                    currentAddressJ += i_j;
                    currentAddressK += i_k;
                    currentAddressL += i_l;
                    currentAddressM += i_m;
                    currentAddressN += i_n;
                    currentAddressO += i_o;
                    currentAddressP += i_p;
                    currentAddressQ += i_q;
                    currentAddressR += i_r;
                    currentAddressS += i_s;
                    currentAddressT += i_t;
                    currentAddressU += i_u;
                    currentAddressV += i_v;
                    currentAddressW += i_w;
                    currentAddressX += i_x;
                }
            } finally {
                // Runs once per native invocation, after all rows or after the first exception.
                world.viewCache().exitIteration();
            }
        }, world.arena());

        // Stores the callback in the native observer descriptor, replacing any callback already
        // set there.
        ecs_observer_desc_t.callback(desc, callbackStub);
        // The descriptor now holds the callback, and build() is what turns it into the returned
        // Observer.
        return build();
    }

}
