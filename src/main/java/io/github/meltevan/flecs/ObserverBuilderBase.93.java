package io.github.meltevan.flecs;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;

/**
 * Builders extending this share the native observer descriptor in desc. eachView fills in its
 * callback field and then builds from it.
 */
public abstract class ObserverBuilderBase extends QueryTermBuilder<ObserverBuilder> {
    protected final MemorySegment desc;

    // Registers an observer callback that iterates the matched entities and passes their component views.
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X, Y, Z, AA, VA extends ComponentView, VB extends ComponentView, VC extends ComponentView, VD extends ComponentView, VE extends ComponentView, VF extends ComponentView, VG extends ComponentView, VH extends ComponentView, VI extends ComponentView, VJ extends ComponentView, VK extends ComponentView, VL extends ComponentView, VM extends ComponentView, VN extends ComponentView, VO extends ComponentView, VP extends ComponentView, VQ extends ComponentView, VR extends ComponentView, VS extends ComponentView, VT extends ComponentView, VU extends ComponentView, VV extends ComponentView, VW extends ComponentView, VX extends ComponentView, VY extends ComponentView, VZ extends ComponentView, VAA extends ComponentView> Observer eachView(
         Class<A> componentClassA, Class<B> componentClassB, Class<C> componentClassC, 
         Class<D> componentClassD, Class<E> componentClassE, Class<F> componentClassF, 
         Class<G> componentClassG, Class<H> componentClassH, Class<I> componentClassI,
         Class<J> componentClassJ, Class<K> componentClassK, Class<L> componentClassL, 
         Class<M> componentClassM, Class<N> componentClassN, Class<O> componentClassO, 
         Class<P> componentClassP, Class<Q> componentClassQ, Class<R> componentClassR,
         Class<S> componentClassS, Class<T> componentClassT, Class<U> componentClassU, 
         Class<V> componentClassV, Class<W> componentClassW, Class<X> componentClassX, 
         Class<Y> componentClassY, Class<Z> componentClassZ, Class<AA> componentClassAA,
         ComponentView27WithEntityCallback<VA, VB, VC, VD, VE, VF, VG, VH, VI, VJ, VK, VL, VM, VN, VO, VP, VQ, VR, VS, VT, VU, VV, VW, VX, VY, VZ, VAA> callback) {
        
        // Components are resolved once, when the observer is registered, not on each trigger. The
        // callback only captures the resulting sizes and the classes.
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
        
        // Each size serves two purposes: it is the element size requested from ecs_field_w_size,
        // and it is the per-entity step for self fields.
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

        // The native stub is allocated in the world's arena, so it stays callable for as long as
        // that arena lives. The lambda keeps the captured classes, sizes and callback reachable
        // for the same span.
        MemorySegment callbackStub = ecs_iter_action_t.allocate(
            (iterSegment) -> {
                // Every entry must be matched by the exitIteration in the finally block. An
                // exception thrown from the callback or a view lookup still leaves the iteration.
                world.viewCache().enterIteration();
                try {
                    // The casts to the view type parameters are unchecked and erase to
                    // ComponentView. A mismatch between the callback's declared view types and
                    // what the cache returns shows up only where the callback uses the view as its
                    // concrete type. Views are acquired on every invocation, not once at
                    // registration.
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
                    VZ viewZ = (VZ) world.viewCache().acquireComponentMutView(componentClassZ);
                    VAA viewAA = (VAA) world.viewCache().acquireComponentMutView(componentClassAA);

                    // Entity ids are read one per index as JAVA_LONG values, in the same row order
                    // as the self field columns.
                    var entitiesSegment = ecs_iter_t.entities(iterSegment);
                    
                    // Field indexes 0 to 26 follow the argument order, so the query terms must
                    // list the components in the same order as componentClassA through
                    // componentClassAA. If a term moves, the wrong size is paired with the wrong
                    // column and every address after the first entity is off.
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
                    
                    // With a count of zero the loop body never runs and the callback is not
                    // called. The views are still acquired and shared bases are still set.
                    int count = ecs_iter_t.count(iterSegment);
                    
                    // Whether a field is self is decided per invocation, not per observer, because
                    // the same term can match on the entity in one batch and elsewhere in another.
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
                    
                    // A field that is not matched on the iterated entity itself holds a single
                    // value shared by every entity in this batch, so its stride is zero and all
                    // entities see the same address. For a self field of size 12, entity 0 reads
                    // at the base, entity 1 at base + 12, and entity 3 at base + 36.
                    long strideA = isSelfA ? sizeA : 0;
                    long strideB = isSelfB ? sizeB : 0;
                    long strideC = isSelfC ? sizeC : 0;
                    long strideD = isSelfD ? sizeD : 0;
                    long strideE = isSelfE ? sizeE : 0;
                    long strideF = isSelfF ? sizeF : 0;
                    long strideG = isSelfG ? sizeG : 0;
                    long strideH = isSelfH ? sizeH : 0;
                    long strideI = isSelfI ? sizeI : 0;
                    long strideJ = isSelfJ ? sizeJ : 0;
                    long strideK = isSelfK ? sizeK : 0;
                    long strideL = isSelfL ? sizeL : 0;
                    long strideM = isSelfM ? sizeM : 0;
                    long strideN = isSelfN ? sizeN : 0;
                    long strideO = isSelfO ? sizeO : 0;
                    long strideP = isSelfP ? sizeP : 0;
                    long strideQ = isSelfQ ? sizeQ : 0;
                    long strideR = isSelfR ? sizeR : 0;
                    long strideS = isSelfS ? sizeS : 0;
                    long strideT = isSelfT ? sizeT : 0;
                    long strideU = isSelfU ? sizeU : 0;
                    long strideV = isSelfV ? sizeV : 0;
                    long strideW = isSelfW ? sizeW : 0;
                    long strideX = isSelfX ? sizeX : 0;
                    long strideY = isSelfY ? sizeY : 0;
                    long strideZ = isSelfZ ? sizeZ : 0;
                    long strideAA = isSelfAA ? sizeAA : 0;

                    long currentA = baseA;
                    long currentB = baseB;
                    long currentC = baseC;
                    long currentD = baseD;
                    long currentE = baseE;
                    long currentF = baseF;
                    long currentG = baseG;
                    long currentH = baseH;
                    long currentI = baseI;
                    long currentJ = baseJ;
                    long currentK = baseK;
                    long currentL = baseL;
                    long currentM = baseM;
                    long currentN = baseN;
                    long currentO = baseO;
                    long currentP = baseP;
                    long currentQ = baseQ;
                    long currentR = baseR;
                    long currentS = baseS;
                    long currentT = baseT;
                    long currentU = baseU;
                    long currentV = baseV;
                    long currentW = baseW;
                    long currentX = baseX;
                    long currentY = baseY;
                    long currentZ = baseZ;
                    long currentAA = baseAA;
                    
                    // Shared fields get their address once, before the loop, because it does not
                    // change between entities. Self fields are bound inside the loop instead.
                    if (!isSelfA) viewA.setBaseAddress(baseA);
                    if (!isSelfB) viewB.setBaseAddress(baseB);
                    if (!isSelfC) viewC.setBaseAddress(baseC);
                    if (!isSelfD) viewD.setBaseAddress(baseD);
                    if (!isSelfE) viewE.setBaseAddress(baseE);
                    if (!isSelfF) viewF.setBaseAddress(baseF);
                    if (!isSelfG) viewG.setBaseAddress(baseG);
                    if (!isSelfH) viewH.setBaseAddress(baseH);
                    if (!isSelfI) viewI.setBaseAddress(baseI);
                    if (!isSelfJ) viewJ.setBaseAddress(baseJ);
                    if (!isSelfK) viewK.setBaseAddress(baseK);
                    if (!isSelfL) viewL.setBaseAddress(baseL);
                    if (!isSelfM) viewM.setBaseAddress(baseM);
                    if (!isSelfN) viewN.setBaseAddress(baseN);
                    if (!isSelfO) viewO.setBaseAddress(baseO);
                    if (!isSelfP) viewP.setBaseAddress(baseP);
                    if (!isSelfQ) viewQ.setBaseAddress(baseQ);
                    if (!isSelfR) viewR.setBaseAddress(baseR);
                    if (!isSelfS) viewS.setBaseAddress(baseS);
                    if (!isSelfT) viewT.setBaseAddress(baseT);
                    if (!isSelfU) viewU.setBaseAddress(baseU);
                    if (!isSelfV) viewV.setBaseAddress(baseV);
                    if (!isSelfW) viewW.setBaseAddress(baseW);
                    if (!isSelfX) viewX.setBaseAddress(baseX);
                    if (!isSelfY) viewY.setBaseAddress(baseY);
                    if (!isSelfZ) viewZ.setBaseAddress(baseZ);
                    if (!isSelfAA) viewAA.setBaseAddress(baseAA);
                    
                    for (int i = 0; i < count; i++) {
                        long entityId = entitiesSegment.getAtIndex(ValueLayout.JAVA_LONG, i);

                        // Only self fields are rebound per entity. Rebinding a shared field here
                        // would do the same work again for no change.
                        if (isSelfA) viewA.setBaseAddress(currentA);
                        if (isSelfB) viewB.setBaseAddress(currentB);
                        if (isSelfC) viewC.setBaseAddress(currentC);
                        if (isSelfD) viewD.setBaseAddress(currentD);
                        if (isSelfE) viewE.setBaseAddress(currentE);
                        if (isSelfF) viewF.setBaseAddress(currentF);
                        if (isSelfG) viewG.setBaseAddress(currentG);
                        if (isSelfH) viewH.setBaseAddress(currentH);
                        if (isSelfI) viewI.setBaseAddress(currentI);
                        if (isSelfJ) viewJ.setBaseAddress(currentJ);
                        if (isSelfK) viewK.setBaseAddress(currentK);
                        if (isSelfL) viewL.setBaseAddress(currentL);
                        if (isSelfM) viewM.setBaseAddress(currentM);
                        if (isSelfN) viewN.setBaseAddress(currentN);
                        if (isSelfO) viewO.setBaseAddress(currentO);
                        if (isSelfP) viewP.setBaseAddress(currentP);
                        if (isSelfQ) viewQ.setBaseAddress(currentQ);
                        if (isSelfR) viewR.setBaseAddress(currentR);
                        if (isSelfS) viewS.setBaseAddress(currentS);
                        if (isSelfT) viewT.setBaseAddress(currentT);
                        if (isSelfU) viewU.setBaseAddress(currentU);
                        if (isSelfV) viewV.setBaseAddress(currentV);
                        if (isSelfW) viewW.setBaseAddress(currentW);
                        if (isSelfX) viewX.setBaseAddress(currentX);
                        if (isSelfY) viewY.setBaseAddress(currentY);
                        if (isSelfZ) viewZ.setBaseAddress(currentZ);
                        if (isSelfAA) viewAA.setBaseAddress(currentAA);

                        // The same view objects are rebound for every entity, so the callback must
                        // not keep a view past its own call. A stored view would read whatever
                        // entity the loop moves to next, or the last one it bound.
                        callback.accept(entityId, viewA, viewB, viewC, viewD, viewE, viewF, viewG, viewH, viewI, viewJ, viewK, viewL, viewM, viewN, viewO, viewP, viewQ, viewR, viewS, viewT, viewU, viewV, viewW, viewX, viewY, viewZ, viewAA);
                        
                        // Pointers advance only after the callback returns, so the view passed for
                        // entity i always points at row i. Shared fields add zero and stay put.
                        currentA += strideA;
                        currentB += strideB;
                        currentC += strideC;
                        currentD += strideD;
                        currentE += strideE;
                        currentF += strideF;
                        currentG += strideG;
                        currentH += strideH;
                        currentI += strideI;
                        currentJ += strideJ;
                        currentK += strideK;
                        currentL += strideL;
                        currentM += strideM;
                        currentN += strideN;
                        currentO += strideO;
                        currentP += strideP;
                        currentQ += strideQ;
                        currentR += strideR;
                        currentS += strideS;
                        currentT += strideT;
                        currentU += strideU;
                        currentV += strideV;
                        currentW += strideW;
                        currentX += strideX;
                        currentY += strideY;
                        currentZ += strideZ;
                        currentAA += strideAA;
                    }
                } finally {
                    // This runs even if the callback throws, so the view cache's iteration state
                    // is restored before the exception propagates back through the native call.
                    world.viewCache().exitIteration();
                }
            }, 
            world.arena()
        );
        
        // The callback must be stored in the descriptor before build() runs, since building reads
        // desc. Calling build first would register the observer without this callback.
        ecs_observer_desc_t.callback(desc, callbackStub);
        return build();
    }
}
