package io.github.meltevan.flecs;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;

/**
 * Base for query types. It holds the owning world and the native query handle, and drives
 * iteration over matched entities through reusable component views.
 */
public abstract class QueryBase {

    /**
     * This is the world the query was created in. Its registry, view cache and native handle are
     * all used during iteration.
     */
    protected final World world;
    /**
     * This is the native query handle. It is passed to ecs_query_iter on every call, so it must
     * outlive every iteration.
     */
    protected final MemorySegment querySeg;

    /**
     * Iterates matched entities and provides component views.
     *
     * @param componentClassA first component class
     * @param componentClassB second component class
     * @param componentClassC third component class
     * @param componentClassD fourth component class
     * @param componentClassE fifth component class
     * @param componentClassF sixth component class
     * @param componentClassG seventh component class
     * @param componentClassH eighth component class
     * @param componentClassI ninth component class
     * @param componentClassJ tenth component class
     * @param componentClassK eleventh component class
     * @param componentClassL twelfth component class
     * @param componentClassM thirteenth component class
     * @param componentClassN fourteenth component class
     * @param componentClassO fifteenth component class
     * @param componentClassP sixteenth component class
     * @param componentClassQ seventeenth component class
     * @param componentClassR eighteenth component class
     * @param componentClassS nineteenth component class
     * @param componentClassT twentieth component class
     * @param componentClassU twenty-first component class
     * @param componentClassV twenty-second component class
     * @param componentClassW twenty-third component class
     * @param componentClassX twenty-fourth component class
     * @param componentClassY twenty-fifth component class
     * @param componentClassZ twenty-sixth component class
     * @param componentClassAA twenty-seventh component class
     * @param componentClassAB twenty-eighth component class
     * @param componentClassAC twenty-ninth component class
     * @param componentClassAD thirtieth component class
     * @param callback callback invoked for each entity
     * @param <A> first component type
     * @param <B> second component type
     * @param <C> third component type
     * @param <D> fourth component type
     * @param <E> fifth component type
     * @param <F> sixth component type
     * @param <G> seventh component type
     * @param <H> eighth component type
     * @param <I> ninth component type
     * @param <J> tenth component type
     * @param <K> eleventh component type
     * @param <L> twelfth component type
     * @param <M> thirteenth component type
     * @param <N> fourteenth component type
     * @param <O> fifteenth component type
     * @param <P> sixteenth component type
     * @param <Q> seventeenth component type
     * @param <R> eighteenth component type
     * @param <S> nineteenth component type
     * @param <T> twentieth component type
     * @param <U> twenty-first component type
     * @param <V> twenty-second component type
     * @param <W> twenty-third component type
     * @param <X> twenty-fourth component type
     * @param <Y> twenty-fifth component type
     * @param <Z> twenty-sixth component type
     * @param <AA> twenty-seventh component type
     * @param <AB> twenty-eighth component type
     * @param <AC> twenty-ninth component type
     * @param <AD> thirtieth component type
     */
    @SuppressWarnings("unchecked")
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X, Y, Z, AA, AB, AC, AD,
            VA extends ComponentView, VB extends ComponentView, VC extends ComponentView, VD extends ComponentView, VE extends ComponentView,
            VF extends ComponentView, VG extends ComponentView, VH extends ComponentView, VI extends ComponentView, VJ extends ComponentView,
            VK extends ComponentView, VL extends ComponentView, VM extends ComponentView, VN extends ComponentView, VO extends ComponentView,
            VP extends ComponentView, VQ extends ComponentView, VR extends ComponentView, VS extends ComponentView, VT extends ComponentView,
            VU extends ComponentView, VV extends ComponentView, VW extends ComponentView, VX extends ComponentView, VY extends ComponentView,
            VZ extends ComponentView, VAA extends ComponentView, VAB extends ComponentView, VAC extends ComponentView, VAD extends ComponentView>
            void eachView(
                    Class<A> componentClassA, Class<B> componentClassB, Class<C> componentClassC, Class<D> componentClassD, Class<E> componentClassE,
                    Class<F> componentClassF, Class<G> componentClassG, Class<H> componentClassH, Class<I> componentClassI, Class<J> componentClassJ,
                    Class<K> componentClassK, Class<L> componentClassL, Class<M> componentClassM, Class<N> componentClassN, Class<O> componentClassO,
                    Class<P> componentClassP, Class<Q> componentClassQ, Class<R> componentClassR, Class<S> componentClassS, Class<T> componentClassT,
                    Class<U> componentClassU, Class<V> componentClassV, Class<W> componentClassW, Class<X> componentClassX, Class<Y> componentClassY,
                    Class<Z> componentClassZ, Class<AA> componentClassAA, Class<AB> componentClassAB, Class<AC> componentClassAC, Class<AD> componentClassAD,
                    ComponentView30Callback<VA, VB, VC, VD, VE, VF, VG, VH, VI, VJ, VK, VL, VM, VN, VO, VP, VQ, VR, VS, VT, VU, VV, VW, VX, VY, VZ, VAA, VAB, VAC, VAD> callback) {
        // This must come before any use of querySeg, which must not be passed to the native side
        // once the query is destroyed.
        checkDestroyed();
        // The iterator struct is allocated in this confined arena, so it is released when the try
        // block ends. It may only be touched from the calling thread.
        try (Arena tmpArena = Arena.ofConfined()) {
            // The iterator is created per call, so concurrent or nested eachView calls each walk
            // their own iterator.
            MemorySegment iterSeg = flecs_h.ecs_query_iter(tmpArena, world.worldSeg(), querySeg);
            // A zero address means no iterator was produced. Failing here keeps ecs_iter_next from
            // being called on a null pointer.
            if (iterSeg.address() == 0) {
                throw new IllegalStateException("ecs_query_iter returned a null iterator");
            }

            // Lookups happen once per call rather than per batch. Every class must already be
            // known to the registry, because the sizes are read from the results right below.
            Component<?> ca = world.componentRegistry().getComponent(componentClassA);
            Component<?> cb = world.componentRegistry().getComponent(componentClassB);
            Component<?> cc = world.componentRegistry().getComponent(componentClassC);
            Component<?> cd = world.componentRegistry().getComponent(componentClassD);
            Component<?> ce = world.componentRegistry().getComponent(componentClassE);
            Component<?> cf = world.componentRegistry().getComponent(componentClassF);
            Component<?> cg = world.componentRegistry().getComponent(componentClassG);
            Component<?> ch = world.componentRegistry().getComponent(componentClassH);
            Component<?> ci = world.componentRegistry().getComponent(componentClassI);
            Component<?> cj = world.componentRegistry().getComponent(componentClassJ);
            Component<?> ck = world.componentRegistry().getComponent(componentClassK);
            Component<?> cl = world.componentRegistry().getComponent(componentClassL);
            Component<?> cm = world.componentRegistry().getComponent(componentClassM);
            Component<?> cn = world.componentRegistry().getComponent(componentClassN);
            Component<?> co = world.componentRegistry().getComponent(componentClassO);
            Component<?> cp = world.componentRegistry().getComponent(componentClassP);
            Component<?> cq = world.componentRegistry().getComponent(componentClassQ);
            Component<?> cr = world.componentRegistry().getComponent(componentClassR);
            Component<?> cs = world.componentRegistry().getComponent(componentClassS);
            Component<?> ct = world.componentRegistry().getComponent(componentClassT);
            Component<?> cu = world.componentRegistry().getComponent(componentClassU);
            Component<?> cv = world.componentRegistry().getComponent(componentClassV);
            Component<?> cw = world.componentRegistry().getComponent(componentClassW);
            Component<?> cx = world.componentRegistry().getComponent(componentClassX);
            Component<?> cy = world.componentRegistry().getComponent(componentClassY);
            Component<?> cz = world.componentRegistry().getComponent(componentClassZ);
            Component<?> cAA = world.componentRegistry().getComponent(componentClassAA);
            Component<?> cAB = world.componentRegistry().getComponent(componentClassAB);
            Component<?> cAC = world.componentRegistry().getComponent(componentClassAC);
            Component<?> cAD = world.componentRegistry().getComponent(componentClassAD);

            // Sizes are read once and reused in two ways: as the element size passed to
            // ecs_field_w_size, and as the stride between consecutive entities of a self field.
            long sizeA = ca.size(), sizeB = cb.size(), sizeC = cc.size(), sizeD = cd.size(), sizeE = ce.size();
            long sizeF = cf.size(), sizeG = cg.size(), sizeH = ch.size(), sizeI = ci.size(), sizeJ = cj.size();
            long sizeK = ck.size(), sizeL = cl.size(), sizeM = cm.size(), sizeN = cn.size(), sizeO = co.size();
            long sizeP = cp.size(), sizeQ = cq.size(), sizeR = cr.size(), sizeS = cs.size(), sizeT = ct.size();
            long sizeU = cu.size(), sizeV = cv.size(), sizeW = cw.size(), sizeX = cx.size(), sizeY = cy.size();
            long sizeZ = cz.size(), sizeAA = cAA.size(), sizeAB = cAB.size(), sizeAC = cAC.size(), sizeAD = cAD.size();

            // enterIteration must run before any view is acquired. The acquisitions sit inside the
            // try, so exitIteration runs even if acquiring a view fails or the callback throws.
            world.viewCache().enterIteration();
            try {
                // The casts are unchecked because VA..VAD are not tied to the component classes.
                // If a view type does not match what the cache returns for that class, the error
                // appears only as a ClassCastException inside the callback, not here.
                VA v1  = (VA) world.viewCache().acquireComponentMutView(componentClassA);
                VB v2  = (VB) world.viewCache().acquireComponentMutView(componentClassB);
                VC v3  = (VC) world.viewCache().acquireComponentMutView(componentClassC);
                VD v4  = (VD) world.viewCache().acquireComponentMutView(componentClassD);
                VE v5  = (VE) world.viewCache().acquireComponentMutView(componentClassE);
                VF v6  = (VF) world.viewCache().acquireComponentMutView(componentClassF);
                VG v7  = (VG) world.viewCache().acquireComponentMutView(componentClassG);
                VH v8  = (VH) world.viewCache().acquireComponentMutView(componentClassH);
                VI v9  = (VI) world.viewCache().acquireComponentMutView(componentClassI);
                VJ v10 = (VJ) world.viewCache().acquireComponentMutView(componentClassJ);
                VK v11 = (VK) world.viewCache().acquireComponentMutView(componentClassK);
                VL v12 = (VL) world.viewCache().acquireComponentMutView(componentClassL);
                VM v13 = (VM) world.viewCache().acquireComponentMutView(componentClassM);
                VN v14 = (VN) world.viewCache().acquireComponentMutView(componentClassN);
                VO v15 = (VO) world.viewCache().acquireComponentMutView(componentClassO);
                VP v16 = (VP) world.viewCache().acquireComponentMutView(componentClassP);
                VQ v17 = (VQ) world.viewCache().acquireComponentMutView(componentClassQ);
                VR v18 = (VR) world.viewCache().acquireComponentMutView(componentClassR);
                VS v19 = (VS) world.viewCache().acquireComponentMutView(componentClassS);
                VT v20 = (VT) world.viewCache().acquireComponentMutView(componentClassT);
                VU v21 = (VU) world.viewCache().acquireComponentMutView(componentClassU);
                VV v22 = (VV) world.viewCache().acquireComponentMutView(componentClassV);
                VW v23 = (VW) world.viewCache().acquireComponentMutView(componentClassW);
                VX v24 = (VX) world.viewCache().acquireComponentMutView(componentClassX);
                VY v25 = (VY) world.viewCache().acquireComponentMutView(componentClassY);
                VZ v26 = (VZ) world.viewCache().acquireComponentMutView(componentClassZ);
                VAA v27 = (VAA) world.viewCache().acquireComponentMutView(componentClassAA);
                VAB v28 = (VAB) world.viewCache().acquireComponentMutView(componentClassAB);
                VAC v29 = (VAC) world.viewCache().acquireComponentMutView(componentClassAC);
                VAD v30 = (VAD) world.viewCache().acquireComponentMutView(componentClassAD);

                // Each successful step yields one batch of matching entities. The loop ends when
                // the iterator reports no more results.
                while (flecs_h.ecs_iter_next(iterSeg)) {
                    // Field addresses are fetched again for each batch because each result can
                    // point at different storage. Field index i is read with the i-th size, so the
                    // component classes must be passed in the same order as the query's terms.
                    long baseA = flecs_h.ecs_field_w_size(iterSeg, sizeA, (byte) 0).address();
                    long baseB = flecs_h.ecs_field_w_size(iterSeg, sizeB, (byte) 1).address();
                    long baseC = flecs_h.ecs_field_w_size(iterSeg, sizeC, (byte) 2).address();
                    long baseD = flecs_h.ecs_field_w_size(iterSeg, sizeD, (byte) 3).address();
                    long baseE = flecs_h.ecs_field_w_size(iterSeg, sizeE, (byte) 4).address();
                    long baseF = flecs_h.ecs_field_w_size(iterSeg, sizeF, (byte) 5).address();
                    long baseG = flecs_h.ecs_field_w_size(iterSeg, sizeG, (byte) 6).address();
                    long baseH = flecs_h.ecs_field_w_size(iterSeg, sizeH, (byte) 7).address();
                    long baseI = flecs_h.ecs_field_w_size(iterSeg, sizeI, (byte) 8).address();
                    long baseJ = flecs_h.ecs_field_w_size(iterSeg, sizeJ, (byte) 9).address();
                    long baseK = flecs_h.ecs_field_w_size(iterSeg, sizeK, (byte) 10).address();
                    long baseL = flecs_h.ecs_field_w_size(iterSeg, sizeL, (byte) 11).address();
                    long baseM = flecs_h.ecs_field_w_size(iterSeg, sizeM, (byte) 12).address();
                    long baseN = flecs_h.ecs_field_w_size(iterSeg, sizeN, (byte) 13).address();
                    long baseO = flecs_h.ecs_field_w_size(iterSeg, sizeO, (byte) 14).address();
                    long baseP = flecs_h.ecs_field_w_size(iterSeg, sizeP, (byte) 15).address();
                    long baseQ = flecs_h.ecs_field_w_size(iterSeg, sizeQ, (byte) 16).address();
                    long baseR = flecs_h.ecs_field_w_size(iterSeg, sizeR, (byte) 17).address();
                    long baseS = flecs_h.ecs_field_w_size(iterSeg, sizeS, (byte) 18).address();
                    long baseT = flecs_h.ecs_field_w_size(iterSeg, sizeT, (byte) 19).address();
                    long baseU = flecs_h.ecs_field_w_size(iterSeg, sizeU, (byte) 20).address();
                    long baseV = flecs_h.ecs_field_w_size(iterSeg, sizeV, (byte) 21).address();
                    long baseW = flecs_h.ecs_field_w_size(iterSeg, sizeW, (byte) 22).address();
                    long baseX = flecs_h.ecs_field_w_size(iterSeg, sizeX, (byte) 23).address();
                    long baseY = flecs_h.ecs_field_w_size(iterSeg, sizeY, (byte) 24).address();
                    long baseZ = flecs_h.ecs_field_w_size(iterSeg, sizeZ, (byte) 25).address();
                    long baseAA = flecs_h.ecs_field_w_size(iterSeg, sizeAA, (byte) 26).address();
                    long baseAB = flecs_h.ecs_field_w_size(iterSeg, sizeAB, (byte) 27).address();
                    long baseAC = flecs_h.ecs_field_w_size(iterSeg, sizeAC, (byte) 28).address();
                    long baseAD = flecs_h.ecs_field_w_size(iterSeg, sizeAD, (byte) 29).address();

                    // count is the number of entities in this batch and bounds the inner loop.
                    int count = ecs_iter_t.count(iterSeg);
                    // A result without a table still yields a single callback invocation
                    if (count == 0 && ecs_iter_t.table(iterSeg).address() == 0) {
                        // With count forced to 1, each self view is set to its field base once and
                        // the callback runs a single time for this result.
                        count = 1;
                    }

                    // This tells apart a field owned by the iterated entities, which is an array
                    // of count values, from one matched on another source, which is a single
                    // value. It is read per batch because the answer can change from one result to
                    // the next.
                    boolean isSelf1 = flecs_h.ecs_field_is_self(iterSeg, (byte) 0);
                    boolean isSelf2 = flecs_h.ecs_field_is_self(iterSeg, (byte) 1);
                    boolean isSelf3 = flecs_h.ecs_field_is_self(iterSeg, (byte) 2);
                    boolean isSelf4 = flecs_h.ecs_field_is_self(iterSeg, (byte) 3);
                    boolean isSelf5 = flecs_h.ecs_field_is_self(iterSeg, (byte) 4);
                    boolean isSelf6 = flecs_h.ecs_field_is_self(iterSeg, (byte) 5);
                    boolean isSelf7 = flecs_h.ecs_field_is_self(iterSeg, (byte) 6);
                    boolean isSelf8 = flecs_h.ecs_field_is_self(iterSeg, (byte) 7);
                    boolean isSelf9 = flecs_h.ecs_field_is_self(iterSeg, (byte) 8);
                    boolean isSelf10 = flecs_h.ecs_field_is_self(iterSeg, (byte) 9);
                    boolean isSelf11 = flecs_h.ecs_field_is_self(iterSeg, (byte) 10);
                    boolean isSelf12 = flecs_h.ecs_field_is_self(iterSeg, (byte) 11);
                    boolean isSelf13 = flecs_h.ecs_field_is_self(iterSeg, (byte) 12);
                    boolean isSelf14 = flecs_h.ecs_field_is_self(iterSeg, (byte) 13);
                    boolean isSelf15 = flecs_h.ecs_field_is_self(iterSeg, (byte) 14);
                    boolean isSelf16 = flecs_h.ecs_field_is_self(iterSeg, (byte) 15);
                    boolean isSelf17 = flecs_h.ecs_field_is_self(iterSeg, (byte) 16);
                    boolean isSelf18 = flecs_h.ecs_field_is_self(iterSeg, (byte) 17);
                    boolean isSelf19 = flecs_h.ecs_field_is_self(iterSeg, (byte) 18);
                    boolean isSelf20 = flecs_h.ecs_field_is_self(iterSeg, (byte) 19);
                    boolean isSelf21 = flecs_h.ecs_field_is_self(iterSeg, (byte) 20);
                    boolean isSelf22 = flecs_h.ecs_field_is_self(iterSeg, (byte) 21);
                    boolean isSelf23 = flecs_h.ecs_field_is_self(iterSeg, (byte) 22);
                    boolean isSelf24 = flecs_h.ecs_field_is_self(iterSeg, (byte) 23);
                    boolean isSelf25 = flecs_h.ecs_field_is_self(iterSeg, (byte) 24);
                    boolean isSelf26 = flecs_h.ecs_field_is_self(iterSeg, (byte) 25);
                    boolean isSelf27 = flecs_h.ecs_field_is_self(iterSeg, (byte) 26);
                    boolean isSelf28 = flecs_h.ecs_field_is_self(iterSeg, (byte) 27);
                    boolean isSelf29 = flecs_h.ecs_field_is_self(iterSeg, (byte) 28);
                    boolean isSelf30 = flecs_h.ecs_field_is_self(iterSeg, (byte) 29);

                    // Self fields advance by the component size per entity, so a field with size
                    // 12 at base 4096 gives entities at 4096, 4108 and 4120. A field that is not
                    // self gets step 0 and its view is pointed at the single value once here.
                    // Every entity in the batch then sees the same value.
                    long step1 = isSelf1 ? sizeA : 0;
                    long cursor1 = baseA;
                    if (!isSelf1) v1.setBaseAddress(baseA);
                    long step2 = isSelf2 ? sizeB : 0;
                    long cursor2 = baseB;
                    if (!isSelf2) v2.setBaseAddress(baseB);
                    long step3 = isSelf3 ? sizeC : 0;
                    long cursor3 = baseC;
                    if (!isSelf3) v3.setBaseAddress(baseC);
                    long step4 = isSelf4 ? sizeD : 0;
                    long cursor4 = baseD;
                    if (!isSelf4) v4.setBaseAddress(baseD);
                    long step5 = isSelf5 ? sizeE : 0;
                    long cursor5 = baseE;
                    if (!isSelf5) v5.setBaseAddress(baseE);
                    long step6 = isSelf6 ? sizeF : 0;
                    long cursor6 = baseF;
                    if (!isSelf6) v6.setBaseAddress(baseF);
                    long step7 = isSelf7 ? sizeG : 0;
                    long cursor7 = baseG;
                    if (!isSelf7) v7.setBaseAddress(baseG);
                    long step8 = isSelf8 ? sizeH : 0;
                    long cursor8 = baseH;
                    if (!isSelf8) v8.setBaseAddress(baseH);
                    long step9 = isSelf9 ? sizeI : 0;
                    long cursor9 = baseI;
                    if (!isSelf9) v9.setBaseAddress(baseI);
                    long step10 = isSelf10 ? sizeJ : 0;
                    long cursor10 = baseJ;
                    if (!isSelf10) v10.setBaseAddress(baseJ);
                    long step11 = isSelf11 ? sizeK : 0;
                    long cursor11 = baseK;
                    if (!isSelf11) v11.setBaseAddress(baseK);
                    long step12 = isSelf12 ? sizeL : 0;
                    long cursor12 = baseL;
                    if (!isSelf12) v12.setBaseAddress(baseL);
                    long step13 = isSelf13 ? sizeM : 0;
                    long cursor13 = baseM;
                    if (!isSelf13) v13.setBaseAddress(baseM);
                    long step14 = isSelf14 ? sizeN : 0;
                    long cursor14 = baseN;
                    if (!isSelf14) v14.setBaseAddress(baseN);
                    long step15 = isSelf15 ? sizeO : 0;
                    long cursor15 = baseO;
                    if (!isSelf15) v15.setBaseAddress(baseO);
                    long step16 = isSelf16 ? sizeP : 0;
                    long cursor16 = baseP;
                    if (!isSelf16) v16.setBaseAddress(baseP);
                    long step17 = isSelf17 ? sizeQ : 0;
                    long cursor17 = baseQ;
                    if (!isSelf17) v17.setBaseAddress(baseQ);
                    long step18 = isSelf18 ? sizeR : 0;
                    long cursor18 = baseR;
                    if (!isSelf18) v18.setBaseAddress(baseR);
                    long step19 = isSelf19 ? sizeS : 0;
                    long cursor19 = baseS;
                    if (!isSelf19) v19.setBaseAddress(baseS);
                    long step20 = isSelf20 ? sizeT : 0;
                    long cursor20 = baseT;
                    if (!isSelf20) v20.setBaseAddress(baseT);
                    long step21 = isSelf21 ? sizeU : 0;
                    long cursor21 = baseU;
                    if (!isSelf21) v21.setBaseAddress(baseU);
                    long step22 = isSelf22 ? sizeV : 0;
                    long cursor22 = baseV;
                    if (!isSelf22) v22.setBaseAddress(baseV);
                    long step23 = isSelf23 ? sizeW : 0;
                    long cursor23 = baseW;
                    if (!isSelf23) v23.setBaseAddress(baseW);
                    long step24 = isSelf24 ? sizeX : 0;
                    long cursor24 = baseX;
                    if (!isSelf24) v24.setBaseAddress(baseX);
                    long step25 = isSelf25 ? sizeY : 0;
                    long cursor25 = baseY;
                    if (!isSelf25) v25.setBaseAddress(baseY);
                    long step26 = isSelf26 ? sizeZ : 0;
                    long cursor26 = baseZ;
                    if (!isSelf26) v26.setBaseAddress(baseZ);
                    long step27 = isSelf27 ? sizeAA : 0;
                    long cursor27 = baseAA;
                    if (!isSelf27) v27.setBaseAddress(baseAA);
                    long step28 = isSelf28 ? sizeAB : 0;
                    long cursor28 = baseAB;
                    if (!isSelf28) v28.setBaseAddress(baseAB);
                    long step29 = isSelf29 ? sizeAC : 0;
                    long cursor29 = baseAC;
                    if (!isSelf29) v29.setBaseAddress(baseAC);
                    long step30 = isSelf30 ? sizeAD : 0;
                    long cursor30 = baseAD;
                    if (!isSelf30) v30.setBaseAddress(baseAD);

                    // The same view objects are rebased and handed over for every entity. A
                    // callback must not keep a view past its own call, because the next iteration
                    // moves its base address.
                    for (int i = 0; i < count; i++) {
                        // Only self fields are rebased per entity. Views of shared fields keep the
                        // address set before the loop.
                        if (isSelf1) v1.setBaseAddress(cursor1);
                        if (isSelf2) v2.setBaseAddress(cursor2);
                        if (isSelf3) v3.setBaseAddress(cursor3);
                        if (isSelf4) v4.setBaseAddress(cursor4);
                        if (isSelf5) v5.setBaseAddress(cursor5);
                        if (isSelf6) v6.setBaseAddress(cursor6);
                        if (isSelf7) v7.setBaseAddress(cursor7);
                        if (isSelf8) v8.setBaseAddress(cursor8);
                        if (isSelf9) v9.setBaseAddress(cursor9);
                        if (isSelf10) v10.setBaseAddress(cursor10);
                        if (isSelf11) v11.setBaseAddress(cursor11);
                        if (isSelf12) v12.setBaseAddress(cursor12);
                        if (isSelf13) v13.setBaseAddress(cursor13);
                        if (isSelf14) v14.setBaseAddress(cursor14);
                        if (isSelf15) v15.setBaseAddress(cursor15);
                        if (isSelf16) v16.setBaseAddress(cursor16);
                        if (isSelf17) v17.setBaseAddress(cursor17);
                        if (isSelf18) v18.setBaseAddress(cursor18);
                        if (isSelf19) v19.setBaseAddress(cursor19);
                        if (isSelf20) v20.setBaseAddress(cursor20);
                        if (isSelf21) v21.setBaseAddress(cursor21);
                        if (isSelf22) v22.setBaseAddress(cursor22);
                        if (isSelf23) v23.setBaseAddress(cursor23);
                        if (isSelf24) v24.setBaseAddress(cursor24);
                        if (isSelf25) v25.setBaseAddress(cursor25);
                        if (isSelf26) v26.setBaseAddress(cursor26);
                        if (isSelf27) v27.setBaseAddress(cursor27);
                        if (isSelf28) v28.setBaseAddress(cursor28);
                        if (isSelf29) v29.setBaseAddress(cursor29);
                        if (isSelf30) v30.setBaseAddress(cursor30);

                        // All thirty views are passed in field order, matching the order of the
                        // component classes.
                        callback.accept(v1, v2, v3, v4, v5, v6, v7, v8, v9, v10, v11, v12, v13, v14, v15, v16, v17, v18, v19, v20,
                                        v21, v22, v23, v24, v25, v26, v27, v28, v29, v30);

                        // Cursors advance after the callback, so entity i always reads base plus i
                        // times size. For fields with step 0 the addition leaves the cursor
                        // unchanged.
                        cursor1 += step1;
                        cursor2 += step2;
                        cursor3 += step3;
                        cursor4 += step4;
                        cursor5 += step5;
                        cursor6 += step6;
                        cursor7 += step7;
                        cursor8 += step8;
                        cursor9 += step9;
                        cursor10 += step10;
                        cursor11 += step11;
                        cursor12 += step12;
                        cursor13 += step13;
                        cursor14 += step14;
                        cursor15 += step15;
                        cursor16 += step16;
                        cursor17 += step17;
                        cursor18 += step18;
                        cursor19 += step19;
                        cursor20 += step20;
                        cursor21 += step21;
                        cursor22 += step22;
                        cursor23 += step23;
                        cursor24 += step24;
                        cursor25 += step25;
                        cursor26 += step26;
                        cursor27 += step27;
                        cursor28 += step28;
                        cursor29 += step29;
                        cursor30 += step30;
                    }
                }
            } finally {
                // This always pairs with enterIteration above, including on exceptions from the
                // callback.
                world.viewCache().exitIteration();
            }
        }
    }

}
