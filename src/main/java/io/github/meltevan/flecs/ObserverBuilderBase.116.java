package io.github.meltevan.flecs;

import java.lang.foreign.MemorySegment;

/**
 * This base class carries the native observer descriptor that the term methods from
 * QueryTermBuilder and the callback setters fill in. eachView writes the callback into it and then
 * builds the observer from it.
 */
public abstract class ObserverBuilderBase extends QueryTermBuilder<ObserverBuilder> {

    /** The native observer descriptor being configured. */
    protected final MemorySegment desc;

    /**
     * Sets the callback to process matched entities with 31 mutable component views.
     *
     * @param componentClassA The class of the A component to retrieve.
     * @param componentClassB The class of the B component to retrieve.
     * @param componentClassC The class of the C component to retrieve.
     * @param componentClassD The class of the D component to retrieve.
     * @param componentClassE The class of the E component to retrieve.
     * @param componentClassF The class of the F component to retrieve.
     * @param componentClassG The class of the G component to retrieve.
     * @param componentClassH The class of the H component to retrieve.
     * @param componentClassI The class of the I component to retrieve.
     * @param componentClassJ The class of the J component to retrieve.
     * @param componentClassK The class of the K component to retrieve.
     * @param componentClassL The class of the L component to retrieve.
     * @param componentClassM The class of the M component to retrieve.
     * @param componentClassN The class of the N component to retrieve.
     * @param componentClassO The class of the O component to retrieve.
     * @param componentClassP The class of the P component to retrieve.
     * @param componentClassQ The class of the Q component to retrieve.
     * @param componentClassR The class of the R component to retrieve.
     * @param componentClassS The class of the S component to retrieve.
     * @param componentClassT The class of the T component to retrieve.
     * @param componentClassU The class of the U component to retrieve.
     * @param componentClassV The class of the V component to retrieve.
     * @param componentClassW The class of the W component to retrieve.
     * @param componentClassX The class of the X component to retrieve.
     * @param componentClassY The class of the Y component to retrieve.
     * @param componentClassZ The class of the Z component to retrieve.
     * @param componentClassAA The class of the AA component to retrieve.
     * @param componentClassAB The class of the AB component to retrieve.
     * @param componentClassAC The class of the AC component to retrieve.
     * @param componentClassAD The class of the AD component to retrieve.
     * @param componentClassAE The class of the AE component to retrieve.
     * @param callback The callback to process entities and their mutable components.
     * @param <A> The type of the A component.
     * @param <B> The type of the B component.
     * @param <C> The type of the C component.
     * @param <D> The type of the D component.
     * @param <E> The type of the E component.
     * @param <F> The type of the F component.
     * @param <G> The type of the G component.
     * @param <H> The type of the H component.
     * @param <I> The type of the I component.
     * @param <J> The type of the J component.
     * @param <K> The type of the K component.
     * @param <L> The type of the L component.
     * @param <M> The type of the M component.
     * @param <N> The type of the N component.
     * @param <O> The type of the O component.
     * @param <P> The type of the P component.
     * @param <Q> The type of the Q component.
     * @param <R> The type of the R component.
     * @param <S> The type of the S component.
     * @param <T> The type of the T component.
     * @param <U> The type of the U component.
     * @param <V> The type of the V component.
     * @param <W> The type of the W component.
     * @param <X> The type of the X component.
     * @param <Y> The type of the Y component.
     * @param <Z> The type of the Z component.
     * @param <AA> The type of the AA component.
     * @param <AB> The type of the AB component.
     * @param <AC> The type of the AC component.
     * @param <AD> The type of the AD component.
     * @param <AE> The type of the AE component.
     * @param <VA> The type of the A views to retrieve.
     * @param <VB> The type of the B views to retrieve.
     * @param <VC> The type of the C views to retrieve.
     * @param <VD> The type of the D views to retrieve.
     * @param <VE> The type of the E views to retrieve.
     * @param <VF> The type of the F views to retrieve.
     * @param <VG> The type of the G views to retrieve.
     * @param <VH> The type of the H views to retrieve.
     * @param <VI> The type of the I views to retrieve.
     * @param <VJ> The type of the J views to retrieve.
     * @param <VK> The type of the K views to retrieve.
     * @param <VL> The type of the L views to retrieve.
     * @param <VM> The type of the M views to retrieve.
     * @param <VN> The type of the N views to retrieve.
     * @param <VO> The type of the O views to retrieve.
     * @param <VP> The type of the P views to retrieve.
     * @param <VQ> The type of the Q views to retrieve.
     * @param <VR> The type of the R views to retrieve.
     * @param <VS> The type of the S views to retrieve.
     * @param <VT> The type of the T views to retrieve.
     * @param <VU> The type of the U views to retrieve.
     * @param <VV> The type of the V views to retrieve.
     * @param <VW> The type of the W views to retrieve.
     * @param <VX> The type of the X views to retrieve.
     * @param <VY> The type of the Y views to retrieve.
     * @param <VZ> The type of the Z views to retrieve.
     * @param <VAA> The type of the AA views to retrieve.
     * @param <VAB> The type of the AB views to retrieve.
     * @param <VAC> The type of the AC views to retrieve.
     * @param <VAD> The type of the AD views to retrieve.
     * @param <VAE> The type of the AE views to retrieve.
     * @return The built observer.
     *
     * @apiNote <b>Do not store references to component views after the callback completes!</b>
     */
    @SuppressWarnings("unchecked")
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X, Y, Z, AA, AB, AC, AD, AE,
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
            VAE extends ComponentView> Observer eachView(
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
            Class<Y> componentClassY,
            Class<Z> componentClassZ,
            Class<AA> componentClassAA,
            Class<AB> componentClassAB,
            Class<AC> componentClassAC,
            Class<AD> componentClassAD,
            Class<AE> componentClassAE,
            ComponentView31Callback<VA, VB, VC, VD, VE, VF, VG, VH, VI, VJ, VK, VL, VM, VN, VO, VP, VQ, VR, VS, VT, VU, VV, VW, VX, VY, VZ, VAA, VAB, VAC, VAD, VAE> callback) {
        // Components are looked up in the registry once, while the observer is being built, not
        // inside the native callback. Each of the 31 classes must therefore already resolve in the
        // registry when eachView is called.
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
        Component<?> componentY = world.componentRegistry().getComponent(componentClassY);
        Component<?> componentZ = world.componentRegistry().getComponent(componentClassZ);
        Component<?> componentAA = world.componentRegistry().getComponent(componentClassAA);
        Component<?> componentAB = world.componentRegistry().getComponent(componentClassAB);
        Component<?> componentAC = world.componentRegistry().getComponent(componentClassAC);
        Component<?> componentAD = world.componentRegistry().getComponent(componentClassAD);
        Component<?> componentAE = world.componentRegistry().getComponent(componentClassAE);
        // Sizes are read once here and captured by the lambda, so the upcall does no registry work
        // per invocation. The same size is used for the native field lookup and as the per-row
        // step, so the two always agree.
        long sizeA = componentA.size();
        long sizeB = componentB.size();
        long sizeC = componentC.size();
        long sizeD = componentD.size();
        long sizeE = componentE.size();
        long sizeF = componentF.size();
        long sizeG = componentG.size();
        long sizeH = componentH.size();
        long sizeI = componentI.size();
        long sizeJ = componentJ.size();
        long sizeK = componentK.size();
        long sizeL = componentL.size();
        long sizeM = componentM.size();
        long sizeN = componentN.size();
        long sizeO = componentO.size();
        long sizeP = componentP.size();
        long sizeQ = componentQ.size();
        long sizeR = componentR.size();
        long sizeS = componentS.size();
        long sizeT = componentT.size();
        long sizeU = componentU.size();
        long sizeV = componentV.size();
        long sizeW = componentW.size();
        long sizeX = componentX.size();
        long sizeY = componentY.size();
        long sizeZ = componentZ.size();
        long sizeAA = componentAA.size();
        long sizeAB = componentAB.size();
        long sizeAC = componentAC.size();
        long sizeAD = componentAD.size();
        long sizeAE = componentAE.size();

        // The upcall stub is allocated in the world's arena, so it stays valid as long as that
        // arena does, and each eachView call allocates a new stub there. The lambda captures the
        // component classes, the sizes and the callback, and it runs on every observer invocation,
        // which can be many times per frame.
        MemorySegment callbackStub = ecs_iter_action_t.allocate(iter -> {
            // Views must be acquired between enterIteration and exitIteration. The finally block
            // below guarantees the matching exit even if a view lookup, a native call or the user
            // callback throws, so the cache's iteration state never stays entered.
            world.viewCache().enterIteration();
            try {
                // The views are acquired once per native invocation and reused for every row; only
                // their base address changes. The cast is unchecked because of erasure, so the
                // view types chosen for VA..VAE must match what the cache returns for each class.
                // A mismatch is not caught here and only shows up when the callback receives its
                // arguments.
                VA componentViewA = (VA) world.viewCache().acquireComponentMutView(componentClassA);
                VB componentViewB = (VB) world.viewCache().acquireComponentMutView(componentClassB);
                VC componentViewC = (VC) world.viewCache().acquireComponentMutView(componentClassC);
                VD componentViewD = (VD) world.viewCache().acquireComponentMutView(componentClassD);
                VE componentViewE = (VE) world.viewCache().acquireComponentMutView(componentClassE);
                VF componentViewF = (VF) world.viewCache().acquireComponentMutView(componentClassF);
                VG componentViewG = (VG) world.viewCache().acquireComponentMutView(componentClassG);
                VH componentViewH = (VH) world.viewCache().acquireComponentMutView(componentClassH);
                VI componentViewI = (VI) world.viewCache().acquireComponentMutView(componentClassI);
                VJ componentViewJ = (VJ) world.viewCache().acquireComponentMutView(componentClassJ);
                VK componentViewK = (VK) world.viewCache().acquireComponentMutView(componentClassK);
                VL componentViewL = (VL) world.viewCache().acquireComponentMutView(componentClassL);
                VM componentViewM = (VM) world.viewCache().acquireComponentMutView(componentClassM);
                VN componentViewN = (VN) world.viewCache().acquireComponentMutView(componentClassN);
                VO componentViewO = (VO) world.viewCache().acquireComponentMutView(componentClassO);
                VP componentViewP = (VP) world.viewCache().acquireComponentMutView(componentClassP);
                VQ componentViewQ = (VQ) world.viewCache().acquireComponentMutView(componentClassQ);
                VR componentViewR = (VR) world.viewCache().acquireComponentMutView(componentClassR);
                VS componentViewS = (VS) world.viewCache().acquireComponentMutView(componentClassS);
                VT componentViewT = (VT) world.viewCache().acquireComponentMutView(componentClassT);
                VU componentViewU = (VU) world.viewCache().acquireComponentMutView(componentClassU);
                VV componentViewV = (VV) world.viewCache().acquireComponentMutView(componentClassV);
                VW componentViewW = (VW) world.viewCache().acquireComponentMutView(componentClassW);
                VX componentViewX = (VX) world.viewCache().acquireComponentMutView(componentClassX);
                VY componentViewY = (VY) world.viewCache().acquireComponentMutView(componentClassY);
                VZ componentViewZ = (VZ) world.viewCache().acquireComponentMutView(componentClassZ);
                VAA componentViewAA = (VAA) world.viewCache().acquireComponentMutView(componentClassAA);
                VAB componentViewAB = (VAB) world.viewCache().acquireComponentMutView(componentClassAB);
                VAC componentViewAC = (VAC) world.viewCache().acquireComponentMutView(componentClassAC);
                VAD componentViewAD = (VAD) world.viewCache().acquireComponentMutView(componentClassAD);
                VAE componentViewAE = (VAE) world.viewCache().acquireComponentMutView(componentClassAE);

                // The field index passed as a byte is the term's position in the query, 0 for A
                // through 30 for AE. The query's terms must therefore be declared in the same
                // order as the classes passed here, or each view is aimed at another component's
                // memory. The size passed with each index is the one resolved from the registry
                // for the matching class.
                long baseA = flecs_h.ecs_field_w_size(iter, sizeA, (byte) 0).address();
                long baseB = flecs_h.ecs_field_w_size(iter, sizeB, (byte) 1).address();
                long baseC = flecs_h.ecs_field_w_size(iter, sizeC, (byte) 2).address();
                long baseD = flecs_h.ecs_field_w_size(iter, sizeD, (byte) 3).address();
                long baseE = flecs_h.ecs_field_w_size(iter, sizeE, (byte) 4).address();
                long baseF = flecs_h.ecs_field_w_size(iter, sizeF, (byte) 5).address();
                long baseG = flecs_h.ecs_field_w_size(iter, sizeG, (byte) 6).address();
                long baseH = flecs_h.ecs_field_w_size(iter, sizeH, (byte) 7).address();
                long baseI = flecs_h.ecs_field_w_size(iter, sizeI, (byte) 8).address();
                long baseJ = flecs_h.ecs_field_w_size(iter, sizeJ, (byte) 9).address();
                long baseK = flecs_h.ecs_field_w_size(iter, sizeK, (byte) 10).address();
                long baseL = flecs_h.ecs_field_w_size(iter, sizeL, (byte) 11).address();
                long baseM = flecs_h.ecs_field_w_size(iter, sizeM, (byte) 12).address();
                long baseN = flecs_h.ecs_field_w_size(iter, sizeN, (byte) 13).address();
                long baseO = flecs_h.ecs_field_w_size(iter, sizeO, (byte) 14).address();
                long baseP = flecs_h.ecs_field_w_size(iter, sizeP, (byte) 15).address();
                long baseQ = flecs_h.ecs_field_w_size(iter, sizeQ, (byte) 16).address();
                long baseR = flecs_h.ecs_field_w_size(iter, sizeR, (byte) 17).address();
                long baseS = flecs_h.ecs_field_w_size(iter, sizeS, (byte) 18).address();
                long baseT = flecs_h.ecs_field_w_size(iter, sizeT, (byte) 19).address();
                long baseU = flecs_h.ecs_field_w_size(iter, sizeU, (byte) 20).address();
                long baseV = flecs_h.ecs_field_w_size(iter, sizeV, (byte) 21).address();
                long baseW = flecs_h.ecs_field_w_size(iter, sizeW, (byte) 22).address();
                long baseX = flecs_h.ecs_field_w_size(iter, sizeX, (byte) 23).address();
                long baseY = flecs_h.ecs_field_w_size(iter, sizeY, (byte) 24).address();
                long baseZ = flecs_h.ecs_field_w_size(iter, sizeZ, (byte) 25).address();
                long baseAA = flecs_h.ecs_field_w_size(iter, sizeAA, (byte) 26).address();
                long baseAB = flecs_h.ecs_field_w_size(iter, sizeAB, (byte) 27).address();
                long baseAC = flecs_h.ecs_field_w_size(iter, sizeAC, (byte) 28).address();
                long baseAD = flecs_h.ecs_field_w_size(iter, sizeAD, (byte) 29).address();
                long baseAE = flecs_h.ecs_field_w_size(iter, sizeAE, (byte) 30).address();

                // The row count comes from the iterator for this invocation. Several invocations
                // can happen for one event, one per matched table.
                int count = ecs_iter_t.count(iter);
                // When the iterator reports zero rows and carries no table, count is raised to 1
                // so the callback still runs exactly once with every view at its field's base
                // address. A zero count with a non-null table is left as is, so an empty table
                // makes the loop body run zero times and the callback is never called. Removing
                // this branch would silently drop every invocation that arrives without a table.
                if (count == 0 && ecs_iter_t.table(iter).address() == 0) {
                    count = 1;
                }

                // Self or not is asked again on every invocation rather than decided at build
                // time, because the same term can be matched directly on one table and resolved
                // through another entity on the next. Each field is asked independently, so one
                // call can mix self and shared fields.
                boolean isSelfA = flecs_h.ecs_field_is_self(iter, (byte) 0);
                boolean isSelfB = flecs_h.ecs_field_is_self(iter, (byte) 1);
                boolean isSelfC = flecs_h.ecs_field_is_self(iter, (byte) 2);
                boolean isSelfD = flecs_h.ecs_field_is_self(iter, (byte) 3);
                boolean isSelfE = flecs_h.ecs_field_is_self(iter, (byte) 4);
                boolean isSelfF = flecs_h.ecs_field_is_self(iter, (byte) 5);
                boolean isSelfG = flecs_h.ecs_field_is_self(iter, (byte) 6);
                boolean isSelfH = flecs_h.ecs_field_is_self(iter, (byte) 7);
                boolean isSelfI = flecs_h.ecs_field_is_self(iter, (byte) 8);
                boolean isSelfJ = flecs_h.ecs_field_is_self(iter, (byte) 9);
                boolean isSelfK = flecs_h.ecs_field_is_self(iter, (byte) 10);
                boolean isSelfL = flecs_h.ecs_field_is_self(iter, (byte) 11);
                boolean isSelfM = flecs_h.ecs_field_is_self(iter, (byte) 12);
                boolean isSelfN = flecs_h.ecs_field_is_self(iter, (byte) 13);
                boolean isSelfO = flecs_h.ecs_field_is_self(iter, (byte) 14);
                boolean isSelfP = flecs_h.ecs_field_is_self(iter, (byte) 15);
                boolean isSelfQ = flecs_h.ecs_field_is_self(iter, (byte) 16);
                boolean isSelfR = flecs_h.ecs_field_is_self(iter, (byte) 17);
                boolean isSelfS = flecs_h.ecs_field_is_self(iter, (byte) 18);
                boolean isSelfT = flecs_h.ecs_field_is_self(iter, (byte) 19);
                boolean isSelfU = flecs_h.ecs_field_is_self(iter, (byte) 20);
                boolean isSelfV = flecs_h.ecs_field_is_self(iter, (byte) 21);
                boolean isSelfW = flecs_h.ecs_field_is_self(iter, (byte) 22);
                boolean isSelfX = flecs_h.ecs_field_is_self(iter, (byte) 23);
                boolean isSelfY = flecs_h.ecs_field_is_self(iter, (byte) 24);
                boolean isSelfZ = flecs_h.ecs_field_is_self(iter, (byte) 25);
                boolean isSelfAA = flecs_h.ecs_field_is_self(iter, (byte) 26);
                boolean isSelfAB = flecs_h.ecs_field_is_self(iter, (byte) 27);
                boolean isSelfAC = flecs_h.ecs_field_is_self(iter, (byte) 28);
                boolean isSelfAD = flecs_h.ecs_field_is_self(iter, (byte) 29);
                boolean isSelfAE = flecs_h.ecs_field_is_self(iter, (byte) 30);

                // A self field lives in the matched table's column, one value per row, so its
                // cursor advances by the component size after each row. A field that is not self
                // resolves to one value shared by all rows, so its step is 0 and its cursor never
                // moves. For example, with sizeA = 8, baseA = 0x1000 and count = 3, a self field A
                // is viewed at 0x1000, 0x1008 and 0x1010, while a shared field stays at 0x1000 for
                // all three rows.
                long stepA = isSelfA ? sizeA : 0;
                long cursorA = baseA;
                // A shared field's address is the same for every row, so it is set once before the
                // loop rather than per row. The loop below only touches self fields, so this is
                // the only place a shared view gets its address. Dropping it would leave the view
                // at whatever address it held before this callback.
                if (!isSelfA) {
                    componentViewA.setBaseAddress(baseA);
                }

                long stepB = isSelfB ? sizeB : 0;
                long cursorB = baseB;
                if (!isSelfB) {
                    componentViewB.setBaseAddress(baseB);
                }

                long stepC = isSelfC ? sizeC : 0;
                long cursorC = baseC;
                if (!isSelfC) {
                    componentViewC.setBaseAddress(baseC);
                }

                long stepD = isSelfD ? sizeD : 0;
                long cursorD = baseD;
                if (!isSelfD) {
                    componentViewD.setBaseAddress(baseD);
                }

                long stepE = isSelfE ? sizeE : 0;
                long cursorE = baseE;
                if (!isSelfE) {
                    componentViewE.setBaseAddress(baseE);
                }

                long stepF = isSelfF ? sizeF : 0;
                long cursorF = baseF;
                if (!isSelfF) {
                    componentViewF.setBaseAddress(baseF);
                }

                long stepG = isSelfG ? sizeG : 0;
                long cursorG = baseG;
                if (!isSelfG) {
                    componentViewG.setBaseAddress(baseG);
                }

                long stepH = isSelfH ? sizeH : 0;
                long cursorH = baseH;
                if (!isSelfH) {
                    componentViewH.setBaseAddress(baseH);
                }

                long stepI = isSelfI ? sizeI : 0;
                long cursorI = baseI;
                if (!isSelfI) {
                    componentViewI.setBaseAddress(baseI);
                }

                long stepJ = isSelfJ ? sizeJ : 0;
                long cursorJ = baseJ;
                if (!isSelfJ) {
                    componentViewJ.setBaseAddress(baseJ);
                }

                long stepK = isSelfK ? sizeK : 0;
                long cursorK = baseK;
                if (!isSelfK) {
                    componentViewK.setBaseAddress(baseK);
                }

                long stepL = isSelfL ? sizeL : 0;
                long cursorL = baseL;
                if (!isSelfL) {
                    componentViewL.setBaseAddress(baseL);
                }

                long stepM = isSelfM ? sizeM : 0;
                long cursorM = baseM;
                if (!isSelfM) {
                    componentViewM.setBaseAddress(baseM);
                }

                long stepN = isSelfN ? sizeN : 0;
                long cursorN = baseN;
                if (!isSelfN) {
                    componentViewN.setBaseAddress(baseN);
                }

                long stepO = isSelfO ? sizeO : 0;
                long cursorO = baseO;
                if (!isSelfO) {
                    componentViewO.setBaseAddress(baseO);
                }

                long stepP = isSelfP ? sizeP : 0;
                long cursorP = baseP;
                if (!isSelfP) {
                    componentViewP.setBaseAddress(baseP);
                }

                long stepQ = isSelfQ ? sizeQ : 0;
                long cursorQ = baseQ;
                if (!isSelfQ) {
                    componentViewQ.setBaseAddress(baseQ);
                }

                long stepR = isSelfR ? sizeR : 0;
                long cursorR = baseR;
                if (!isSelfR) {
                    componentViewR.setBaseAddress(baseR);
                }

                long stepS = isSelfS ? sizeS : 0;
                long cursorS = baseS;
                if (!isSelfS) {
                    componentViewS.setBaseAddress(baseS);
                }

                long stepT = isSelfT ? sizeT : 0;
                long cursorT = baseT;
                if (!isSelfT) {
                    componentViewT.setBaseAddress(baseT);
                }

                long stepU = isSelfU ? sizeU : 0;
                long cursorU = baseU;
                if (!isSelfU) {
                    componentViewU.setBaseAddress(baseU);
                }

                long stepV = isSelfV ? sizeV : 0;
                long cursorV = baseV;
                if (!isSelfV) {
                    componentViewV.setBaseAddress(baseV);
                }

                long stepW = isSelfW ? sizeW : 0;
                long cursorW = baseW;
                if (!isSelfW) {
                    componentViewW.setBaseAddress(baseW);
                }

                long stepX = isSelfX ? sizeX : 0;
                long cursorX = baseX;
                if (!isSelfX) {
                    componentViewX.setBaseAddress(baseX);
                }

                long stepY = isSelfY ? sizeY : 0;
                long cursorY = baseY;
                if (!isSelfY) {
                    componentViewY.setBaseAddress(baseY);
                }

                long stepZ = isSelfZ ? sizeZ : 0;
                long cursorZ = baseZ;
                if (!isSelfZ) {
                    componentViewZ.setBaseAddress(baseZ);
                }

                long stepAA = isSelfAA ? sizeAA : 0;
                long cursorAA = baseAA;
                if (!isSelfAA) {
                    componentViewAA.setBaseAddress(baseAA);
                }

                long stepAB = isSelfAB ? sizeAB : 0;
                long cursorAB = baseAB;
                if (!isSelfAB) {
                    componentViewAB.setBaseAddress(baseAB);
                }

                long stepAC = isSelfAC ? sizeAC : 0;
                long cursorAC = baseAC;
                if (!isSelfAC) {
                    componentViewAC.setBaseAddress(baseAC);
                }

                long stepAD = isSelfAD ? sizeAD : 0;
                long cursorAD = baseAD;
                if (!isSelfAD) {
                    componentViewAD.setBaseAddress(baseAD);
                }

                long stepAE = isSelfAE ? sizeAE : 0;
                long cursorAE = baseAE;
                if (!isSelfAE) {
                    componentViewAE.setBaseAddress(baseAE);
                }

                // Rows are visited in order from 0 to count - 1, and the callback is called once
                // per row. If the callback throws, the remaining rows are skipped and the
                // exception leaves through the finally block.
                for (int i = 0; i < count; i++) {
                    // Only self fields are repositioned per row, and this must happen before the
                    // callback so the view points at the current row. The same view objects serve
                    // every row, so a view kept by the callback keeps moving after it returns,
                    // which is the reason for the apiNote.
                    if (isSelfA) {
                        componentViewA.setBaseAddress(cursorA);
                    }

                    if (isSelfB) {
                        componentViewB.setBaseAddress(cursorB);
                    }

                    if (isSelfC) {
                        componentViewC.setBaseAddress(cursorC);
                    }

                    if (isSelfD) {
                        componentViewD.setBaseAddress(cursorD);
                    }

                    if (isSelfE) {
                        componentViewE.setBaseAddress(cursorE);
                    }

                    if (isSelfF) {
                        componentViewF.setBaseAddress(cursorF);
                    }

                    if (isSelfG) {
                        componentViewG.setBaseAddress(cursorG);
                    }

                    if (isSelfH) {
                        componentViewH.setBaseAddress(cursorH);
                    }

                    if (isSelfI) {
                        componentViewI.setBaseAddress(cursorI);
                    }

                    if (isSelfJ) {
                        componentViewJ.setBaseAddress(cursorJ);
                    }

                    if (isSelfK) {
                        componentViewK.setBaseAddress(cursorK);
                    }

                    if (isSelfL) {
                        componentViewL.setBaseAddress(cursorL);
                    }

                    if (isSelfM) {
                        componentViewM.setBaseAddress(cursorM);
                    }

                    if (isSelfN) {
                        componentViewN.setBaseAddress(cursorN);
                    }

                    if (isSelfO) {
                        componentViewO.setBaseAddress(cursorO);
                    }

                    if (isSelfP) {
                        componentViewP.setBaseAddress(cursorP);
                    }

                    if (isSelfQ) {
                        componentViewQ.setBaseAddress(cursorQ);
                    }

                    if (isSelfR) {
                        componentViewR.setBaseAddress(cursorR);
                    }

                    if (isSelfS) {
                        componentViewS.setBaseAddress(cursorS);
                    }

                    if (isSelfT) {
                        componentViewT.setBaseAddress(cursorT);
                    }

                    if (isSelfU) {
                        componentViewU.setBaseAddress(cursorU);
                    }

                    if (isSelfV) {
                        componentViewV.setBaseAddress(cursorV);
                    }

                    if (isSelfW) {
                        componentViewW.setBaseAddress(cursorW);
                    }

                    if (isSelfX) {
                        componentViewX.setBaseAddress(cursorX);
                    }

                    if (isSelfY) {
                        componentViewY.setBaseAddress(cursorY);
                    }

                    if (isSelfZ) {
                        componentViewZ.setBaseAddress(cursorZ);
                    }

                    if (isSelfAA) {
                        componentViewAA.setBaseAddress(cursorAA);
                    }

                    if (isSelfAB) {
                        componentViewAB.setBaseAddress(cursorAB);
                    }

                    if (isSelfAC) {
                        componentViewAC.setBaseAddress(cursorAC);
                    }

                    if (isSelfAD) {
                        componentViewAD.setBaseAddress(cursorAD);
                    }

                    if (isSelfAE) {
                        componentViewAE.setBaseAddress(cursorAE);
                    }

                    callback.accept(componentViewA, componentViewB, componentViewC, componentViewD, componentViewE,
                            componentViewF, componentViewG, componentViewH, componentViewI, componentViewJ,
                            componentViewK, componentViewL, componentViewM, componentViewN, componentViewO,
                            componentViewP, componentViewQ, componentViewR, componentViewS, componentViewT,
                            componentViewU, componentViewV, componentViewW, componentViewX, componentViewY,
                            componentViewZ, componentViewAA, componentViewAB, componentViewAC, componentViewAD,
                            componentViewAE);

                    // The cursors advance only after the callback has run for the current row.
                    // Shared fields add 0 and stay on their single value. After the last row a
                    // self cursor points one element past the column, for example 0x1018 in the
                    // example above; it is never read there because the loop ends.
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
                    cursorY += stepY;
                    cursorZ += stepZ;
                    cursorAA += stepAA;
                    cursorAB += stepAB;
                    cursorAC += stepAC;
                    cursorAD += stepAD;
                    cursorAE += stepAE;
                }
            } finally {
                // The exit runs once per native invocation, not once per row. The views handed to
                // the callback must not be used after this point.
                world.viewCache().exitIteration();
            }
        }, world.arena());

        // The callback must be stored in the descriptor before build() runs, because build()
        // creates the observer from the current contents of desc. Calling eachView twice on one
        // builder overwrites the callback slot with the newer stub.
        ecs_observer_desc_t.callback(desc, callbackStub);
        // This returns the observer created from desc, with the 31-view callback as its action.
        // The returned observer is the only handle this method gives back to the caller.
        return build();
    }

}
