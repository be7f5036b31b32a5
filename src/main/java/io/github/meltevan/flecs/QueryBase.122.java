package io.github.meltevan.flecs;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;

public abstract class QueryBase {
    protected final World world;
    protected final MemorySegment querySeg;

    /**
     * Visits every entity matched by this query and passes its id plus one view per component to
     * the callback. Field index k of the query is read with the k-th class argument, so
     * componentClassA..AA must follow the query's term order. The same 27 view objects are passed
     * for every entity and only rebased, so a view kept after its callback returns still points at
     * whatever address was set last.
     */
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X, Y, Z, AA, VA extends ComponentView, VB extends ComponentView, VC extends ComponentView, VD extends ComponentView, VE extends ComponentView, VF extends ComponentView, VG extends ComponentView, VH extends ComponentView, VI extends ComponentView, VJ extends ComponentView, VK extends ComponentView, VL extends ComponentView, VM extends ComponentView, VN extends ComponentView, VO extends ComponentView, VP extends ComponentView, VQ extends ComponentView, VR extends ComponentView, VS extends ComponentView, VT extends ComponentView, VU extends ComponentView, VV extends ComponentView, VW extends ComponentView, VX extends ComponentView, VY extends ComponentView, VZ extends ComponentView, VAA extends ComponentView> void eachView(Class<A> componentClassA, Class<B> componentClassB, Class<C> componentClassC, Class<D> componentClassD, Class<E> componentClassE, Class<F> componentClassF, Class<G> componentClassG, Class<H> componentClassH, Class<I> componentClassI, Class<J> componentClassJ, Class<K> componentClassK, Class<L> componentClassL, Class<M> componentClassM, Class<N> componentClassN, Class<O> componentClassO, Class<P> componentClassP, Class<Q> componentClassQ, Class<R> componentClassR, Class<S> componentClassS, Class<T> componentClassT, Class<U> componentClassU, Class<V> componentClassV, Class<W> componentClassW, Class<X> componentClassX, Class<Y> componentClassY, Class<Z> componentClassZ, Class<AA> componentClassAA, ComponentView27WithEntityCallback<VA, VB, VC, VD, VE, VF, VG, VH, VI, VJ, VK, VL, VM, VN, VO, VP, VQ, VR, VS, VT, VU, VV, VW, VX, VY, VZ, VAA> callback) {
        // This check comes first so that no native call is made on a destroyed query.
        checkDestroyed();
        // The iterator is allocated in this confined arena, so it is freed when the method returns
        // and can only be used on the calling thread. The callback therefore runs on this thread.
        try (Arena tmp = Arena.ofConfined()) {
            MemorySegment it = flecs_h.ecs_query_iter(tmp, this.world.worldSeg(), this.querySeg);
            // A zero address means no iterator was produced. This check fails before any view is
            // acquired or iteration is entered.
            if (it.address() == 0L) throw new IllegalStateException("ecs_query_iter returned a null iterator");
            // Component metadata is looked up once per call rather than once per batch.
            Component<?> cma = this.world.componentRegistry().getComponent(componentClassA);
            Component<?> cmb = this.world.componentRegistry().getComponent(componentClassB);
            Component<?> cmc = this.world.componentRegistry().getComponent(componentClassC);
            Component<?> cmd = this.world.componentRegistry().getComponent(componentClassD);
            Component<?> cme = this.world.componentRegistry().getComponent(componentClassE);
            Component<?> cmf = this.world.componentRegistry().getComponent(componentClassF);
            Component<?> cmg = this.world.componentRegistry().getComponent(componentClassG);
            Component<?> cmh = this.world.componentRegistry().getComponent(componentClassH);
            Component<?> cmi = this.world.componentRegistry().getComponent(componentClassI);
            Component<?> cmj = this.world.componentRegistry().getComponent(componentClassJ);
            Component<?> cmk = this.world.componentRegistry().getComponent(componentClassK);
            Component<?> cml = this.world.componentRegistry().getComponent(componentClassL);
            Component<?> cmm = this.world.componentRegistry().getComponent(componentClassM);
            Component<?> cmn = this.world.componentRegistry().getComponent(componentClassN);
            Component<?> cmo = this.world.componentRegistry().getComponent(componentClassO);
            Component<?> cmp = this.world.componentRegistry().getComponent(componentClassP);
            Component<?> cmq = this.world.componentRegistry().getComponent(componentClassQ);
            Component<?> cmr = this.world.componentRegistry().getComponent(componentClassR);
            Component<?> cms = this.world.componentRegistry().getComponent(componentClassS);
            Component<?> cmt = this.world.componentRegistry().getComponent(componentClassT);
            Component<?> cmu = this.world.componentRegistry().getComponent(componentClassU);
            Component<?> cmv = this.world.componentRegistry().getComponent(componentClassV);
            Component<?> cmw = this.world.componentRegistry().getComponent(componentClassW);
            Component<?> cmx = this.world.componentRegistry().getComponent(componentClassX);
            Component<?> cmy = this.world.componentRegistry().getComponent(componentClassY);
            Component<?> cmz = this.world.componentRegistry().getComponent(componentClassZ);
            Component<?> cmaa = this.world.componentRegistry().getComponent(componentClassAA);
            // Sizes are read once into locals because each one is used per batch as the field size
            // and per entity as the stride.
            long cmaSize = cma.size(), cmbSize = cmb.size(), cmcSize = cmc.size(), cmdSize = cmd.size(), cmeSize = cme.size(), cmfSize = cmf.size(), cmgSize = cmg.size(), cmhSize = cmh.size(), cmiSize = cmi.size(), cmjSize = cmj.size(), cmkSize = cmk.size(), cmlSize = cml.size(), cmmSize = cmm.size(), cmnSize = cmn.size(), cmoSize = cmo.size(), cmpSize = cmp.size(), cmqSize = cmq.size(), cmrSize = cmr.size(), cmsSize = cms.size(), cmtSize = cmt.size(), cmuSize = cmu.size(), cmvSize = cmv.size(), cmwSize = cmw.size(), cmxSize = cmx.size(), cmySize = cmy.size(), cmzSize = cmz.size(), cmaaSize = cmaa.size();
            // Iteration is entered before any view is acquired. It is exited in the finally block,
            // so the pairing holds even if an acquire or the callback throws.
            this.world.viewCache().enterIteration();
            try {
                // The cast to VA is unchecked after erasure. If the caller's VA does not match
                // what the cache returns for componentClassA, the failure surfaces in the
                // callback, not here. Views are acquired once per call and reused for every batch.
                VA ra = (VA) this.world.viewCache().acquireComponentMutView(componentClassA);
                VB rb = (VB) this.world.viewCache().acquireComponentMutView(componentClassB);
                VC rc = (VC) this.world.viewCache().acquireComponentMutView(componentClassC);
                VD rd = (VD) this.world.viewCache().acquireComponentMutView(componentClassD);
                VE re = (VE) this.world.viewCache().acquireComponentMutView(componentClassE);
                VF rf = (VF) this.world.viewCache().acquireComponentMutView(componentClassF);
                VG rg = (VG) this.world.viewCache().acquireComponentMutView(componentClassG);
                VH rh = (VH) this.world.viewCache().acquireComponentMutView(componentClassH);
                VI ri = (VI) this.world.viewCache().acquireComponentMutView(componentClassI);
                VJ rj = (VJ) this.world.viewCache().acquireComponentMutView(componentClassJ);
                VK rk = (VK) this.world.viewCache().acquireComponentMutView(componentClassK);
                VL rl = (VL) this.world.viewCache().acquireComponentMutView(componentClassL);
                VM rm = (VM) this.world.viewCache().acquireComponentMutView(componentClassM);
                VN rn = (VN) this.world.viewCache().acquireComponentMutView(componentClassN);
                VO ro = (VO) this.world.viewCache().acquireComponentMutView(componentClassO);
                VP rp = (VP) this.world.viewCache().acquireComponentMutView(componentClassP);
                VQ rq = (VQ) this.world.viewCache().acquireComponentMutView(componentClassQ);
                VR rr = (VR) this.world.viewCache().acquireComponentMutView(componentClassR);
                VS rs = (VS) this.world.viewCache().acquireComponentMutView(componentClassS);
                VT rt = (VT) this.world.viewCache().acquireComponentMutView(componentClassT);
                VU ru = (VU) this.world.viewCache().acquireComponentMutView(componentClassU);
                VV rv = (VV) this.world.viewCache().acquireComponentMutView(componentClassV);
                VW rw = (VW) this.world.viewCache().acquireComponentMutView(componentClassW);
                VX rx = (VX) this.world.viewCache().acquireComponentMutView(componentClassX);
                VY ry = (VY) this.world.viewCache().acquireComponentMutView(componentClassY);
                VZ rz = (VZ) this.world.viewCache().acquireComponentMutView(componentClassZ);
                VAA raa = (VAA) this.world.viewCache().acquireComponentMutView(componentClassAA);
                // Each step yields one batch of entities that share a layout. The field addresses
                // and the self/shared flags are only valid for that batch and are re-read on every
                // pass.
                while (flecs_h.ecs_iter_next(it)) {
                    MemorySegment ents = ecs_iter_t.entities(it);
                    // The size passed must be the registered component size for field 0. The same
                    // value is reused as the per-entity stride, so a mismatch would misplace every
                    // entity after the first.
                    long aBase = flecs_h.ecs_field_w_size(it, cmaSize, (byte) 0).address();
                    long bBase = flecs_h.ecs_field_w_size(it, cmbSize, (byte) 1).address();
                    long cBase = flecs_h.ecs_field_w_size(it, cmcSize, (byte) 2).address();
                    long dBase = flecs_h.ecs_field_w_size(it, cmdSize, (byte) 3).address();
                    long eBase = flecs_h.ecs_field_w_size(it, cmeSize, (byte) 4).address();
                    long fBase = flecs_h.ecs_field_w_size(it, cmfSize, (byte) 5).address();
                    long gBase = flecs_h.ecs_field_w_size(it, cmgSize, (byte) 6).address();
                    long hBase = flecs_h.ecs_field_w_size(it, cmhSize, (byte) 7).address();
                    long iBase = flecs_h.ecs_field_w_size(it, cmiSize, (byte) 8).address();
                    long jBase = flecs_h.ecs_field_w_size(it, cmjSize, (byte) 9).address();
                    long kBase = flecs_h.ecs_field_w_size(it, cmkSize, (byte) 10).address();
                    long lBase = flecs_h.ecs_field_w_size(it, cmlSize, (byte) 11).address();
                    long mBase = flecs_h.ecs_field_w_size(it, cmmSize, (byte) 12).address();
                    long nBase = flecs_h.ecs_field_w_size(it, cmnSize, (byte) 13).address();
                    long oBase = flecs_h.ecs_field_w_size(it, cmoSize, (byte) 14).address();
                    long pBase = flecs_h.ecs_field_w_size(it, cmpSize, (byte) 15).address();
                    long qBase = flecs_h.ecs_field_w_size(it, cmqSize, (byte) 16).address();
                    long rBase = flecs_h.ecs_field_w_size(it, cmrSize, (byte) 17).address();
                    long sBase = flecs_h.ecs_field_w_size(it, cmsSize, (byte) 18).address();
                    long tBase = flecs_h.ecs_field_w_size(it, cmtSize, (byte) 19).address();
                    long uBase = flecs_h.ecs_field_w_size(it, cmuSize, (byte) 20).address();
                    long vBase = flecs_h.ecs_field_w_size(it, cmvSize, (byte) 21).address();
                    long wBase = flecs_h.ecs_field_w_size(it, cmwSize, (byte) 22).address();
                    long xBase = flecs_h.ecs_field_w_size(it, cmxSize, (byte) 23).address();
                    long yBase = flecs_h.ecs_field_w_size(it, cmySize, (byte) 24).address();
                    long zBase = flecs_h.ecs_field_w_size(it, cmzSize, (byte) 25).address();
                    long aaBase = flecs_h.ecs_field_w_size(it, cmaaSize, (byte) 26).address();
                    // This is the number of entities in this batch. When it is 0, the entity loop
                    // is skipped, though shared fields were already rebased.
                    int n = ecs_iter_t.count(it);
                    // True when field 0 holds one value per entity in this batch, a column of n
                    // elements. False when the value comes from another entity and is a single
                    // value for the whole batch. This decides the stride below.
                    boolean ainc = flecs_h.ecs_field_is_self(it, (byte) 0);
                    boolean binc = flecs_h.ecs_field_is_self(it, (byte) 1);
                    boolean cinc = flecs_h.ecs_field_is_self(it, (byte) 2);
                    boolean dinc = flecs_h.ecs_field_is_self(it, (byte) 3);
                    boolean einc = flecs_h.ecs_field_is_self(it, (byte) 4);
                    boolean finc = flecs_h.ecs_field_is_self(it, (byte) 5);
                    boolean ginc = flecs_h.ecs_field_is_self(it, (byte) 6);
                    boolean hinc = flecs_h.ecs_field_is_self(it, (byte) 7);
                    boolean iinc = flecs_h.ecs_field_is_self(it, (byte) 8);
                    boolean jinc = flecs_h.ecs_field_is_self(it, (byte) 9);
                    boolean kinc = flecs_h.ecs_field_is_self(it, (byte) 10);
                    boolean linc = flecs_h.ecs_field_is_self(it, (byte) 11);
                    boolean minc = flecs_h.ecs_field_is_self(it, (byte) 12);
                    boolean ninc = flecs_h.ecs_field_is_self(it, (byte) 13);
                    boolean oinc = flecs_h.ecs_field_is_self(it, (byte) 14);
                    boolean pinc = flecs_h.ecs_field_is_self(it, (byte) 15);
                    boolean qinc = flecs_h.ecs_field_is_self(it, (byte) 16);
                    boolean rinc = flecs_h.ecs_field_is_self(it, (byte) 17);
                    boolean sinc = flecs_h.ecs_field_is_self(it, (byte) 18);
                    boolean tinc = flecs_h.ecs_field_is_self(it, (byte) 19);
                    boolean uinc = flecs_h.ecs_field_is_self(it, (byte) 20);
                    boolean vinc = flecs_h.ecs_field_is_self(it, (byte) 21);
                    boolean winc = flecs_h.ecs_field_is_self(it, (byte) 22);
                    boolean xinc = flecs_h.ecs_field_is_self(it, (byte) 23);
                    boolean yinc = flecs_h.ecs_field_is_self(it, (byte) 24);
                    boolean zinc = flecs_h.ecs_field_is_self(it, (byte) 25);
                    boolean aainc = flecs_h.ecs_field_is_self(it, (byte) 26);
                    // Self-owned fields advance per entity; shared fields keep one fixed address.
                    long asl = ainc ? cmaSize : 0L, aCur = aBase;
                    // A shared field is rebased once per batch here and never inside the entity
                    // loop. Its zero stride keeps aCur fixed, so moving this into the loop would
                    // give the same result with more calls.
                    if (!ainc) ra.setBaseAddress(aBase);
                    long bsl = binc ? cmbSize : 0L, bCur = bBase;
                    if (!binc) rb.setBaseAddress(bBase);
                    long csl = cinc ? cmcSize : 0L, cCur = cBase;
                    if (!cinc) rc.setBaseAddress(cBase);
                    long dsl = dinc ? cmdSize : 0L, dCur = dBase;
                    if (!dinc) rd.setBaseAddress(dBase);
                    long esl = einc ? cmeSize : 0L, eCur = eBase;
                    if (!einc) re.setBaseAddress(eBase);
                    long fsl = finc ? cmfSize : 0L, fCur = fBase;
                    if (!finc) rf.setBaseAddress(fBase);
                    long gsl = ginc ? cmgSize : 0L, gCur = gBase;
                    if (!ginc) rg.setBaseAddress(gBase);
                    long hsl = hinc ? cmhSize : 0L, hCur = hBase;
                    if (!hinc) rh.setBaseAddress(hBase);
                    long isl = iinc ? cmiSize : 0L, iCur = iBase;
                    if (!iinc) ri.setBaseAddress(iBase);
                    long jsl = jinc ? cmjSize : 0L, jCur = jBase;
                    if (!jinc) rj.setBaseAddress(jBase);
                    long ksl = kinc ? cmkSize : 0L, kCur = kBase;
                    if (!kinc) rk.setBaseAddress(kBase);
                    long lsl = linc ? cmlSize : 0L, lCur = lBase;
                    if (!linc) rl.setBaseAddress(lBase);
                    long msl = minc ? cmmSize : 0L, mCur = mBase;
                    if (!minc) rm.setBaseAddress(mBase);
                    long nsl = ninc ? cmnSize : 0L, nCur = nBase;
                    if (!ninc) rn.setBaseAddress(nBase);
                    long osl = oinc ? cmoSize : 0L, oCur = oBase;
                    if (!oinc) ro.setBaseAddress(oBase);
                    long psl = pinc ? cmpSize : 0L, pCur = pBase;
                    if (!pinc) rp.setBaseAddress(pBase);
                    long qsl = qinc ? cmqSize : 0L, qCur = qBase;
                    if (!qinc) rq.setBaseAddress(qBase);
                    long rsl = rinc ? cmrSize : 0L, rCur = rBase;
                    if (!rinc) rr.setBaseAddress(rBase);
                    long ssl = sinc ? cmsSize : 0L, sCur = sBase;
                    if (!sinc) rs.setBaseAddress(sBase);
                    long tsl = tinc ? cmtSize : 0L, tCur = tBase;
                    if (!tinc) rt.setBaseAddress(tBase);
                    long usl = uinc ? cmuSize : 0L, uCur = uBase;
                    if (!uinc) ru.setBaseAddress(uBase);
                    long vsl = vinc ? cmvSize : 0L, vCur = vBase;
                    if (!vinc) rv.setBaseAddress(vBase);
                    long wsl = winc ? cmwSize : 0L, wCur = wBase;
                    if (!winc) rw.setBaseAddress(wBase);
                    long xsl = xinc ? cmxSize : 0L, xCur = xBase;
                    if (!xinc) rx.setBaseAddress(xBase);
                    long ysl = yinc ? cmySize : 0L, yCur = yBase;
                    if (!yinc) ry.setBaseAddress(yBase);
                    long zsl = zinc ? cmzSize : 0L, zCur = zBase;
                    if (!zinc) rz.setBaseAddress(zBase);
                    long aasl = aainc ? cmaaSize : 0L, aaCur = aaBase;
                    if (!aainc) raa.setBaseAddress(aaBase);
                    // Worked example for a self-owned field with cmaSize 12, n 3 and aBase 0x1000:
                    // ra is rebased to 0x1000, 0x100C and 0x1018. For a shared field, asl is 0, so
                    // all three entities see 0x1000.
                    for (int i = 0; i < n; i++) {
                        // Entity ids are 64-bit values, read as Java longs from the iterator's
                        // entities array at index i.
                        long ent = ents.getAtIndex(ValueLayout.JAVA_LONG, (long) i);
                        // Rebasing must happen before the callback for each entity. Self-owned
                        // fields move by their component size, and shared fields were set before
                        // the loop.
                        if (ainc) ra.setBaseAddress(aCur);
                        if (binc) rb.setBaseAddress(bCur);
                        if (cinc) rc.setBaseAddress(cCur);
                        if (dinc) rd.setBaseAddress(dCur);
                        if (einc) re.setBaseAddress(eCur);
                        if (finc) rf.setBaseAddress(fCur);
                        if (ginc) rg.setBaseAddress(gCur);
                        if (hinc) rh.setBaseAddress(hCur);
                        if (iinc) ri.setBaseAddress(iCur);
                        if (jinc) rj.setBaseAddress(jCur);
                        if (kinc) rk.setBaseAddress(kCur);
                        if (linc) rl.setBaseAddress(lCur);
                        if (minc) rm.setBaseAddress(mCur);
                        if (ninc) rn.setBaseAddress(nCur);
                        if (oinc) ro.setBaseAddress(oCur);
                        if (pinc) rp.setBaseAddress(pCur);
                        if (qinc) rq.setBaseAddress(qCur);
                        if (rinc) rr.setBaseAddress(rCur);
                        if (sinc) rs.setBaseAddress(sCur);
                        if (tinc) rt.setBaseAddress(tCur);
                        if (uinc) ru.setBaseAddress(uCur);
                        if (vinc) rv.setBaseAddress(vCur);
                        if (winc) rw.setBaseAddress(wCur);
                        if (xinc) rx.setBaseAddress(xCur);
                        if (yinc) ry.setBaseAddress(yCur);
                        if (zinc) rz.setBaseAddress(zCur);
                        if (aainc) raa.setBaseAddress(aaCur);
                        // The callback receives the entity id first, then the views in
                        // class-argument order A through AA.
                        callback.accept(ent, ra, rb, rc, rd, re, rf, rg, rh, ri, rj, rk, rl, rm, rn, ro, rp, rq, rr, rs, rt, ru, rv, rw, rx, ry, rz, raa);
                        // The cursors advance only after the callback, so entity i sees aBase + i
                        // * asl. The value left after the last entity is never used.
                        aCur += asl;
                        bCur += bsl;
                        cCur += csl;
                        dCur += dsl;
                        eCur += esl;
                        fCur += fsl;
                        gCur += gsl;
                        hCur += hsl;
                        iCur += isl;
                        jCur += jsl;
                        kCur += ksl;
                        lCur += lsl;
                        mCur += msl;
                        nCur += nsl;
                        oCur += osl;
                        pCur += psl;
                        qCur += qsl;
                        rCur += rsl;
                        sCur += ssl;
                        tCur += tsl;
                        uCur += usl;
                        vCur += vsl;
                        wCur += wsl;
                        xCur += xsl;
                        yCur += ysl;
                        zCur += zsl;
                        aaCur += aasl;
                    }
                }
            } finally {
                // This always balances the enterIteration above, whether the loop finished
                // normally or ended with an exception.
                this.world.viewCache().exitIteration();
            }
        }
    }

}
