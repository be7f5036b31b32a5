package io.github.meltevan.flecs;

import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;

/**
 * Builds an observer from a native descriptor and passes component values to Java callbacks
 * through reusable views instead of copies.
 */
public abstract class ObserverBuilderBase extends QueryTermBuilder<ObserverBuilder> {
    /**
     * Native observer descriptor that eachView fills with the callback pointer before build()
     * reads it.
     */
    protected final MemorySegment desc;

    /**
     * Registers a callback that gets each matched entity id plus 25 mutable views, one per
     * component class in argument order. It returns the result of build().
     */
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X, Y,
            VA extends ComponentView, VB extends ComponentView, VC extends ComponentView,
            VD extends ComponentView, VE extends ComponentView, VF extends ComponentView,
            VG extends ComponentView, VH extends ComponentView, VI extends ComponentView,
            VJ extends ComponentView, VK extends ComponentView, VL extends ComponentView,
            VM extends ComponentView, VN extends ComponentView, VO extends ComponentView,
            VP extends ComponentView, VQ extends ComponentView, VR extends ComponentView,
            VS extends ComponentView, VT extends ComponentView, VU extends ComponentView,
            VV extends ComponentView, VW extends ComponentView, VX extends ComponentView,
            VY extends ComponentView>
    Observer eachView(Class<A> componentClassA, Class<B> componentClassB, Class<C> componentClassC, Class<D> componentClassD,
                         Class<E> componentClassE, Class<F> componentClassF, Class<G> componentClassG, Class<H> componentClassH,
                         Class<I> componentClassI, Class<J> componentClassJ, Class<K> componentClassK, Class<L> componentClassL,
                         Class<M> componentClassM, Class<N> componentClassN, Class<O> componentClassO, Class<P> componentClassP,
                         Class<Q> componentClassQ, Class<R> componentClassR, Class<S> componentClassS, Class<T> componentClassT,
                         Class<U> componentClassU, Class<V> componentClassV, Class<W> componentClassW, Class<X> componentClassX,
                         Class<Y> componentClassY,
                         ComponentView25WithEntityCallback<VA, VB, VC, VD, VE, VF, VG, VH, VI, VJ, VK, VL, VM, VN, VO, VP, VQ, VR, VS, VT, VU, VV, VW, VX, VY> callback) {

        // componentClassA is read from field 0, B from field 1 and so on up to Y at field 24, so
        // the classes must be passed in the same order as the observer's terms. Lookups run once
        // here rather than on every event.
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
        Component<?> compU = world.componentRegistry().getComponent(componentClassU);
        Component<?> compV = world.componentRegistry().getComponent(componentClassV);
        Component<?> compW = world.componentRegistry().getComponent(componentClassW);
        Component<?> compX = world.componentRegistry().getComponent(componentClassX);
        Component<?> compY = world.componentRegistry().getComponent(componentClassY);

        // Sizes are read once, outside the callback, so each invocation captures plain longs
        // instead of repeating the component lookups.
        long sA = compA.size();
        long sB = compB.size();
        long sC = compC.size();
        long sD = compD.size();
        long sE = compE.size();
        long sF = compF.size();
        long sG = compG.size();
        long sH = compH.size();
        long sI = compI.size();
        long sJ = compJ.size();
        long sK = compK.size();
        long sL = compL.size();
        long sM = compM.size();
        long sN = compN.size();
        long sO = compO.size();
        long sP = compP.size();
        long sQ = compQ.size();
        long sR = compR.size();
        long sS = compS.size();
        long sT = compT.size();
        long sU = compU.size();
        long sV = compV.size();
        long sW = compW.size();
        long sX = compX.size();
        long sY = compY.size();

        // The stub is allocated in world.arena(), so the native callback stays callable for as
        // long as that arena lives. The observer built from desc keeps calling this address, so
        // the arena must outlive the observer.
        MemorySegment stub = ecs_iter_action_t.allocate(it -> {
            // Must run before any view is acquired. The matching exitIteration sits in the finally
            // block, so it still runs if a lookup or the callback throws.
            world.viewCache().enterIteration();
            try {
                // One view object per component is reused for every entity and only rebased, so a
                // callback must not keep a view past its own call. The unchecked cast relies on
                // the cache returning the view type that matches each component class.
                VA viewA = (VA) world.viewCache().acquireComponentMutView(componentClassA);
                VB viewB = (VB) world.viewCache().acquireComponentMutView(componentClassB);
                VC viewC = (VC) world.viewCache().acquireComponentMutView(componentClassC);
                VD viewD = (VD) world.viewCache().acquireComponentMutView(componentClassD);
                VE viewE = (VE) world.viewCache().acquireComponentMutView(componentClassE);
                VF viewF = (VF) world.viewCache().acquireComponentMutView(componentClassF);
                VG viewG = (VG) world.viewCache().acquireComponentMutView(componentClassG);
                VH viewH = (VH) world.viewCache().acquireComponentMutView(componentClassH);
                VI viewI = (VI) world.viewCache().acquireComponentMutView(componentClassI);
                VJ viewJ = (VJ) world.viewCache().acquireComponentMutView(componentClassJ);
                VK viewK = (VK) world.viewCache().acquireComponentMutView(componentClassK);
                VL viewL = (VL) world.viewCache().acquireComponentMutView(componentClassL);
                VM viewM = (VM) world.viewCache().acquireComponentMutView(componentClassM);
                VN viewN = (VN) world.viewCache().acquireComponentMutView(componentClassN);
                VO viewO = (VO) world.viewCache().acquireComponentMutView(componentClassO);
                VP viewP = (VP) world.viewCache().acquireComponentMutView(componentClassP);
                VQ viewQ = (VQ) world.viewCache().acquireComponentMutView(componentClassQ);
                VR viewR = (VR) world.viewCache().acquireComponentMutView(componentClassR);
                VS viewS = (VS) world.viewCache().acquireComponentMutView(componentClassS);
                VT viewT = (VT) world.viewCache().acquireComponentMutView(componentClassT);
                VU viewU = (VU) world.viewCache().acquireComponentMutView(componentClassU);
                VV viewV = (VV) world.viewCache().acquireComponentMutView(componentClassV);
                VW viewW = (VW) world.viewCache().acquireComponentMutView(componentClassW);
                VX viewX = (VX) world.viewCache().acquireComponentMutView(componentClassX);
                VY viewY = (VY) world.viewCache().acquireComponentMutView(componentClassY);

                // Holds count entity ids as 64-bit values, read in step with the field cursors.
                MemorySegment itEntities = ecs_iter_t.entities(it);

                // Field indexes are passed as byte. The 25 indexes here, 0 to 24, fit. Each size
                // doubles as the per-entity stride further down.
                long rawA = flecs_h.ecs_field_w_size(it, sA, (byte) 0).address();
                long rawB = flecs_h.ecs_field_w_size(it, sB, (byte) 1).address();
                long rawC = flecs_h.ecs_field_w_size(it, sC, (byte) 2).address();
                long rawD = flecs_h.ecs_field_w_size(it, sD, (byte) 3).address();
                long rawE = flecs_h.ecs_field_w_size(it, sE, (byte) 4).address();
                long rawF = flecs_h.ecs_field_w_size(it, sF, (byte) 5).address();
                long rawG = flecs_h.ecs_field_w_size(it, sG, (byte) 6).address();
                long rawH = flecs_h.ecs_field_w_size(it, sH, (byte) 7).address();
                long rawI = flecs_h.ecs_field_w_size(it, sI, (byte) 8).address();
                long rawJ = flecs_h.ecs_field_w_size(it, sJ, (byte) 9).address();
                long rawK = flecs_h.ecs_field_w_size(it, sK, (byte) 10).address();
                long rawL = flecs_h.ecs_field_w_size(it, sL, (byte) 11).address();
                long rawM = flecs_h.ecs_field_w_size(it, sM, (byte) 12).address();
                long rawN = flecs_h.ecs_field_w_size(it, sN, (byte) 13).address();
                long rawO = flecs_h.ecs_field_w_size(it, sO, (byte) 14).address();
                long rawP = flecs_h.ecs_field_w_size(it, sP, (byte) 15).address();
                long rawQ = flecs_h.ecs_field_w_size(it, sQ, (byte) 16).address();
                long rawR = flecs_h.ecs_field_w_size(it, sR, (byte) 17).address();
                long rawS = flecs_h.ecs_field_w_size(it, sS, (byte) 18).address();
                long rawT = flecs_h.ecs_field_w_size(it, sT, (byte) 19).address();
                long rawU = flecs_h.ecs_field_w_size(it, sU, (byte) 20).address();
                long rawV = flecs_h.ecs_field_w_size(it, sV, (byte) 21).address();
                long rawW = flecs_h.ecs_field_w_size(it, sW, (byte) 22).address();
                long rawX = flecs_h.ecs_field_w_size(it, sX, (byte) 23).address();
                long rawY = flecs_h.ecs_field_w_size(it, sY, (byte) 24).address();

                int count = ecs_iter_t.count(it);

                // A self field is an array with one value per matched entity. Otherwise the field
                // holds a single value from another source that all entities in this batch share.
                boolean self0 = flecs_h.ecs_field_is_self(it, (byte) 0);
                boolean self1 = flecs_h.ecs_field_is_self(it, (byte) 1);
                boolean self2 = flecs_h.ecs_field_is_self(it, (byte) 2);
                boolean self3 = flecs_h.ecs_field_is_self(it, (byte) 3);
                boolean self4 = flecs_h.ecs_field_is_self(it, (byte) 4);
                boolean self5 = flecs_h.ecs_field_is_self(it, (byte) 5);
                boolean self6 = flecs_h.ecs_field_is_self(it, (byte) 6);
                boolean self7 = flecs_h.ecs_field_is_self(it, (byte) 7);
                boolean self8 = flecs_h.ecs_field_is_self(it, (byte) 8);
                boolean self9 = flecs_h.ecs_field_is_self(it, (byte) 9);
                boolean self10 = flecs_h.ecs_field_is_self(it, (byte) 10);
                boolean self11 = flecs_h.ecs_field_is_self(it, (byte) 11);
                boolean self12 = flecs_h.ecs_field_is_self(it, (byte) 12);
                boolean self13 = flecs_h.ecs_field_is_self(it, (byte) 13);
                boolean self14 = flecs_h.ecs_field_is_self(it, (byte) 14);
                boolean self15 = flecs_h.ecs_field_is_self(it, (byte) 15);
                boolean self16 = flecs_h.ecs_field_is_self(it, (byte) 16);
                boolean self17 = flecs_h.ecs_field_is_self(it, (byte) 17);
                boolean self18 = flecs_h.ecs_field_is_self(it, (byte) 18);
                boolean self19 = flecs_h.ecs_field_is_self(it, (byte) 19);
                boolean self20 = flecs_h.ecs_field_is_self(it, (byte) 20);
                boolean self21 = flecs_h.ecs_field_is_self(it, (byte) 21);
                boolean self22 = flecs_h.ecs_field_is_self(it, (byte) 22);
                boolean self23 = flecs_h.ecs_field_is_self(it, (byte) 23);
                boolean self24 = flecs_h.ecs_field_is_self(it, (byte) 24);

                // Fields not owned by the entity itself hold one shared value, so their view stays fixed
                long stepA = self0 ? sA : 0;
                // Worked example: with sA = 12 and a self field, entities 0, 1 and 2 see addresses
                // rawA, rawA + 12 and rawA + 24. With stepA = 0 the cursor never moves.
                long curA = rawA;
                // A shared field is rebased once here, and the per-entity rebase below is skipped
                // for it.
                if (!self0) viewA.setBaseAddress(rawA);

                long stepB = self1 ? sB : 0;
                long curB = rawB;
                if (!self1) viewB.setBaseAddress(rawB);

                long stepC = self2 ? sC : 0;
                long curC = rawC;
                if (!self2) viewC.setBaseAddress(rawC);

                long stepD = self3 ? sD : 0;
                long curD = rawD;
                if (!self3) viewD.setBaseAddress(rawD);

                long stepE = self4 ? sE : 0;
                long curE = rawE;
                if (!self4) viewE.setBaseAddress(rawE);

                long stepF = self5 ? sF : 0;
                long curF = rawF;
                if (!self5) viewF.setBaseAddress(rawF);

                long stepG = self6 ? sG : 0;
                long curG = rawG;
                if (!self6) viewG.setBaseAddress(rawG);

                long stepH = self7 ? sH : 0;
                long curH = rawH;
                if (!self7) viewH.setBaseAddress(rawH);

                long stepI = self8 ? sI : 0;
                long curI = rawI;
                if (!self8) viewI.setBaseAddress(rawI);

                long stepJ = self9 ? sJ : 0;
                long curJ = rawJ;
                if (!self9) viewJ.setBaseAddress(rawJ);

                long stepK = self10 ? sK : 0;
                long curK = rawK;
                if (!self10) viewK.setBaseAddress(rawK);

                long stepL = self11 ? sL : 0;
                long curL = rawL;
                if (!self11) viewL.setBaseAddress(rawL);

                long stepM = self12 ? sM : 0;
                long curM = rawM;
                if (!self12) viewM.setBaseAddress(rawM);

                long stepN = self13 ? sN : 0;
                long curN = rawN;
                if (!self13) viewN.setBaseAddress(rawN);

                long stepO = self14 ? sO : 0;
                long curO = rawO;
                if (!self14) viewO.setBaseAddress(rawO);

                long stepP = self15 ? sP : 0;
                long curP = rawP;
                if (!self15) viewP.setBaseAddress(rawP);

                long stepQ = self16 ? sQ : 0;
                long curQ = rawQ;
                if (!self16) viewQ.setBaseAddress(rawQ);

                long stepR = self17 ? sR : 0;
                long curR = rawR;
                if (!self17) viewR.setBaseAddress(rawR);

                long stepS = self18 ? sS : 0;
                long curS = rawS;
                if (!self18) viewS.setBaseAddress(rawS);

                long stepT = self19 ? sT : 0;
                long curT = rawT;
                if (!self19) viewT.setBaseAddress(rawT);

                long stepU = self20 ? sU : 0;
                long curU = rawU;
                if (!self20) viewU.setBaseAddress(rawU);

                long stepV = self21 ? sV : 0;
                long curV = rawV;
                if (!self21) viewV.setBaseAddress(rawV);

                long stepW = self22 ? sW : 0;
                long curW = rawW;
                if (!self22) viewW.setBaseAddress(rawW);

                long stepX = self23 ? sX : 0;
                long curX = rawX;
                if (!self23) viewX.setBaseAddress(rawX);

                long stepY = self24 ? sY : 0;
                long curY = rawY;
                if (!self24) viewY.setBaseAddress(rawY);

                // When count is 0 the callback is never called. Views are still acquired, and
                // shared fields are still rebased before this loop.
                for (int i = 0; i < count; i++) {
                    long entityId = itEntities.getAtIndex(ValueLayout.JAVA_LONG, i);

                    // Owned fields are rebased before the callback, so the callback sees the
                    // current entity's value at index i.
                    if (self0) viewA.setBaseAddress(curA);
                    if (self1) viewB.setBaseAddress(curB);
                    if (self2) viewC.setBaseAddress(curC);
                    if (self3) viewD.setBaseAddress(curD);
                    if (self4) viewE.setBaseAddress(curE);
                    if (self5) viewF.setBaseAddress(curF);
                    if (self6) viewG.setBaseAddress(curG);
                    if (self7) viewH.setBaseAddress(curH);
                    if (self8) viewI.setBaseAddress(curI);
                    if (self9) viewJ.setBaseAddress(curJ);
                    if (self10) viewK.setBaseAddress(curK);
                    if (self11) viewL.setBaseAddress(curL);
                    if (self12) viewM.setBaseAddress(curM);
                    if (self13) viewN.setBaseAddress(curN);
                    if (self14) viewO.setBaseAddress(curO);
                    if (self15) viewP.setBaseAddress(curP);
                    if (self16) viewQ.setBaseAddress(curQ);
                    if (self17) viewR.setBaseAddress(curR);
                    if (self18) viewS.setBaseAddress(curS);
                    if (self19) viewT.setBaseAddress(curT);
                    if (self20) viewU.setBaseAddress(curU);
                    if (self21) viewV.setBaseAddress(curV);
                    if (self22) viewW.setBaseAddress(curW);
                    if (self23) viewX.setBaseAddress(curX);
                    if (self24) viewY.setBaseAddress(curY);

                    callback.accept(entityId,
                            viewA, viewB, viewC, viewD, viewE, viewF, viewG, viewH, viewI, viewJ, viewK, viewL, viewM, viewN, viewO,
                            viewP, viewQ, viewR, viewS, viewT, viewU, viewV, viewW, viewX, viewY);

                    // Cursors advance after the callback, so entity 0 reads the column start and
                    // entity i reads raw + i * size.
                    curA += stepA;
                    curB += stepB;
                    curC += stepC;
                    curD += stepD;
                    curE += stepE;
                    curF += stepF;
                    curG += stepG;
                    curH += stepH;
                    curI += stepI;
                    curJ += stepJ;
                    curK += stepK;
                    curL += stepL;
                    curM += stepM;
                    curN += stepN;
                    curO += stepO;
                    curP += stepP;
                    curQ += stepQ;
                    curR += stepR;
                    curS += stepS;
                    curT += stepT;
                    curU += stepU;
                    curV += stepV;
                    curW += stepW;
                    curX += stepX;
                    curY += stepY;
                }
            } finally {
                // Balances enterIteration on every path out of the callback, including exceptions.
                world.viewCache().exitIteration();
            }
        }, world.arena());

        // The callback is written into desc just before build(), so the observer it creates uses
        // this stub.
        ecs_observer_desc_t.callback(desc, stub);
        return build();
    }

}
