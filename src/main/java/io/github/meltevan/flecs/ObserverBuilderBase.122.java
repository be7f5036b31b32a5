package io.github.meltevan.flecs;

import java.lang.foreign.MemorySegment;

/**
 * Base for observer builders. eachView installs a native iterator callback into desc, then
 * finishes through build(), so the descriptor must already hold the query terms when eachView is
 * called.
 */
public abstract class ObserverBuilderBase extends QueryTermBuilder<ObserverBuilder> {

    /**
     * Native observer descriptor. eachView writes the callback slot here before build(), so
     * build() reads a complete descriptor.
     */
    protected final MemorySegment desc;

    // Builds an observer whose callback receives 32 component views. Each view is pointed at its
    // field in the iterator: self-owned fields advance per entity, shared fields stay fixed.
    @SuppressWarnings("unchecked")
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X, Y, Z, AA, AB, AC, AD, AE, AF,
        VA extends ComponentView,
        VB extends ComponentView,
        VC extends ComponentView,
        VD extends ComponentView,
        VE extends ComponentView,
        VF extends ComponentView,
        VG extends ComponentView,
        VH extends ComponentView,
        VI extends ComponentView,
        VJ extends ComponentView,
        VK extends ComponentView,
        VL extends ComponentView,
        VM extends ComponentView,
        VN extends ComponentView,
        VO extends ComponentView,
        VP extends ComponentView,
        VQ extends ComponentView,
        VR extends ComponentView,
        VS extends ComponentView,
        VT extends ComponentView,
        VU extends ComponentView,
        VV extends ComponentView,
        VW extends ComponentView,
        VX extends ComponentView,
        VY extends ComponentView,
        VZ extends ComponentView,
        VAA extends ComponentView,
        VAB extends ComponentView,
        VAC extends ComponentView,
        VAD extends ComponentView,
        VAE extends ComponentView,
        VAF extends ComponentView>
    Observer eachView(
        Class<A> ca, Class<B> cb, Class<C> cc, Class<D> cd, Class<E> ce,
        Class<F> cf, Class<G> cg, Class<H> ch, Class<I> ci, Class<J> cj,
        Class<K> ck, Class<L> cl, Class<M> cm, Class<N> cn, Class<O> co,
        Class<P> cp, Class<Q> cq, Class<R> cr, Class<S> cs, Class<T> ct,
        Class<U> cu, Class<V> cv, Class<W> cw, Class<X> cx, Class<Y> cy,
        Class<Z> cz, Class<AA> caa, Class<AB> cab, Class<AC> cac, Class<AD> cad,
        Class<AE> cae, Class<AF> caf,
        ComponentView32Callback<VA, VB, VC, VD, VE, VF, VG, VH, VI, VJ, VK, VL, VM, VN, VO, VP,
            VQ, VR, VS, VT, VU, VV, VW, VX, VY, VZ, VAA, VAB, VAC, VAD, VAE, VAF> callback) {

        // Lookups happen once, when the observer is built, not on every event. The order of the 32
        // classes fixes the field index each one is read from later: ca is field 0 and caf is
        // field 31.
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
        Component<?> compAF = world.componentRegistry().getComponent(caf);

        // Sizes are copied into final primitives so the native callback captures plain longs and
        // never touches the registry while it runs. Each size is both what ecs_field_w_size is
        // given and the per-entity stride for owned fields.
        final long sizeA = compA.size();
        final long sizeB = compB.size();
        final long sizeC = compC.size();
        final long sizeD = compD.size();
        final long sizeE = compE.size();
        final long sizeF = compF.size();
        final long sizeG = compG.size();
        final long sizeH = compH.size();
        final long sizeI = compI.size();
        final long sizeJ = compJ.size();
        final long sizeK = compK.size();
        final long sizeL = compL.size();
        final long sizeM = compM.size();
        final long sizeN = compN.size();
        final long sizeO = compO.size();
        final long sizeP = compP.size();
        final long sizeQ = compQ.size();
        final long sizeR = compR.size();
        final long sizeS = compS.size();
        final long sizeT = compT.size();
        final long sizeU = compU.size();
        final long sizeV = compV.size();
        final long sizeW = compW.size();
        final long sizeX = compX.size();
        final long sizeY = compY.size();
        final long sizeZ = compZ.size();
        final long sizeAA = compAA.size();
        final long sizeAB = compAB.size();
        final long sizeAC = compAC.size();
        final long sizeAD = compAD.size();
        final long sizeAE = compAE.size();
        final long sizeAF = compAF.size();

        // The upcall stub is allocated in the world's arena, so it stays callable exactly as long
        // as that arena is open. The observer must not fire after the arena is closed.
        MemorySegment callbackStub = ecs_iter_action_t.allocate(iterSegment -> {
            // Every enterIteration is paired with the exitIteration in the finally block. An
            // exception thrown from the callback still leaves the view cache balanced.
            world.viewCache().enterIteration();
            try {
                // Views are acquired inside each native invocation, after enterIteration, not once
                // at build time. One view object per field is reused for every entity in this
                // invocation and only its base address moves, so a callback must not keep a view
                // past accept. The casts are unchecked: a view type that does not match its class
                // fails only where the callback uses it.
                VA viewA = (VA) world.viewCache().acquireComponentMutView(ca);
                VB viewB = (VB) world.viewCache().acquireComponentMutView(cb);
                VC viewC = (VC) world.viewCache().acquireComponentMutView(cc);
                VD viewD = (VD) world.viewCache().acquireComponentMutView(cd);
                VE viewE = (VE) world.viewCache().acquireComponentMutView(ce);
                VF viewF = (VF) world.viewCache().acquireComponentMutView(cf);
                VG viewG = (VG) world.viewCache().acquireComponentMutView(cg);
                VH viewH = (VH) world.viewCache().acquireComponentMutView(ch);
                VI viewI = (VI) world.viewCache().acquireComponentMutView(ci);
                VJ viewJ = (VJ) world.viewCache().acquireComponentMutView(cj);
                VK viewK = (VK) world.viewCache().acquireComponentMutView(ck);
                VL viewL = (VL) world.viewCache().acquireComponentMutView(cl);
                VM viewM = (VM) world.viewCache().acquireComponentMutView(cm);
                VN viewN = (VN) world.viewCache().acquireComponentMutView(cn);
                VO viewO = (VO) world.viewCache().acquireComponentMutView(co);
                VP viewP = (VP) world.viewCache().acquireComponentMutView(cp);
                VQ viewQ = (VQ) world.viewCache().acquireComponentMutView(cq);
                VR viewR = (VR) world.viewCache().acquireComponentMutView(cr);
                VS viewS = (VS) world.viewCache().acquireComponentMutView(cs);
                VT viewT = (VT) world.viewCache().acquireComponentMutView(ct);
                VU viewU = (VU) world.viewCache().acquireComponentMutView(cu);
                VV viewV = (VV) world.viewCache().acquireComponentMutView(cv);
                VW viewW = (VW) world.viewCache().acquireComponentMutView(cw);
                VX viewX = (VX) world.viewCache().acquireComponentMutView(cx);
                VY viewY = (VY) world.viewCache().acquireComponentMutView(cy);
                VZ viewZ = (VZ) world.viewCache().acquireComponentMutView(cz);
                VAA viewAA = (VAA) world.viewCache().acquireComponentMutView(caa);
                VAB viewAB = (VAB) world.viewCache().acquireComponentMutView(cab);
                VAC viewAC = (VAC) world.viewCache().acquireComponentMutView(cac);
                VAD viewAD = (VAD) world.viewCache().acquireComponentMutView(cad);
                VAE viewAE = (VAE) world.viewCache().acquireComponentMutView(cae);
                VAF viewAF = (VAF) world.viewCache().acquireComponentMutView(caf);

                // The byte index must match the argument position of the class. Swapping two
                // indices would read one component's memory through another component's view and
                // size.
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
                long baseP = flecs_h.ecs_field_w_size(iterSegment, sizeP, (byte) 15).address();
                long baseQ = flecs_h.ecs_field_w_size(iterSegment, sizeQ, (byte) 16).address();
                long baseR = flecs_h.ecs_field_w_size(iterSegment, sizeR, (byte) 17).address();
                long baseS = flecs_h.ecs_field_w_size(iterSegment, sizeS, (byte) 18).address();
                long baseT = flecs_h.ecs_field_w_size(iterSegment, sizeT, (byte) 19).address();
                long baseU = flecs_h.ecs_field_w_size(iterSegment, sizeU, (byte) 20).address();
                long baseV = flecs_h.ecs_field_w_size(iterSegment, sizeV, (byte) 21).address();
                long baseW = flecs_h.ecs_field_w_size(iterSegment, sizeW, (byte) 22).address();
                long baseX = flecs_h.ecs_field_w_size(iterSegment, sizeX, (byte) 23).address();
                long baseY = flecs_h.ecs_field_w_size(iterSegment, sizeY, (byte) 24).address();
                long baseZ = flecs_h.ecs_field_w_size(iterSegment, sizeZ, (byte) 25).address();
                long baseAA = flecs_h.ecs_field_w_size(iterSegment, sizeAA, (byte) 26).address();
                long baseAB = flecs_h.ecs_field_w_size(iterSegment, sizeAB, (byte) 27).address();
                long baseAC = flecs_h.ecs_field_w_size(iterSegment, sizeAC, (byte) 28).address();
                long baseAD = flecs_h.ecs_field_w_size(iterSegment, sizeAD, (byte) 29).address();
                long baseAE = flecs_h.ecs_field_w_size(iterSegment, sizeAE, (byte) 30).address();
                long baseAF = flecs_h.ecs_field_w_size(iterSegment, sizeAF, (byte) 31).address();

                int count = ecs_iter_t.count(iterSegment);
                // With zero entities and no table, the callback still runs exactly once, using the
                // field pointers as they stand. For example, count 0 with table address 0 gives
                // one call, while count 0 with a real table gives no calls. Without this step the
                // loop body would never run for such events.
                if (count == 0 && ecs_iter_t.table(iterSegment).address() == 0L) {
                    count = 1;
                }

                // Self decides how a field moves. A self field has one value per entity in this
                // batch. A field that is not self is a single shared value that every entity sees.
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
                boolean isSelfY = flecs_h.ecs_field_is_self(iterSegment, (byte) 24);
                boolean isSelfZ = flecs_h.ecs_field_is_self(iterSegment, (byte) 25);
                boolean isSelfAA = flecs_h.ecs_field_is_self(iterSegment, (byte) 26);
                boolean isSelfAB = flecs_h.ecs_field_is_self(iterSegment, (byte) 27);
                boolean isSelfAC = flecs_h.ecs_field_is_self(iterSegment, (byte) 28);
                boolean isSelfAD = flecs_h.ecs_field_is_self(iterSegment, (byte) 29);
                boolean isSelfAE = flecs_h.ecs_field_is_self(iterSegment, (byte) 30);
                boolean isSelfAF = flecs_h.ecs_field_is_self(iterSegment, (byte) 31);


                // The stride is the component size for self fields and 0 for shared ones. With
                // sizeA 8 and count 3, a self field is read at base, base+8 and base+16, and a
                // shared field is read at base all three times. Because of the zero stride, the
                // shared path's currentAddr never moves.
                long currentAddrA = baseA, strideA = isSelfA ? sizeA : 0;
                // A shared field is pointed at its value once, before the loop, and left there for
                // every entity. Inside the loop only self fields are re-pointed.
                if (!isSelfA) viewA.setBaseAddress(baseA);
                long currentAddrB = baseB, strideB = isSelfB ? sizeB : 0;
                if (!isSelfB) viewB.setBaseAddress(baseB);
                long currentAddrC = baseC, strideC = isSelfC ? sizeC : 0;
                if (!isSelfC) viewC.setBaseAddress(baseC);
                long currentAddrD = baseD, strideD = isSelfD ? sizeD : 0;
                if (!isSelfD) viewD.setBaseAddress(baseD);
                long currentAddrE = baseE, strideE = isSelfE ? sizeE : 0;
                if (!isSelfE) viewE.setBaseAddress(baseE);
                long currentAddrF = baseF, strideF = isSelfF ? sizeF : 0;
                if (!isSelfF) viewF.setBaseAddress(baseF);
                long currentAddrG = baseG, strideG = isSelfG ? sizeG : 0;
                if (!isSelfG) viewG.setBaseAddress(baseG);
                long currentAddrH = baseH, strideH = isSelfH ? sizeH : 0;
                if (!isSelfH) viewH.setBaseAddress(baseH);
                long currentAddrI = baseI, strideI = isSelfI ? sizeI : 0;
                if (!isSelfI) viewI.setBaseAddress(baseI);
                long currentAddrJ = baseJ, strideJ = isSelfJ ? sizeJ : 0;
                if (!isSelfJ) viewJ.setBaseAddress(baseJ);
                long currentAddrK = baseK, strideK = isSelfK ? sizeK : 0;
                if (!isSelfK) viewK.setBaseAddress(baseK);
                long currentAddrL = baseL, strideL = isSelfL ? sizeL : 0;
                if (!isSelfL) viewL.setBaseAddress(baseL);
                long currentAddrM = baseM, strideM = isSelfM ? sizeM : 0;
                if (!isSelfM) viewM.setBaseAddress(baseM);
                long currentAddrN = baseN, strideN = isSelfN ? sizeN : 0;
                if (!isSelfN) viewN.setBaseAddress(baseN);
                long currentAddrO = baseO, strideO = isSelfO ? sizeO : 0;
                if (!isSelfO) viewO.setBaseAddress(baseO);
                long currentAddrP = baseP, strideP = isSelfP ? sizeP : 0;
                if (!isSelfP) viewP.setBaseAddress(baseP);
                long currentAddrQ = baseQ, strideQ = isSelfQ ? sizeQ : 0;
                if (!isSelfQ) viewQ.setBaseAddress(baseQ);
                long currentAddrR = baseR, strideR = isSelfR ? sizeR : 0;
                if (!isSelfR) viewR.setBaseAddress(baseR);
                long currentAddrS = baseS, strideS = isSelfS ? sizeS : 0;
                if (!isSelfS) viewS.setBaseAddress(baseS);
                long currentAddrT = baseT, strideT = isSelfT ? sizeT : 0;
                if (!isSelfT) viewT.setBaseAddress(baseT);
                long currentAddrU = baseU, strideU = isSelfU ? sizeU : 0;
                if (!isSelfU) viewU.setBaseAddress(baseU);
                long currentAddrV = baseV, strideV = isSelfV ? sizeV : 0;
                if (!isSelfV) viewV.setBaseAddress(baseV);
                long currentAddrW = baseW, strideW = isSelfW ? sizeW : 0;
                if (!isSelfW) viewW.setBaseAddress(baseW);
                long currentAddrX = baseX, strideX = isSelfX ? sizeX : 0;
                if (!isSelfX) viewX.setBaseAddress(baseX);
                long currentAddrY = baseY, strideY = isSelfY ? sizeY : 0;
                if (!isSelfY) viewY.setBaseAddress(baseY);
                long currentAddrZ = baseZ, strideZ = isSelfZ ? sizeZ : 0;
                if (!isSelfZ) viewZ.setBaseAddress(baseZ);
                long currentAddrAA = baseAA, strideAA = isSelfAA ? sizeAA : 0;
                if (!isSelfAA) viewAA.setBaseAddress(baseAA);
                long currentAddrAB = baseAB, strideAB = isSelfAB ? sizeAB : 0;
                if (!isSelfAB) viewAB.setBaseAddress(baseAB);
                long currentAddrAC = baseAC, strideAC = isSelfAC ? sizeAC : 0;
                if (!isSelfAC) viewAC.setBaseAddress(baseAC);
                long currentAddrAD = baseAD, strideAD = isSelfAD ? sizeAD : 0;
                if (!isSelfAD) viewAD.setBaseAddress(baseAD);
                long currentAddrAE = baseAE, strideAE = isSelfAE ? sizeAE : 0;
                if (!isSelfAE) viewAE.setBaseAddress(baseAE);
                long currentAddrAF = baseAF, strideAF = isSelfAF ? sizeAF : 0;
                if (!isSelfAF) viewAF.setBaseAddress(baseAF);


                // One callback call per entity, in table order. All 32 views are positioned before
                // each call, so the callback always sees one consistent row.
                for (int i = 0; i < count; i++) {
                    // Only self fields are re-pointed here. Shared views keep the address they
                    // were given before the loop, so repeating that call for them would gain
                    // nothing.
                    if (isSelfA) viewA.setBaseAddress(currentAddrA);
                    if (isSelfB) viewB.setBaseAddress(currentAddrB);
                    if (isSelfC) viewC.setBaseAddress(currentAddrC);
                    if (isSelfD) viewD.setBaseAddress(currentAddrD);
                    if (isSelfE) viewE.setBaseAddress(currentAddrE);
                    if (isSelfF) viewF.setBaseAddress(currentAddrF);
                    if (isSelfG) viewG.setBaseAddress(currentAddrG);
                    if (isSelfH) viewH.setBaseAddress(currentAddrH);
                    if (isSelfI) viewI.setBaseAddress(currentAddrI);
                    if (isSelfJ) viewJ.setBaseAddress(currentAddrJ);
                    if (isSelfK) viewK.setBaseAddress(currentAddrK);
                    if (isSelfL) viewL.setBaseAddress(currentAddrL);
                    if (isSelfM) viewM.setBaseAddress(currentAddrM);
                    if (isSelfN) viewN.setBaseAddress(currentAddrN);
                    if (isSelfO) viewO.setBaseAddress(currentAddrO);
                    if (isSelfP) viewP.setBaseAddress(currentAddrP);
                    if (isSelfQ) viewQ.setBaseAddress(currentAddrQ);
                    if (isSelfR) viewR.setBaseAddress(currentAddrR);
                    if (isSelfS) viewS.setBaseAddress(currentAddrS);
                    if (isSelfT) viewT.setBaseAddress(currentAddrT);
                    if (isSelfU) viewU.setBaseAddress(currentAddrU);
                    if (isSelfV) viewV.setBaseAddress(currentAddrV);
                    if (isSelfW) viewW.setBaseAddress(currentAddrW);
                    if (isSelfX) viewX.setBaseAddress(currentAddrX);
                    if (isSelfY) viewY.setBaseAddress(currentAddrY);
                    if (isSelfZ) viewZ.setBaseAddress(currentAddrZ);
                    if (isSelfAA) viewAA.setBaseAddress(currentAddrAA);
                    if (isSelfAB) viewAB.setBaseAddress(currentAddrAB);
                    if (isSelfAC) viewAC.setBaseAddress(currentAddrAC);
                    if (isSelfAD) viewAD.setBaseAddress(currentAddrAD);
                    if (isSelfAE) viewAE.setBaseAddress(currentAddrAE);
                    if (isSelfAF) viewAF.setBaseAddress(currentAddrAF);

                    // The callback receives the same 32 view objects on every iteration. Any state
                    // it reads from a view is valid only until the next entity, when the base
                    // address changes.
                    callback.accept(viewA, viewB, viewC, viewD, viewE, viewF, viewG, viewH, viewI, viewJ,
                        viewK, viewL, viewM, viewN, viewO, viewP, viewQ, viewR, viewS, viewT,
                        viewU, viewV, viewW, viewX, viewY, viewZ, viewAA, viewAB, viewAC, viewAD,
                        viewAE, viewAF);

                    // Addresses advance after the call, so the first entity is read at the field
                    // base. Moving this step above the callback would skip entity 0 and read one
                    // element past the end of the column on the last entity.
                    currentAddrA += strideA; currentAddrB += strideB; currentAddrC += strideC; currentAddrD += strideD;
                    currentAddrE += strideE; currentAddrF += strideF; currentAddrG += strideG; currentAddrH += strideH;
                    currentAddrI += strideI; currentAddrJ += strideJ; currentAddrK += strideK; currentAddrL += strideL;
                    currentAddrM += strideM; currentAddrN += strideN; currentAddrO += strideO; currentAddrP += strideP;
                    currentAddrQ += strideQ; currentAddrR += strideR; currentAddrS += strideS; currentAddrT += strideT;
                    currentAddrU += strideU; currentAddrV += strideV; currentAddrW += strideW; currentAddrX += strideX;
                    currentAddrY += strideY; currentAddrZ += strideZ; currentAddrAA += strideAA; currentAddrAB += strideAB;
                    currentAddrAC += strideAC; currentAddrAD += strideAD; currentAddrAE += strideAE; currentAddrAF += strideAF;
                }
            } finally {
                // Runs on both normal return and exception, which closes the matching
                // enterIteration from the start of this invocation.
                world.viewCache().exitIteration();
            }
        }, world.arena());

        // The callback must be stored in the descriptor before build(). Setting it afterwards
        // would leave the built observer with whatever callback the descriptor held before.
        ecs_observer_desc_t.callback(this.desc, callbackStub);

        // Returns the observer built from this builder's descriptor, now carrying the view
        // callback.
        return this.build();
    }

}
