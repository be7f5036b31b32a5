package io.github.meltevan.flecs;
import java.lang.foreign.MemorySegment;

/**
 * Abstract base for observer builders. desc is the native observer descriptor; eachView writes its
 * callback field just before calling build().
 */
public abstract class ObserverBuilderBase extends QueryTermBuilder<ObserverBuilder> {
    protected final MemorySegment desc;

    /**
     * Registers a per-row callback over 30 component fields. The nth class argument is read as
     * query field n-1 (A is field 0, AD is field 29), so the classes must follow the order of the
     * observer's terms. The views the callback receives are re-pointed for every row and are
     * reused across rows, so a callback must not keep a view after it returns.
     */
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X, Y, Z,
            AA, AB, AC, AD,
            VA extends ComponentView, VB extends ComponentView, VC extends ComponentView,
            VD extends ComponentView, VE extends ComponentView, VF extends ComponentView,
            VG extends ComponentView, VH extends ComponentView, VI extends ComponentView,
            VJ extends ComponentView, VK extends ComponentView, VL extends ComponentView,
            VM extends ComponentView, VN extends ComponentView, VO extends ComponentView,
            VP extends ComponentView, VQ extends ComponentView, VR extends ComponentView,
            VS extends ComponentView, VT extends ComponentView, VU extends ComponentView,
            VV extends ComponentView, VW extends ComponentView, VX extends ComponentView,
            VY extends ComponentView, VZ extends ComponentView, VAA extends ComponentView,
            VAB extends ComponentView, VAC extends ComponentView, VAD extends ComponentView>
    Observer eachView(
            Class<A> componentClassA, Class<B> componentClassB, Class<C> componentClassC,
            Class<D> componentClassD, Class<E> componentClassE, Class<F> componentClassF,
            Class<G> componentClassG, Class<H> componentClassH, Class<I> componentClassI,
            Class<J> componentClassJ, Class<K> componentClassK, Class<L> componentClassL,
            Class<M> componentClassM, Class<N> componentClassN, Class<O> componentClassO,
            Class<P> componentClassP, Class<Q> componentClassQ, Class<R> componentClassR,
            Class<S> componentClassS, Class<T> componentClassT, Class<U> componentClassU,
            Class<V> componentClassV, Class<W> componentClassW, Class<X> componentClassX,
            Class<Y> componentClassY, Class<Z> componentClassZ, Class<AA> componentClassAA,
            Class<AB> componentClassAB, Class<AC> componentClassAC, Class<AD> componentClassAD,
            ComponentView30WithIterCallback<VA,VB,VC,VD,VE,VF,VG,VH,VI,VJ,VK,VL,VM,VN,VO,VP,VQ,VR,VS,VT,VU,VV,VW,VX,VY,VZ,VAA,VAB,VAC,VAD> callback
    ) {
        // Component lookups run once, when the observer is built. Each callback invocation then
        // reuses the captured results and never touches the registry.
        var ca  = world.componentRegistry().getComponent(componentClassA);
        var cb  = world.componentRegistry().getComponent(componentClassB);
        var cc  = world.componentRegistry().getComponent(componentClassC);
        var cd  = world.componentRegistry().getComponent(componentClassD);
        var ce  = world.componentRegistry().getComponent(componentClassE);
        var cf  = world.componentRegistry().getComponent(componentClassF);
        var cg  = world.componentRegistry().getComponent(componentClassG);
        var ch  = world.componentRegistry().getComponent(componentClassH);
        var ci  = world.componentRegistry().getComponent(componentClassI);
        var cj  = world.componentRegistry().getComponent(componentClassJ);
        var ck  = world.componentRegistry().getComponent(componentClassK);
        var cl  = world.componentRegistry().getComponent(componentClassL);
        var cm  = world.componentRegistry().getComponent(componentClassM);
        var cn  = world.componentRegistry().getComponent(componentClassN);
        var co  = world.componentRegistry().getComponent(componentClassO);
        var cp  = world.componentRegistry().getComponent(componentClassP);
        var cq  = world.componentRegistry().getComponent(componentClassQ);
        var cr  = world.componentRegistry().getComponent(componentClassR);
        var cs  = world.componentRegistry().getComponent(componentClassS);
        var ct  = world.componentRegistry().getComponent(componentClassT);
        var cu  = world.componentRegistry().getComponent(componentClassU);
        var cv  = world.componentRegistry().getComponent(componentClassV);
        var cw  = world.componentRegistry().getComponent(componentClassW);
        var cx  = world.componentRegistry().getComponent(componentClassX);
        var cy  = world.componentRegistry().getComponent(componentClassY);
        var cz  = world.componentRegistry().getComponent(componentClassZ);
        var caa = world.componentRegistry().getComponent(componentClassAA);
        var cab = world.componentRegistry().getComponent(componentClassAB);
        var cac = world.componentRegistry().getComponent(componentClassAC);
        var cad = world.componentRegistry().getComponent(componentClassAD);

        // Sizes are copied into primitive locals so the lambda captures plain longs. The same size
        // serves as the element size passed to ecs_field_w_size and as the stride between rows of
        // a self field.
        long sa  = ca.size();   long sb  = cb.size();   long sc  = cc.size();   long sd  = cd.size();
        long se  = ce.size();   long sf  = cf.size();   long sg  = cg.size();   long sh  = ch.size();
        long si  = ci.size();   long sj  = cj.size();   long sk  = ck.size();   long sl  = cl.size();
        long sm  = cm.size();   long sn  = cn.size();   long so  = co.size();   long sp  = cp.size();
        long sq  = cq.size();   long sr  = cr.size();   long ss  = cs.size();   long st  = ct.size();
        long su  = cu.size();   long sv  = cv.size();   long sw  = cw.size();   long sx  = cx.size();
        long sy  = cy.size();   long sz  = cz.size();   long saa = caa.size();  long sab = cab.size();
        long sac = cac.size();  long sad = cad.size();

        // The upcall stub is allocated in world.arena(), so its lifetime is tied to that arena.
        // Everything it uses (classes, sizes, callback) is captured here, at build time.
        MemorySegment stub = ecs_iter_action_t.allocate((it) -> {
            // Every enterIteration is paired with the exitIteration in the finally block. The
            // cache is still exited when view acquisition, a native call or the callback throws.
            world.viewCache().enterIteration();
            try {
                // These casts are unchecked, because VA and the other view types are erased to
                // ComponentView. A view of the wrong concrete type passes here and only fails with
                // a ClassCastException where the callback uses it. The views are acquired after
                // enterIteration, once per invocation, not once per row.
                VA va   = (VA) world.viewCache().acquireComponentMutView(componentClassA);
                VB vb   = (VB) world.viewCache().acquireComponentMutView(componentClassB);
                VC vc   = (VC) world.viewCache().acquireComponentMutView(componentClassC);
                VD vd   = (VD) world.viewCache().acquireComponentMutView(componentClassD);
                VE ve   = (VE) world.viewCache().acquireComponentMutView(componentClassE);
                VF vf   = (VF) world.viewCache().acquireComponentMutView(componentClassF);
                VG vg   = (VG) world.viewCache().acquireComponentMutView(componentClassG);
                VH vh   = (VH) world.viewCache().acquireComponentMutView(componentClassH);
                VI vi   = (VI) world.viewCache().acquireComponentMutView(componentClassI);
                VJ vj   = (VJ) world.viewCache().acquireComponentMutView(componentClassJ);
                VK vk   = (VK) world.viewCache().acquireComponentMutView(componentClassK);
                VL vl   = (VL) world.viewCache().acquireComponentMutView(componentClassL);
                VM vm   = (VM) world.viewCache().acquireComponentMutView(componentClassM);
                VN vn   = (VN) world.viewCache().acquireComponentMutView(componentClassN);
                VO vo   = (VO) world.viewCache().acquireComponentMutView(componentClassO);
                VP vp   = (VP) world.viewCache().acquireComponentMutView(componentClassP);
                VQ vq   = (VQ) world.viewCache().acquireComponentMutView(componentClassQ);
                VR vr   = (VR) world.viewCache().acquireComponentMutView(componentClassR);
                VS vs   = (VS) world.viewCache().acquireComponentMutView(componentClassS);
                VT vt   = (VT) world.viewCache().acquireComponentMutView(componentClassT);
                VU vu   = (VU) world.viewCache().acquireComponentMutView(componentClassU);
                VV vv   = (VV) world.viewCache().acquireComponentMutView(componentClassV);
                VW vw   = (VW) world.viewCache().acquireComponentMutView(componentClassW);
                VX vx   = (VX) world.viewCache().acquireComponentMutView(componentClassX);
                VY vy   = (VY) world.viewCache().acquireComponentMutView(componentClassY);
                VZ vz   = (VZ) world.viewCache().acquireComponentMutView(componentClassZ);
                VAA vaa = (VAA) world.viewCache().acquireComponentMutView(componentClassAA);
                VAB vab = (VAB) world.viewCache().acquireComponentMutView(componentClassAB);
                VAC vac = (VAC) world.viewCache().acquireComponentMutView(componentClassAC);
                VAD vad = (VAD) world.viewCache().acquireComponentMutView(componentClassAD);

                // A single Iter wraps the native iterator for the whole invocation. Every row's
                // callback gets the same instance together with its row index i.
                Iter iter = iterFor(it);

                // Field indices are passed as bytes. The highest index used here is 29, which fits
                // easily. Each field pointer is the start of that field's data for this
                // invocation.
                long pa  = flecs_h.ecs_field_w_size(it, sa,  (byte) 0).address();
                long pb  = flecs_h.ecs_field_w_size(it, sb,  (byte) 1).address();
                long pc  = flecs_h.ecs_field_w_size(it, sc,  (byte) 2).address();
                long pd  = flecs_h.ecs_field_w_size(it, sd,  (byte) 3).address();
                long pe  = flecs_h.ecs_field_w_size(it, se,  (byte) 4).address();
                long pf  = flecs_h.ecs_field_w_size(it, sf,  (byte) 5).address();
                long pg  = flecs_h.ecs_field_w_size(it, sg,  (byte) 6).address();
                long ph  = flecs_h.ecs_field_w_size(it, sh,  (byte) 7).address();
                long pi  = flecs_h.ecs_field_w_size(it, si,  (byte) 8).address();
                long pj  = flecs_h.ecs_field_w_size(it, sj,  (byte) 9).address();
                long pk  = flecs_h.ecs_field_w_size(it, sk,  (byte)10).address();
                long pl  = flecs_h.ecs_field_w_size(it, sl,  (byte)11).address();
                long pm  = flecs_h.ecs_field_w_size(it, sm,  (byte)12).address();
                long pn  = flecs_h.ecs_field_w_size(it, sn,  (byte)13).address();
                long po  = flecs_h.ecs_field_w_size(it, so,  (byte)14).address();
                long pp  = flecs_h.ecs_field_w_size(it, sp,  (byte)15).address();
                long pq  = flecs_h.ecs_field_w_size(it, sq,  (byte)16).address();
                long pr  = flecs_h.ecs_field_w_size(it, sr,  (byte)17).address();
                long ps  = flecs_h.ecs_field_w_size(it, ss,  (byte)18).address();
                long pt  = flecs_h.ecs_field_w_size(it, st,  (byte)19).address();
                long pu  = flecs_h.ecs_field_w_size(it, su,  (byte)20).address();
                long pv  = flecs_h.ecs_field_w_size(it, sv,  (byte)21).address();
                long pw  = flecs_h.ecs_field_w_size(it, sw,  (byte)22).address();
                long px  = flecs_h.ecs_field_w_size(it, sx,  (byte)23).address();
                long py  = flecs_h.ecs_field_w_size(it, sy,  (byte)24).address();
                long pz  = flecs_h.ecs_field_w_size(it, sz,  (byte)25).address();
                long paa = flecs_h.ecs_field_w_size(it, saa, (byte)26).address();
                long pab = flecs_h.ecs_field_w_size(it, sab, (byte)27).address();
                long pac = flecs_h.ecs_field_w_size(it, sac, (byte)28).address();
                long pad = flecs_h.ecs_field_w_size(it, sad, (byte)29).address();

                // This is the number of rows in this invocation. When it is 0 the loop below never
                // runs and the callback is not called, but the views are still acquired and the
                // cache is still entered and exited.
                int count = ecs_iter_t.count(it);

                // A self field is matched on the iterated entities themselves, so its pointer
                // addresses an array with one element per row. A field that is not self comes from
                // another source and holds one value shared by every row.
                boolean selfA  = flecs_h.ecs_field_is_self(it, (byte) 0);
                boolean selfB  = flecs_h.ecs_field_is_self(it, (byte) 1);
                boolean selfC  = flecs_h.ecs_field_is_self(it, (byte) 2);
                boolean selfD  = flecs_h.ecs_field_is_self(it, (byte) 3);
                boolean selfE  = flecs_h.ecs_field_is_self(it, (byte) 4);
                boolean selfF  = flecs_h.ecs_field_is_self(it, (byte) 5);
                boolean selfG  = flecs_h.ecs_field_is_self(it, (byte) 6);
                boolean selfH  = flecs_h.ecs_field_is_self(it, (byte) 7);
                boolean selfI  = flecs_h.ecs_field_is_self(it, (byte) 8);
                boolean selfJ  = flecs_h.ecs_field_is_self(it, (byte) 9);
                boolean selfK  = flecs_h.ecs_field_is_self(it, (byte)10);
                boolean selfL  = flecs_h.ecs_field_is_self(it, (byte)11);
                boolean selfM  = flecs_h.ecs_field_is_self(it, (byte)12);
                boolean selfN  = flecs_h.ecs_field_is_self(it, (byte)13);
                boolean selfO  = flecs_h.ecs_field_is_self(it, (byte)14);
                boolean selfP  = flecs_h.ecs_field_is_self(it, (byte)15);
                boolean selfQ  = flecs_h.ecs_field_is_self(it, (byte)16);
                boolean selfR  = flecs_h.ecs_field_is_self(it, (byte)17);
                boolean selfS  = flecs_h.ecs_field_is_self(it, (byte)18);
                boolean selfT  = flecs_h.ecs_field_is_self(it, (byte)19);
                boolean selfU  = flecs_h.ecs_field_is_self(it, (byte)20);
                boolean selfV  = flecs_h.ecs_field_is_self(it, (byte)21);
                boolean selfW  = flecs_h.ecs_field_is_self(it, (byte)22);
                boolean selfX  = flecs_h.ecs_field_is_self(it, (byte)23);
                boolean selfY  = flecs_h.ecs_field_is_self(it, (byte)24);
                boolean selfZ  = flecs_h.ecs_field_is_self(it, (byte)25);
                boolean selfAA = flecs_h.ecs_field_is_self(it, (byte)26);
                boolean selfAB = flecs_h.ecs_field_is_self(it, (byte)27);
                boolean selfAC = flecs_h.ecs_field_is_self(it, (byte)28);
                boolean selfAD = flecs_h.ecs_field_is_self(it, (byte)29);

                // Self fields advance a cursor by their size per row; shared fields keep one fixed base
                long stepA  = selfA  ? sa  : 0L; long cA  = pa;
                // A shared field's view is pointed at its single value once, before the loop, and
                // then stays fixed. Its step is 0, so its cursor never moves either.
                if (!selfA)  va.setBaseAddress(pa);
                long stepB  = selfB  ? sb  : 0L; long cB  = pb;
                if (!selfB)  vb.setBaseAddress(pb);
                long stepC  = selfC  ? sc  : 0L; long cC  = pc;
                if (!selfC)  vc.setBaseAddress(pc);
                long stepD  = selfD  ? sd  : 0L; long cD  = pd;
                if (!selfD)  vd.setBaseAddress(pd);
                long stepE  = selfE  ? se  : 0L; long cE  = pe;
                if (!selfE)  ve.setBaseAddress(pe);
                long stepF  = selfF  ? sf  : 0L; long cF  = pf;
                if (!selfF)  vf.setBaseAddress(pf);
                long stepG  = selfG  ? sg  : 0L; long cG  = pg;
                if (!selfG)  vg.setBaseAddress(pg);
                long stepH  = selfH  ? sh  : 0L; long cH  = ph;
                if (!selfH)  vh.setBaseAddress(ph);
                long stepI  = selfI  ? si  : 0L; long cI  = pi;
                if (!selfI)  vi.setBaseAddress(pi);
                long stepJ  = selfJ  ? sj  : 0L; long cJ  = pj;
                if (!selfJ)  vj.setBaseAddress(pj);
                long stepK  = selfK  ? sk  : 0L; long cK  = pk;
                if (!selfK)  vk.setBaseAddress(pk);
                long stepL  = selfL  ? sl  : 0L; long cL  = pl;
                if (!selfL)  vl.setBaseAddress(pl);
                long stepM  = selfM  ? sm  : 0L; long cM  = pm;
                if (!selfM)  vm.setBaseAddress(pm);
                long stepN  = selfN  ? sn  : 0L; long cN  = pn;
                if (!selfN)  vn.setBaseAddress(pn);
                long stepO  = selfO  ? so  : 0L; long cO  = po;
                if (!selfO)  vo.setBaseAddress(po);
                long stepP  = selfP  ? sp  : 0L; long cP  = pp;
                if (!selfP)  vp.setBaseAddress(pp);
                long stepQ  = selfQ  ? sq  : 0L; long cQ  = pq;
                if (!selfQ)  vq.setBaseAddress(pq);
                long stepR  = selfR  ? sr  : 0L; long cR  = pr;
                if (!selfR)  vr.setBaseAddress(pr);
                long stepS  = selfS  ? ss  : 0L; long cS  = ps;
                if (!selfS)  vs.setBaseAddress(ps);
                long stepT  = selfT  ? st  : 0L; long cT  = pt;
                if (!selfT)  vt.setBaseAddress(pt);
                long stepU  = selfU  ? su  : 0L; long cU  = pu;
                if (!selfU)  vu.setBaseAddress(pu);
                long stepV  = selfV  ? sv  : 0L; long cV  = pv;
                if (!selfV)  vv.setBaseAddress(pv);
                long stepW  = selfW  ? sw  : 0L; long cW  = pw;
                if (!selfW)  vw.setBaseAddress(pw);
                long stepX  = selfX  ? sx  : 0L; long cX  = px;
                if (!selfX)  vx.setBaseAddress(px);
                long stepY  = selfY  ? sy  : 0L; long cY  = py;
                if (!selfY)  vy.setBaseAddress(py);
                long stepZ  = selfZ  ? sz  : 0L; long cZ  = pz;
                if (!selfZ)  vz.setBaseAddress(pz);
                long stepAA = selfAA ? saa : 0L; long cAA = paa;
                if (!selfAA) vaa.setBaseAddress(paa);
                long stepAB = selfAB ? sab : 0L; long cAB = pab;
                if (!selfAB) vab.setBaseAddress(pab);
                long stepAC = selfAC ? sac : 0L; long cAC = pac;
                if (!selfAC) vac.setBaseAddress(pac);
                long stepAD = selfAD ? sad : 0L; long cAD = pad;
                if (!selfAD) vad.setBaseAddress(pad);

                // Example for a self field with size 16: row 0 reads at pa, row 1 at pa + 16, row
                // 3 at pa + 48. The cursor is advanced only after the callback returns, so row i
                // always sees base + i * size.
                for (int i = 0; i < count; i++) {
                    // Point each self field's view at the current row
                    if (selfA)  va.setBaseAddress(cA);
                    if (selfB)  vb.setBaseAddress(cB);
                    if (selfC)  vc.setBaseAddress(cC);
                    if (selfD)  vd.setBaseAddress(cD);
                    if (selfE)  ve.setBaseAddress(cE);
                    if (selfF)  vf.setBaseAddress(cF);
                    if (selfG)  vg.setBaseAddress(cG);
                    if (selfH)  vh.setBaseAddress(cH);
                    if (selfI)  vi.setBaseAddress(cI);
                    if (selfJ)  vj.setBaseAddress(cJ);
                    if (selfK)  vk.setBaseAddress(cK);
                    if (selfL)  vl.setBaseAddress(cL);
                    if (selfM)  vm.setBaseAddress(cM);
                    if (selfN)  vn.setBaseAddress(cN);
                    if (selfO)  vo.setBaseAddress(cO);
                    if (selfP)  vp.setBaseAddress(cP);
                    if (selfQ)  vq.setBaseAddress(cQ);
                    if (selfR)  vr.setBaseAddress(cR);
                    if (selfS)  vs.setBaseAddress(cS);
                    if (selfT)  vt.setBaseAddress(cT);
                    if (selfU)  vu.setBaseAddress(cU);
                    if (selfV)  vv.setBaseAddress(cV);
                    if (selfW)  vw.setBaseAddress(cW);
                    if (selfX)  vx.setBaseAddress(cX);
                    if (selfY)  vy.setBaseAddress(cY);
                    if (selfZ)  vz.setBaseAddress(cZ);
                    if (selfAA) vaa.setBaseAddress(cAA);
                    if (selfAB) vab.setBaseAddress(cAB);
                    if (selfAC) vac.setBaseAddress(cAC);
                    if (selfAD) vad.setBaseAddress(cAD);
                    // Views are passed in the same A..AD order as the class arguments and field
                    // indices. Reordering any one of these lists without the others pairs a view
                    // with the wrong field's memory.
                    callback.accept(iter, i,
                            va, vb, vc, vd, ve, vf, vg, vh, vi, vj,
                            vk, vl, vm, vn, vo, vp, vq, vr, vs, vt,
                            vu, vv, vw, vx, vy, vz, vaa, vab, vac, vad);
                    // All 30 cursors advance together. Shared fields add 0, so their cursors stay
                    // at their single value and the unconditional additions leave them unchanged.
                    cA += stepA; cB += stepB; cC += stepC; cD += stepD;
                    cE += stepE; cF += stepF; cG += stepG; cH += stepH;
                    cI += stepI; cJ += stepJ; cK += stepK; cL += stepL;
                    cM += stepM; cN += stepN; cO += stepO; cP += stepP;
                    cQ += stepQ; cR += stepR; cS += stepS; cT += stepT;
                    cU += stepU; cV += stepV; cW += stepW; cX += stepX;
                    cY += stepY; cZ += stepZ; cAA += stepAA; cAB += stepAB;
                    cAC += stepAC; cAD += stepAD;
                }
            } finally {
                // This runs on both normal and exceptional exit, so the view cache never stays in
                // iteration mode after this invocation.
                world.viewCache().exitIteration();
            }
        }, world.arena());

        // The stub must be stored in desc before build() reads the descriptor. Otherwise the
        // observer would be built without this callback.
        ecs_observer_desc_t.callback(desc, stub);
        // The returned observer invokes the stub through desc, so the stub has to stay valid for
        // as long as world.arena() is open.
        return build();
    }
}
