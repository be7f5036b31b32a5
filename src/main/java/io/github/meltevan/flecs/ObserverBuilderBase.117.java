package io.github.meltevan.flecs;

import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;

/**
 * Shared base for observer builders. It holds the native observer descriptor and fills in its
 * callback before the observer is built.
 */
public abstract class ObserverBuilderBase extends QueryTermBuilder<ObserverBuilder> {
    /**
     * Native observer descriptor. eachView writes the callback field here and then calls build().
     */
    protected final MemorySegment desc;

    /**
     * Builds an observer that calls the callback once per matched entity. It passes the entity id
     * followed by 31 views, in the same order as the class arguments. A through AE only type the
     * class tokens. Each acquired view is cast without checking to VA through VAE, so each view
     * type must be the one the view cache returns for its class.
     */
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
            VAE extends ComponentView>
    Observer eachView(
            Class<A> componentClassA, Class<B> componentClassB, Class<C> componentClassC, Class<D> componentClassD,
            Class<E> componentClassE, Class<F> componentClassF, Class<G> componentClassG, Class<H> componentClassH,
            Class<I> componentClassI, Class<J> componentClassJ, Class<K> componentClassK, Class<L> componentClassL,
            Class<M> componentClassM, Class<N> componentClassN, Class<O> componentClassO, Class<P> componentClassP,
            Class<Q> componentClassQ, Class<R> componentClassR, Class<S> componentClassS, Class<T> componentClassT,
            Class<U> componentClassU, Class<V> componentClassV, Class<W> componentClassW, Class<X> componentClassX,
            Class<Y> componentClassY, Class<Z> componentClassZ,
            Class<AA> componentClassAA, Class<AB> componentClassAB, Class<AC> componentClassAC,
            Class<AD> componentClassAD, Class<AE> componentClassAE,
            ComponentView31WithEntityCallback<VA, VB, VC, VD, VE, VF, VG, VH, VI, VJ, VK, VL, VM, VN, VO,
                    VP, VQ, VR, VS, VT, VU, VV, VW, VX, VY, VZ,
                    VAA, VAB, VAC, VAD, VAE> callback) {

        // Component classes are resolved here when the observer is built, not on each event. A
        // class that has not been registered fails now rather than inside the callback.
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

        // Sizes are read once when the observer is built and captured by the lambda, so no
        // registry lookup happens on the native callback path.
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

        // The native stub lives in the world's arena. It stays callable only as long as that arena
        // is alive, and it keeps the captured classes, sizes and callback reachable for that time.
        MemorySegment callbackStub = ecs_iter_action_t.allocate(it -> {
            // Every enterIteration must be matched by exitIteration. The finally block below
            // guarantees this even when the callback or a native call throws.
            world.viewCache().enterIteration();
            try {
                // The same view objects are reused for every entity in this callback and only
                // rebased between calls. A callback that keeps a view after it returns will see
                // whatever entity the view was last pointed at, not the one it was handed.
                @SuppressWarnings("unchecked") VA componentView0 = (VA) world.viewCache().acquireComponentMutView(componentClassA);
                @SuppressWarnings("unchecked") VB componentView1 = (VB) world.viewCache().acquireComponentMutView(componentClassB);
                @SuppressWarnings("unchecked") VC componentView2 = (VC) world.viewCache().acquireComponentMutView(componentClassC);
                @SuppressWarnings("unchecked") VD componentView3 = (VD) world.viewCache().acquireComponentMutView(componentClassD);
                @SuppressWarnings("unchecked") VE componentView4 = (VE) world.viewCache().acquireComponentMutView(componentClassE);
                @SuppressWarnings("unchecked") VF componentView5 = (VF) world.viewCache().acquireComponentMutView(componentClassF);
                @SuppressWarnings("unchecked") VG componentView6 = (VG) world.viewCache().acquireComponentMutView(componentClassG);
                @SuppressWarnings("unchecked") VH componentView7 = (VH) world.viewCache().acquireComponentMutView(componentClassH);
                @SuppressWarnings("unchecked") VI componentView8 = (VI) world.viewCache().acquireComponentMutView(componentClassI);
                @SuppressWarnings("unchecked") VJ componentView9 = (VJ) world.viewCache().acquireComponentMutView(componentClassJ);
                @SuppressWarnings("unchecked") VK componentView10 = (VK) world.viewCache().acquireComponentMutView(componentClassK);
                @SuppressWarnings("unchecked") VL componentView11 = (VL) world.viewCache().acquireComponentMutView(componentClassL);
                @SuppressWarnings("unchecked") VM componentView12 = (VM) world.viewCache().acquireComponentMutView(componentClassM);
                @SuppressWarnings("unchecked") VN componentView13 = (VN) world.viewCache().acquireComponentMutView(componentClassN);
                @SuppressWarnings("unchecked") VO componentView14 = (VO) world.viewCache().acquireComponentMutView(componentClassO);
                @SuppressWarnings("unchecked") VP componentView15 = (VP) world.viewCache().acquireComponentMutView(componentClassP);
                @SuppressWarnings("unchecked") VQ componentView16 = (VQ) world.viewCache().acquireComponentMutView(componentClassQ);
                @SuppressWarnings("unchecked") VR componentView17 = (VR) world.viewCache().acquireComponentMutView(componentClassR);
                @SuppressWarnings("unchecked") VS componentView18 = (VS) world.viewCache().acquireComponentMutView(componentClassS);
                @SuppressWarnings("unchecked") VT componentView19 = (VT) world.viewCache().acquireComponentMutView(componentClassT);
                @SuppressWarnings("unchecked") VU componentView20 = (VU) world.viewCache().acquireComponentMutView(componentClassU);
                @SuppressWarnings("unchecked") VV componentView21 = (VV) world.viewCache().acquireComponentMutView(componentClassV);
                @SuppressWarnings("unchecked") VW componentView22 = (VW) world.viewCache().acquireComponentMutView(componentClassW);
                @SuppressWarnings("unchecked") VX componentView23 = (VX) world.viewCache().acquireComponentMutView(componentClassX);
                @SuppressWarnings("unchecked") VY componentView24 = (VY) world.viewCache().acquireComponentMutView(componentClassY);
                @SuppressWarnings("unchecked") VZ componentView25 = (VZ) world.viewCache().acquireComponentMutView(componentClassZ);
                @SuppressWarnings("unchecked") VAA componentView26 = (VAA) world.viewCache().acquireComponentMutView(componentClassAA);
                @SuppressWarnings("unchecked") VAB componentView27 = (VAB) world.viewCache().acquireComponentMutView(componentClassAB);
                @SuppressWarnings("unchecked") VAC componentView28 = (VAC) world.viewCache().acquireComponentMutView(componentClassAC);
                @SuppressWarnings("unchecked") VAD componentView29 = (VAD) world.viewCache().acquireComponentMutView(componentClassAD);
                @SuppressWarnings("unchecked") VAE componentView30 = (VAE) world.viewCache().acquireComponentMutView(componentClassAE);

                MemorySegment entities = ecs_iter_t.entities(it);
                // Field index n is read with the size of the n-th class argument. The classes must
                // therefore be given in the same order as the observer's terms, or each view is
                // pointed at another component's data with the wrong stride. The index is passed
                // as a byte because the native field index is an 8-bit value, and 0 to 30 fits.
                long arrayA = flecs_h.ecs_field_w_size(it, sizeA, (byte) 0).address();
                long arrayB = flecs_h.ecs_field_w_size(it, sizeB, (byte) 1).address();
                long arrayC = flecs_h.ecs_field_w_size(it, sizeC, (byte) 2).address();
                long arrayD = flecs_h.ecs_field_w_size(it, sizeD, (byte) 3).address();
                long arrayE = flecs_h.ecs_field_w_size(it, sizeE, (byte) 4).address();
                long arrayF = flecs_h.ecs_field_w_size(it, sizeF, (byte) 5).address();
                long arrayG = flecs_h.ecs_field_w_size(it, sizeG, (byte) 6).address();
                long arrayH = flecs_h.ecs_field_w_size(it, sizeH, (byte) 7).address();
                long arrayI = flecs_h.ecs_field_w_size(it, sizeI, (byte) 8).address();
                long arrayJ = flecs_h.ecs_field_w_size(it, sizeJ, (byte) 9).address();
                long arrayK = flecs_h.ecs_field_w_size(it, sizeK, (byte) 10).address();
                long arrayL = flecs_h.ecs_field_w_size(it, sizeL, (byte) 11).address();
                long arrayM = flecs_h.ecs_field_w_size(it, sizeM, (byte) 12).address();
                long arrayN = flecs_h.ecs_field_w_size(it, sizeN, (byte) 13).address();
                long arrayO = flecs_h.ecs_field_w_size(it, sizeO, (byte) 14).address();
                long arrayP = flecs_h.ecs_field_w_size(it, sizeP, (byte) 15).address();
                long arrayQ = flecs_h.ecs_field_w_size(it, sizeQ, (byte) 16).address();
                long arrayR = flecs_h.ecs_field_w_size(it, sizeR, (byte) 17).address();
                long arrayS = flecs_h.ecs_field_w_size(it, sizeS, (byte) 18).address();
                long arrayT = flecs_h.ecs_field_w_size(it, sizeT, (byte) 19).address();
                long arrayU = flecs_h.ecs_field_w_size(it, sizeU, (byte) 20).address();
                long arrayV = flecs_h.ecs_field_w_size(it, sizeV, (byte) 21).address();
                long arrayW = flecs_h.ecs_field_w_size(it, sizeW, (byte) 22).address();
                long arrayX = flecs_h.ecs_field_w_size(it, sizeX, (byte) 23).address();
                long arrayY = flecs_h.ecs_field_w_size(it, sizeY, (byte) 24).address();
                long arrayZ = flecs_h.ecs_field_w_size(it, sizeZ, (byte) 25).address();
                long arrayAA = flecs_h.ecs_field_w_size(it, sizeAA, (byte) 26).address();
                long arrayAB = flecs_h.ecs_field_w_size(it, sizeAB, (byte) 27).address();
                long arrayAC = flecs_h.ecs_field_w_size(it, sizeAC, (byte) 28).address();
                long arrayAD = flecs_h.ecs_field_w_size(it, sizeAD, (byte) 29).address();
                long arrayAE = flecs_h.ecs_field_w_size(it, sizeAE, (byte) 30).address();
                // When count is 0 the loop does not run and the callback is never invoked. The
                // views are still acquired and released around it.
                int count = ecs_iter_t.count(it);

                // 0. Déterminer l'état de "sharing" une seule fois par callback
                boolean isSelf0 = flecs_h.ecs_field_is_self(it, (byte) 0);
                // A self field has one element per matched entity, laid out contiguously. A field
                // that is not self holds a single value shared by every entity in this call, so it
                // must not be indexed by i.
                boolean isSelf1 = flecs_h.ecs_field_is_self(it, (byte) 1);
                boolean isSelf2 = flecs_h.ecs_field_is_self(it, (byte) 2);
                boolean isSelf3 = flecs_h.ecs_field_is_self(it, (byte) 3);
                boolean isSelf4 = flecs_h.ecs_field_is_self(it, (byte) 4);
                boolean isSelf5 = flecs_h.ecs_field_is_self(it, (byte) 5);
                boolean isSelf6 = flecs_h.ecs_field_is_self(it, (byte) 6);
                boolean isSelf7 = flecs_h.ecs_field_is_self(it, (byte) 7);
                boolean isSelf8 = flecs_h.ecs_field_is_self(it, (byte) 8);
                boolean isSelf9 = flecs_h.ecs_field_is_self(it, (byte) 9);
                boolean isSelf10 = flecs_h.ecs_field_is_self(it, (byte) 10);
                boolean isSelf11 = flecs_h.ecs_field_is_self(it, (byte) 11);
                boolean isSelf12 = flecs_h.ecs_field_is_self(it, (byte) 12);
                boolean isSelf13 = flecs_h.ecs_field_is_self(it, (byte) 13);
                boolean isSelf14 = flecs_h.ecs_field_is_self(it, (byte) 14);
                boolean isSelf15 = flecs_h.ecs_field_is_self(it, (byte) 15);
                boolean isSelf16 = flecs_h.ecs_field_is_self(it, (byte) 16);
                boolean isSelf17 = flecs_h.ecs_field_is_self(it, (byte) 17);
                boolean isSelf18 = flecs_h.ecs_field_is_self(it, (byte) 18);
                boolean isSelf19 = flecs_h.ecs_field_is_self(it, (byte) 19);
                boolean isSelf20 = flecs_h.ecs_field_is_self(it, (byte) 20);
                boolean isSelf21 = flecs_h.ecs_field_is_self(it, (byte) 21);
                boolean isSelf22 = flecs_h.ecs_field_is_self(it, (byte) 22);
                boolean isSelf23 = flecs_h.ecs_field_is_self(it, (byte) 23);
                boolean isSelf24 = flecs_h.ecs_field_is_self(it, (byte) 24);
                boolean isSelf25 = flecs_h.ecs_field_is_self(it, (byte) 25);
                boolean isSelf26 = flecs_h.ecs_field_is_self(it, (byte) 26);
                boolean isSelf27 = flecs_h.ecs_field_is_self(it, (byte) 27);
                boolean isSelf28 = flecs_h.ecs_field_is_self(it, (byte) 28);
                boolean isSelf29 = flecs_h.ecs_field_is_self(it, (byte) 29);
                boolean isSelf30 = flecs_h.ecs_field_is_self(it, (byte) 30);

                // 1. Configurer les steps
                long step0 = isSelf0 ? sizeA : 0;
                // The stride is the component size for self fields and 0 for shared ones. With
                // sizeA = 12, entity 3 of a self field sits at arrayA + 36. A zero-size component
                // gets stride 0 either way.
                long address0 = arrayA;
                // A shared field's value is the same for all entities in this call. Its view is
                // pointed at it once here and never moved again in the loop below.
                if (!isSelf0) componentView0.setBaseAddress(address0);
                long step1 = isSelf1 ? sizeB : 0;
                long address1 = arrayB;
                if (!isSelf1) componentView1.setBaseAddress(address1);
                long step2 = isSelf2 ? sizeC : 0;
                long address2 = arrayC;
                if (!isSelf2) componentView2.setBaseAddress(address2);
                long step3 = isSelf3 ? sizeD : 0;
                long address3 = arrayD;
                if (!isSelf3) componentView3.setBaseAddress(address3);
                long step4 = isSelf4 ? sizeE : 0;
                long address4 = arrayE;
                if (!isSelf4) componentView4.setBaseAddress(address4);
                long step5 = isSelf5 ? sizeF : 0;
                long address5 = arrayF;
                if (!isSelf5) componentView5.setBaseAddress(address5);
                long step6 = isSelf6 ? sizeG : 0;
                long address6 = arrayG;
                if (!isSelf6) componentView6.setBaseAddress(address6);
                long step7 = isSelf7 ? sizeH : 0;
                long address7 = arrayH;
                if (!isSelf7) componentView7.setBaseAddress(address7);
                long step8 = isSelf8 ? sizeI : 0;
                long address8 = arrayI;
                if (!isSelf8) componentView8.setBaseAddress(address8);
                long step9 = isSelf9 ? sizeJ : 0;
                long address9 = arrayJ;
                if (!isSelf9) componentView9.setBaseAddress(address9);
                long step10 = isSelf10 ? sizeK : 0;
                long address10 = arrayK;
                if (!isSelf10) componentView10.setBaseAddress(address10);
                long step11 = isSelf11 ? sizeL : 0;
                long address11 = arrayL;
                if (!isSelf11) componentView11.setBaseAddress(address11);
                long step12 = isSelf12 ? sizeM : 0;
                long address12 = arrayM;
                if (!isSelf12) componentView12.setBaseAddress(address12);
                long step13 = isSelf13 ? sizeN : 0;
                long address13 = arrayN;
                if (!isSelf13) componentView13.setBaseAddress(address13);
                long step14 = isSelf14 ? sizeO : 0;
                long address14 = arrayO;
                if (!isSelf14) componentView14.setBaseAddress(address14);
                long step15 = isSelf15 ? sizeP : 0;
                long address15 = arrayP;
                if (!isSelf15) componentView15.setBaseAddress(address15);
                long step16 = isSelf16 ? sizeQ : 0;
                long address16 = arrayQ;
                if (!isSelf16) componentView16.setBaseAddress(address16);
                long step17 = isSelf17 ? sizeR : 0;
                long address17 = arrayR;
                if (!isSelf17) componentView17.setBaseAddress(address17);
                long step18 = isSelf18 ? sizeS : 0;
                long address18 = arrayS;
                if (!isSelf18) componentView18.setBaseAddress(address18);
                long step19 = isSelf19 ? sizeT : 0;
                long address19 = arrayT;
                if (!isSelf19) componentView19.setBaseAddress(address19);
                long step20 = isSelf20 ? sizeU : 0;
                long address20 = arrayU;
                if (!isSelf20) componentView20.setBaseAddress(address20);
                long step21 = isSelf21 ? sizeV : 0;
                long address21 = arrayV;
                if (!isSelf21) componentView21.setBaseAddress(address21);
                long step22 = isSelf22 ? sizeW : 0;
                long address22 = arrayW;
                if (!isSelf22) componentView22.setBaseAddress(address22);
                long step23 = isSelf23 ? sizeX : 0;
                long address23 = arrayX;
                if (!isSelf23) componentView23.setBaseAddress(address23);
                long step24 = isSelf24 ? sizeY : 0;
                long address24 = arrayY;
                if (!isSelf24) componentView24.setBaseAddress(address24);
                long step25 = isSelf25 ? sizeZ : 0;
                long address25 = arrayZ;
                if (!isSelf25) componentView25.setBaseAddress(address25);
                long step26 = isSelf26 ? sizeAA : 0;
                long address26 = arrayAA;
                if (!isSelf26) componentView26.setBaseAddress(address26);
                long step27 = isSelf27 ? sizeAB : 0;
                long address27 = arrayAB;
                if (!isSelf27) componentView27.setBaseAddress(address27);
                long step28 = isSelf28 ? sizeAC : 0;
                long address28 = arrayAC;
                if (!isSelf28) componentView28.setBaseAddress(address28);
                long step29 = isSelf29 ? sizeAD : 0;
                long address29 = arrayAD;
                if (!isSelf29) componentView29.setBaseAddress(address29);
                long step30 = isSelf30 ? sizeAE : 0;
                long address30 = arrayAE;
                if (!isSelf30) componentView30.setBaseAddress(address30);

                // 2. Boucle principale
                for (int i = 0; i < count; i++) {
                    // Entity ids are read as 64-bit values at index i of the iterator's entity
                    // array, in the same order as the self field arrays.
                    long currentEntityId = entities.getAtIndex(ValueLayout.JAVA_LONG, i);
                    // Self views are rebased before each call so they point at entity i's element.
                    // Shared views were set before the loop and are skipped here.
                    if (isSelf0) componentView0.setBaseAddress(address0);
                    if (isSelf1) componentView1.setBaseAddress(address1);
                    if (isSelf2) componentView2.setBaseAddress(address2);
                    if (isSelf3) componentView3.setBaseAddress(address3);
                    if (isSelf4) componentView4.setBaseAddress(address4);
                    if (isSelf5) componentView5.setBaseAddress(address5);
                    if (isSelf6) componentView6.setBaseAddress(address6);
                    if (isSelf7) componentView7.setBaseAddress(address7);
                    if (isSelf8) componentView8.setBaseAddress(address8);
                    if (isSelf9) componentView9.setBaseAddress(address9);
                    if (isSelf10) componentView10.setBaseAddress(address10);
                    if (isSelf11) componentView11.setBaseAddress(address11);
                    if (isSelf12) componentView12.setBaseAddress(address12);
                    if (isSelf13) componentView13.setBaseAddress(address13);
                    if (isSelf14) componentView14.setBaseAddress(address14);
                    if (isSelf15) componentView15.setBaseAddress(address15);
                    if (isSelf16) componentView16.setBaseAddress(address16);
                    if (isSelf17) componentView17.setBaseAddress(address17);
                    if (isSelf18) componentView18.setBaseAddress(address18);
                    if (isSelf19) componentView19.setBaseAddress(address19);
                    if (isSelf20) componentView20.setBaseAddress(address20);
                    if (isSelf21) componentView21.setBaseAddress(address21);
                    if (isSelf22) componentView22.setBaseAddress(address22);
                    if (isSelf23) componentView23.setBaseAddress(address23);
                    if (isSelf24) componentView24.setBaseAddress(address24);
                    if (isSelf25) componentView25.setBaseAddress(address25);
                    if (isSelf26) componentView26.setBaseAddress(address26);
                    if (isSelf27) componentView27.setBaseAddress(address27);
                    if (isSelf28) componentView28.setBaseAddress(address28);
                    if (isSelf29) componentView29.setBaseAddress(address29);
                    if (isSelf30) componentView30.setBaseAddress(address30);
                    callback.accept(
                            currentEntityId,
                            componentView0, componentView1, componentView2, componentView3, componentView4,
                            componentView5, componentView6, componentView7, componentView8, componentView9,
                            componentView10, componentView11, componentView12, componentView13, componentView14,
                            componentView15, componentView16, componentView17, componentView18, componentView19,
                            componentView20, componentView21, componentView22, componentView23, componentView24,
                            componentView25, componentView26, componentView27, componentView28, componentView29,
                            componentView30
                    );
                    // This runs after the callback, so each address already points at the next
                    // entity's element. For example, with sizeA = 8, after entity 2 address0
                    // becomes arrayA + 24, which is entity 3's slot. Shared fields add 0 and stay
                    // put.
                    address0 += step0;
                    address1 += step1;
                    address2 += step2;
                    address3 += step3;
                    address4 += step4;
                    address5 += step5;
                    address6 += step6;
                    address7 += step7;
                    address8 += step8;
                    address9 += step9;
                    address10 += step10;
                    address11 += step11;
                    address12 += step12;
                    address13 += step13;
                    address14 += step14;
                    address15 += step15;
                    address16 += step16;
                    address17 += step17;
                    address18 += step18;
                    address19 += step19;
                    address20 += step20;
                    address21 += step21;
                    address22 += step22;
                    address23 += step23;
                    address24 += step24;
                    address25 += step25;
                    address26 += step26;
                    address27 += step27;
                    address28 += step28;
                    address29 += step29;
                    address30 += step30;
                }
            } finally {
                // Runs on every exit path, including exceptions from the user callback, so the
                // view cache is never left in iteration state.
                world.viewCache().exitIteration();
            }
        }, world.arena());


        // The stub is written into the descriptor before build(), so the built observer uses it as
        // its iteration action.
        ecs_observer_desc_t.callback(desc, callbackStub);
        return build();
    }
}
