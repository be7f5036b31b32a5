package io.github.meltevan.flecs;

import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;

/**
 * Shared base for system builders. desc is laid out as ecs_system_desc_t and is filled in before
 * build().
 */
public abstract class SystemBuilderBase extends QueryTermBuilder<SystemBuilder> {
    protected final MemorySegment desc;

    /**
     * Builds a system whose run action calls callback once per matched entity, passing its id and
     * one mutable view per component in the order of the class arguments. The casts to VA..VX are
     * unchecked, so a view type that does not match what the view cache returns for its class
     * fails only once the callback receives it.
     */
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X, VA extends ComponentView, VB extends ComponentView, VC extends ComponentView, VD extends ComponentView, VE extends ComponentView, VF extends ComponentView, VG extends ComponentView, VH extends ComponentView, VI extends ComponentView, VJ extends ComponentView, VK extends ComponentView, VL extends ComponentView, VM extends ComponentView, VN extends ComponentView, VO extends ComponentView, VP extends ComponentView, VQ extends ComponentView, VR extends ComponentView, VS extends ComponentView, VT extends ComponentView, VU extends ComponentView, VV extends ComponentView, VW extends ComponentView, VX extends ComponentView> FlecsSystem eachView(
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
            Class<M> componentClassM,
            Class<N> componentClassN,
            Class<O> componentClassO,
            Class<P> componentClassP,
            Class<Q> componentClassQ,
            Class<R> componentClassR,
            Class<S> componentClassS,
            Class<T> componentClassT,
            Class<U> componentClassU,
            Class<V> componentClassV,
            Class<W> componentClassW,
            Class<X> componentClassX,
            ComponentView24WithEntityCallback<VA, VB, VC, VD, VE, VF, VG, VH, VI, VJ, VK, VL, VM, VN, VO, VP, VQ, VR, VS, VT, VU, VV, VW, VX> callback) {
        // Components are resolved once, when the system is built, not on every run. The run action
        // captures only the classes and the sizes below.
        Component<?> comp_a = world.componentRegistry().getComponent(componentClassA);
        Component<?> comp_b = world.componentRegistry().getComponent(componentClassB);
        Component<?> comp_c = world.componentRegistry().getComponent(componentClassC);
        Component<?> comp_d = world.componentRegistry().getComponent(componentClassD);
        Component<?> comp_e = world.componentRegistry().getComponent(componentClassE);
        Component<?> comp_f = world.componentRegistry().getComponent(componentClassF);
        Component<?> comp_g = world.componentRegistry().getComponent(componentClassG);
        Component<?> comp_h = world.componentRegistry().getComponent(componentClassH);
        Component<?> comp_i = world.componentRegistry().getComponent(componentClassI);
        Component<?> comp_j = world.componentRegistry().getComponent(componentClassJ);
        Component<?> comp_k = world.componentRegistry().getComponent(componentClassK);
        Component<?> comp_l = world.componentRegistry().getComponent(componentClassL);
        Component<?> comp_m = world.componentRegistry().getComponent(componentClassM);
        Component<?> comp_n = world.componentRegistry().getComponent(componentClassN);
        Component<?> comp_o = world.componentRegistry().getComponent(componentClassO);
        Component<?> comp_p = world.componentRegistry().getComponent(componentClassP);
        Component<?> comp_q = world.componentRegistry().getComponent(componentClassQ);
        Component<?> comp_r = world.componentRegistry().getComponent(componentClassR);
        Component<?> comp_s = world.componentRegistry().getComponent(componentClassS);
        Component<?> comp_t = world.componentRegistry().getComponent(componentClassT);
        Component<?> comp_u = world.componentRegistry().getComponent(componentClassU);
        Component<?> comp_v = world.componentRegistry().getComponent(componentClassV);
        Component<?> comp_w = world.componentRegistry().getComponent(componentClassW);
        Component<?> comp_x = world.componentRegistry().getComponent(componentClassX);

        // Each size is used twice: as the element size passed to ecs_field_w_size, and as the
        // stride between consecutive entities of a self field.
        long a_size = comp_a.size();
        long b_size = comp_b.size();
        long c_size = comp_c.size();
        long d_size = comp_d.size();
        long e_size = comp_e.size();
        long f_size = comp_f.size();
        long g_size = comp_g.size();
        long h_size = comp_h.size();
        long i_size = comp_i.size();
        long j_size = comp_j.size();
        long k_size = comp_k.size();
        long l_size = comp_l.size();
        long m_size = comp_m.size();
        long n_size = comp_n.size();
        long o_size = comp_o.size();
        long p_size = comp_p.size();
        long q_size = comp_q.size();
        long r_size = comp_r.size();
        long s_size = comp_s.size();
        long t_size = comp_t.size();
        long u_size = comp_u.size();
        long v_size = comp_v.size();
        long w_size = comp_w.size();
        long x_size = comp_x.size();

        // The upcall stub is allocated in the world's arena, so it stays valid only while that
        // arena is open.
        MemorySegment runFn = ecs_run_action_t.allocate((it) -> {
            Iter iterator = iterFor(it);
            World w = iterator.world();
            // Views are acquired only inside this enter/exit pair. Exit runs in finally, so the
            // pair stays balanced even when the callback or a native call throws.
            w.viewCache().enterIteration();
            try {
                // One view per component is made for each run and then repointed for every entity.
                // A callback must not keep a view past its own call, because once it returns the
                // view points at the next entity's data.
                VA viewA = (VA) w.viewCache().acquireComponentMutView(componentClassA);
                VB viewB = (VB) w.viewCache().acquireComponentMutView(componentClassB);
                VC viewC = (VC) w.viewCache().acquireComponentMutView(componentClassC);
                VD viewD = (VD) w.viewCache().acquireComponentMutView(componentClassD);
                VE viewE = (VE) w.viewCache().acquireComponentMutView(componentClassE);
                VF viewF = (VF) w.viewCache().acquireComponentMutView(componentClassF);
                VG viewG = (VG) w.viewCache().acquireComponentMutView(componentClassG);
                VH viewH = (VH) w.viewCache().acquireComponentMutView(componentClassH);
                VI viewI = (VI) w.viewCache().acquireComponentMutView(componentClassI);
                VJ viewJ = (VJ) w.viewCache().acquireComponentMutView(componentClassJ);
                VK viewK = (VK) w.viewCache().acquireComponentMutView(componentClassK);
                VL viewL = (VL) w.viewCache().acquireComponentMutView(componentClassL);
                VM viewM = (VM) w.viewCache().acquireComponentMutView(componentClassM);
                VN viewN = (VN) w.viewCache().acquireComponentMutView(componentClassN);
                VO viewO = (VO) w.viewCache().acquireComponentMutView(componentClassO);
                VP viewP = (VP) w.viewCache().acquireComponentMutView(componentClassP);
                VQ viewQ = (VQ) w.viewCache().acquireComponentMutView(componentClassQ);
                VR viewR = (VR) w.viewCache().acquireComponentMutView(componentClassR);
                VS viewS = (VS) w.viewCache().acquireComponentMutView(componentClassS);
                VT viewT = (VT) w.viewCache().acquireComponentMutView(componentClassT);
                VU viewU = (VU) w.viewCache().acquireComponentMutView(componentClassU);
                VV viewV = (VV) w.viewCache().acquireComponentMutView(componentClassV);
                VW viewW = (VW) w.viewCache().acquireComponentMutView(componentClassW);
                VX viewX = (VX) w.viewCache().acquireComponentMutView(componentClassX);
                // The run action drives iteration itself. Each ecs_iter_next yields the next batch
                // of matched entities, and the loop ends when it returns false.
                while (flecs_h.ecs_iter_next(it)) {
                    MemorySegment entities = ecs_iter_t.entities(it);
                    // Field i is read with the size of the i-th class, so the query terms must
                    // list these 24 components as fields 0 to 23 in argument order. Any other
                    // order reads a column with the wrong element size. Addresses are fetched
                    // again for every batch because each table keeps its columns at its own
                    // addresses.
                    long colA = flecs_h.ecs_field_w_size(it, a_size, (byte) 0).address();
                    long colB = flecs_h.ecs_field_w_size(it, b_size, (byte) 1).address();
                    long colC = flecs_h.ecs_field_w_size(it, c_size, (byte) 2).address();
                    long colD = flecs_h.ecs_field_w_size(it, d_size, (byte) 3).address();
                    long colE = flecs_h.ecs_field_w_size(it, e_size, (byte) 4).address();
                    long colF = flecs_h.ecs_field_w_size(it, f_size, (byte) 5).address();
                    long colG = flecs_h.ecs_field_w_size(it, g_size, (byte) 6).address();
                    long colH = flecs_h.ecs_field_w_size(it, h_size, (byte) 7).address();
                    long colI = flecs_h.ecs_field_w_size(it, i_size, (byte) 8).address();
                    long colJ = flecs_h.ecs_field_w_size(it, j_size, (byte) 9).address();
                    long colK = flecs_h.ecs_field_w_size(it, k_size, (byte) 10).address();
                    long colL = flecs_h.ecs_field_w_size(it, l_size, (byte) 11).address();
                    long colM = flecs_h.ecs_field_w_size(it, m_size, (byte) 12).address();
                    long colN = flecs_h.ecs_field_w_size(it, n_size, (byte) 13).address();
                    long colO = flecs_h.ecs_field_w_size(it, o_size, (byte) 14).address();
                    long colP = flecs_h.ecs_field_w_size(it, p_size, (byte) 15).address();
                    long colQ = flecs_h.ecs_field_w_size(it, q_size, (byte) 16).address();
                    long colR = flecs_h.ecs_field_w_size(it, r_size, (byte) 17).address();
                    long colS = flecs_h.ecs_field_w_size(it, s_size, (byte) 18).address();
                    long colT = flecs_h.ecs_field_w_size(it, t_size, (byte) 19).address();
                    long colU = flecs_h.ecs_field_w_size(it, u_size, (byte) 20).address();
                    long colV = flecs_h.ecs_field_w_size(it, v_size, (byte) 21).address();
                    long colW = flecs_h.ecs_field_w_size(it, w_size, (byte) 22).address();
                    long colX = flecs_h.ecs_field_w_size(it, x_size, (byte) 23).address();
                    // A batch may hold zero entities. In that case the callback is not called,
                    // though shared views are still repointed below.
                    int count = ecs_iter_t.count(it);
                    // These indices must follow the same order as the field reads above, so each
                    // flag belongs to its own column.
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
                    boolean selfO = flecs_h.ecs_field_is_self(it, (byte) 14);
                    boolean selfP = flecs_h.ecs_field_is_self(it, (byte) 15);
                    boolean selfQ = flecs_h.ecs_field_is_self(it, (byte) 16);
                    boolean selfR = flecs_h.ecs_field_is_self(it, (byte) 17);
                    boolean selfS = flecs_h.ecs_field_is_self(it, (byte) 18);
                    boolean selfT = flecs_h.ecs_field_is_self(it, (byte) 19);
                    boolean selfU = flecs_h.ecs_field_is_self(it, (byte) 20);
                    boolean selfV = flecs_h.ecs_field_is_self(it, (byte) 21);
                    boolean selfW = flecs_h.ecs_field_is_self(it, (byte) 22);
                    boolean selfX = flecs_h.ecs_field_is_self(it, (byte) 23);
                    // Shared (non-self) fields point at a single value; self fields advance per entity.
                    long stepA = selfA ? a_size : 0L;
                    long cursorA = colA;
                    // A shared value is the same for the whole batch, so its view is pointed here
                    // once rather than per entity.
                    if (!selfA) {
                        viewA.setBaseAddress(colA);
                    }
                    long stepB = selfB ? b_size : 0L;
                    long cursorB = colB;
                    if (!selfB) {
                        viewB.setBaseAddress(colB);
                    }
                    long stepC = selfC ? c_size : 0L;
                    long cursorC = colC;
                    if (!selfC) {
                        viewC.setBaseAddress(colC);
                    }
                    long stepD = selfD ? d_size : 0L;
                    long cursorD = colD;
                    if (!selfD) {
                        viewD.setBaseAddress(colD);
                    }
                    long stepE = selfE ? e_size : 0L;
                    long cursorE = colE;
                    if (!selfE) {
                        viewE.setBaseAddress(colE);
                    }
                    long stepF = selfF ? f_size : 0L;
                    long cursorF = colF;
                    if (!selfF) {
                        viewF.setBaseAddress(colF);
                    }
                    long stepG = selfG ? g_size : 0L;
                    long cursorG = colG;
                    if (!selfG) {
                        viewG.setBaseAddress(colG);
                    }
                    long stepH = selfH ? h_size : 0L;
                    long cursorH = colH;
                    if (!selfH) {
                        viewH.setBaseAddress(colH);
                    }
                    long stepI = selfI ? i_size : 0L;
                    long cursorI = colI;
                    if (!selfI) {
                        viewI.setBaseAddress(colI);
                    }
                    long stepJ = selfJ ? j_size : 0L;
                    long cursorJ = colJ;
                    if (!selfJ) {
                        viewJ.setBaseAddress(colJ);
                    }
                    long stepK = selfK ? k_size : 0L;
                    long cursorK = colK;
                    if (!selfK) {
                        viewK.setBaseAddress(colK);
                    }
                    long stepL = selfL ? l_size : 0L;
                    long cursorL = colL;
                    if (!selfL) {
                        viewL.setBaseAddress(colL);
                    }
                    long stepM = selfM ? m_size : 0L;
                    long cursorM = colM;
                    if (!selfM) {
                        viewM.setBaseAddress(colM);
                    }
                    long stepN = selfN ? n_size : 0L;
                    long cursorN = colN;
                    if (!selfN) {
                        viewN.setBaseAddress(colN);
                    }
                    long stepO = selfO ? o_size : 0L;
                    long cursorO = colO;
                    if (!selfO) {
                        viewO.setBaseAddress(colO);
                    }
                    long stepP = selfP ? p_size : 0L;
                    long cursorP = colP;
                    if (!selfP) {
                        viewP.setBaseAddress(colP);
                    }
                    long stepQ = selfQ ? q_size : 0L;
                    long cursorQ = colQ;
                    if (!selfQ) {
                        viewQ.setBaseAddress(colQ);
                    }
                    long stepR = selfR ? r_size : 0L;
                    long cursorR = colR;
                    if (!selfR) {
                        viewR.setBaseAddress(colR);
                    }
                    long stepS = selfS ? s_size : 0L;
                    long cursorS = colS;
                    if (!selfS) {
                        viewS.setBaseAddress(colS);
                    }
                    long stepT = selfT ? t_size : 0L;
                    long cursorT = colT;
                    if (!selfT) {
                        viewT.setBaseAddress(colT);
                    }
                    long stepU = selfU ? u_size : 0L;
                    long cursorU = colU;
                    if (!selfU) {
                        viewU.setBaseAddress(colU);
                    }
                    long stepV = selfV ? v_size : 0L;
                    long cursorV = colV;
                    if (!selfV) {
                        viewV.setBaseAddress(colV);
                    }
                    long stepW = selfW ? w_size : 0L;
                    long cursorW = colW;
                    if (!selfW) {
                        viewW.setBaseAddress(colW);
                    }
                    long stepX = selfX ? x_size : 0L;
                    long cursorX = colX;
                    if (!selfX) {
                        viewX.setBaseAddress(colX);
                    }
                    for (int i = 0; i < count; i++) {
                        // Entity ids are 64-bit values, and index i of this array matches index i
                        // of every self column.
                        long entity = entities.getAtIndex(ValueLayout.JAVA_LONG, i);
                        // Self views are repointed before the callback so each call sees the
                        // current entity's row.
                        if (selfA) {
                            viewA.setBaseAddress(cursorA);
                        }
                        if (selfB) {
                            viewB.setBaseAddress(cursorB);
                        }
                        if (selfC) {
                            viewC.setBaseAddress(cursorC);
                        }
                        if (selfD) {
                            viewD.setBaseAddress(cursorD);
                        }
                        if (selfE) {
                            viewE.setBaseAddress(cursorE);
                        }
                        if (selfF) {
                            viewF.setBaseAddress(cursorF);
                        }
                        if (selfG) {
                            viewG.setBaseAddress(cursorG);
                        }
                        if (selfH) {
                            viewH.setBaseAddress(cursorH);
                        }
                        if (selfI) {
                            viewI.setBaseAddress(cursorI);
                        }
                        if (selfJ) {
                            viewJ.setBaseAddress(cursorJ);
                        }
                        if (selfK) {
                            viewK.setBaseAddress(cursorK);
                        }
                        if (selfL) {
                            viewL.setBaseAddress(cursorL);
                        }
                        if (selfM) {
                            viewM.setBaseAddress(cursorM);
                        }
                        if (selfN) {
                            viewN.setBaseAddress(cursorN);
                        }
                        if (selfO) {
                            viewO.setBaseAddress(cursorO);
                        }
                        if (selfP) {
                            viewP.setBaseAddress(cursorP);
                        }
                        if (selfQ) {
                            viewQ.setBaseAddress(cursorQ);
                        }
                        if (selfR) {
                            viewR.setBaseAddress(cursorR);
                        }
                        if (selfS) {
                            viewS.setBaseAddress(cursorS);
                        }
                        if (selfT) {
                            viewT.setBaseAddress(cursorT);
                        }
                        if (selfU) {
                            viewU.setBaseAddress(cursorU);
                        }
                        if (selfV) {
                            viewV.setBaseAddress(cursorV);
                        }
                        if (selfW) {
                            viewW.setBaseAddress(cursorW);
                        }
                        if (selfX) {
                            viewX.setBaseAddress(cursorX);
                        }
                        callback.accept(entity,
                                viewA,
                                viewB,
                                viewC,
                                viewD,
                                viewE,
                                viewF,
                                viewG,
                                viewH,
                                viewI,
                                viewJ,
                                viewK,
                                viewL,
                                viewM,
                                viewN,
                                viewO,
                                viewP,
                                viewQ,
                                viewR,
                                viewS,
                                viewT,
                                viewU,
                                viewV,
                                viewW,
                                viewX
                        );
                        // Self cursors move one element per entity. With a_size 16, entity 0 reads
                        // colA, entity 1 reads colA + 16 and entity 5 reads colA + 80. Shared
                        // cursors add 0 and stay on their single value, whose view was already
                        // pointed before the loop.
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
                        cursorM += stepM;
                        cursorN += stepN;
                        cursorO += stepO;
                        cursorP += stepP;
                        cursorQ += stepQ;
                        cursorR += stepR;
                        cursorS += stepS;
                        cursorT += stepT;
                        cursorU += stepU;
                        cursorV += stepV;
                        cursorW += stepW;
                        cursorX += stepX;
                    }
                }
            } finally {
                w.viewCache().exitIteration();
            }
        }, world.arena());
        // The run action is stored in desc before build(), which then returns the system.
        ecs_system_desc_t.run(desc, runFn);
        return build();
    }
}
