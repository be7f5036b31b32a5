package io.github.meltevan.flecs;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;

/**
 * Base for observer builders whose description struct lives in native memory; eachView fills in
 * its callback slot and then builds the observer from it.
 */
public abstract class ObserverBuilderBase extends QueryTermBuilder<ObserverBuilder>{
    protected final MemorySegment desc;

    /**
     * The view casts below are unchecked. VA to VAF erase to ComponentView, so a wrong cast passes
     * here and only fails, as a ClassCastException, where the callback's implementation uses the
     * view as its declared type.
     */
    @SuppressWarnings("unchecked")
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S,
            T, U, V, W, X, Y, Z,
            AA, AB, AC, AD, AE, AF,
            VA extends ComponentView, VB extends ComponentView, VC extends ComponentView, VD extends ComponentView,
            VE extends ComponentView, VF extends ComponentView, VG extends ComponentView, VH extends ComponentView,
            VI extends ComponentView, VJ extends ComponentView, VK extends ComponentView, VL extends ComponentView,
            VM extends ComponentView, VN extends ComponentView, VO extends ComponentView, VP extends ComponentView,
            VQ extends ComponentView, VR extends ComponentView, VS extends ComponentView, VT extends ComponentView,
            VU extends ComponentView, VV extends ComponentView, VW extends ComponentView, VX extends ComponentView,
            VY extends ComponentView, VZ extends ComponentView, VAA extends ComponentView, VAB extends ComponentView,
            VAC extends ComponentView, VAD extends ComponentView, VAE extends ComponentView, VAF extends ComponentView
            > Observer eachView(
                Class<A> componentClassA,
                Class<B> componentClassB,
                Class<C> componentClassC, Class<D> componentClassD, Class<E> componentClassE,
                Class<F> componentClassF, Class<G> componentClassG, Class<H> componentClassH,
                Class<I> componentClassI,
                Class<J> componentClassJ, Class<K> componentClassK, Class<L> componentClassL,
                Class<M> componentClassM, Class<N> componentClassN, Class<O> componentClassO,
                Class<P> componentClassP, Class<Q> componentClassQ, Class<R> componentClassR,
                Class<S> componentClassS,
                Class<T> componentClassT, Class<U> componentClassU, Class<V> componentClassV,
                Class<W> componentClassW, Class<X> componentClassX, Class<Y> componentClassY,
                Class<Z> componentClassZ,
                Class<AA> componentClassAA, Class<AB> componentClassAB, Class<AC> componentClassAC,
                Class<AD> componentClassAD, Class<AE> componentClassAE, Class<AF> componentClassAF,

                ComponentView32WithEntityCallback<VA, VB, VC, VD, VE, VF, VG, VH, VI, VJ, VK, VL,
                        VM, VN, VO, VP, VQ, VR, VS, VT,
                        VU, VV, VW, VX, VY, VZ, VAA, VAB,
                        VAC, VAD, VAE, VAF> callback) {

        // Components are resolved once, when the observer is built, rather than on every native
        // invocation. The lambda below captures the results.
        final Component<?> componentA = world.componentRegistry().getComponent(componentClassA);
        final Component<?> componentB = world.componentRegistry().getComponent(componentClassB);
        final Component<?> componentC = world.componentRegistry().getComponent(componentClassC);
        final Component<?> componentD = world.componentRegistry().getComponent(componentClassD);
        final Component<?> componentE = world.componentRegistry().getComponent(componentClassE);
        final Component<?> componentF = world.componentRegistry().getComponent(componentClassF);
        final Component<?> componentG = world.componentRegistry().getComponent(componentClassG);
        final Component<?> componentH = world.componentRegistry().getComponent(componentClassH);
        final Component<?> componentI = world.componentRegistry().getComponent(componentClassI);
        final Component<?> componentJ = world.componentRegistry().getComponent(componentClassJ);
        final Component<?> componentK = world.componentRegistry().getComponent(componentClassK);
        final Component<?> componentL = world.componentRegistry().getComponent(componentClassL);
        final Component<?> componentM = world.componentRegistry().getComponent(componentClassM);
        final Component<?> componentN = world.componentRegistry().getComponent(componentClassN);
        final Component<?> componentO = world.componentRegistry().getComponent(componentClassO);
        final Component<?> componentP = world.componentRegistry().getComponent(componentClassP);
        final Component<?> componentQ = world.componentRegistry().getComponent(componentClassQ);
        final Component<?> componentR = world.componentRegistry().getComponent(componentClassR);
        final Component<?> componentS = world.componentRegistry().getComponent(componentClassS);
        final Component<?> componentT = world.componentRegistry().getComponent(componentClassT);
        final Component<?> componentU = world.componentRegistry().getComponent(componentClassU);
        final Component<?> componentV = world.componentRegistry().getComponent(componentClassV);
        final Component<?> componentW = world.componentRegistry().getComponent(componentClassW);
        final Component<?> componentX = world.componentRegistry().getComponent(componentClassX);
        final Component<?> componentY = world.componentRegistry().getComponent(componentClassY);
        final Component<?> componentZ = world.componentRegistry().getComponent(componentClassZ);
        final Component<?> componentAA = world.componentRegistry().getComponent(componentClassAA);
        final Component<?> componentAB = world.componentRegistry().getComponent(componentClassAB);
        final Component<?> componentAC = world.componentRegistry().getComponent(componentClassAC);
        final Component<?> componentAD = world.componentRegistry().getComponent(componentClassAD);
        final Component<?> componentAE = world.componentRegistry().getComponent(componentClassAE);
        final Component<?> componentAF = world.componentRegistry().getComponent(componentClassAF);

        // Sizes are captured as plain longs so the stub does no registry lookups per batch. Each
        // size is both the byte stride between consecutive entities and the element size passed to
        // ecs_field_w_size.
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
        final long sizeY = componentY.size();
        final long sizeZ = componentZ.size();
        final long sizeAA = componentAA.size();
        final long sizeAB = componentAB.size();
        final long sizeAC = componentAC.size();
        final long sizeAD = componentAD.size();
        final long sizeAE = componentAE.size();
        final long sizeAF = componentAF.size();

        // The native stub is allocated in the world's arena, so it stays callable as long as that
        // arena is open. Each call to eachView allocates a new stub, and nothing here frees it
        // before the arena closes.
        MemorySegment callbackStub = ecs_iter_action_t.allocate(it -> {
            // Views are acquired only after enterIteration. The finally block guarantees the
            // matching exitIteration even if acquiring a view or the user callback throws, so the
            // cache's iteration state never stays entered.
            world.viewCache().enterIteration();
            try {
                // One view per component is acquired per invocation, which is once per batch the
                // observer delivers, not once per entity. The same view object is re-pointed for
                // every entity in the loop. A callback that keeps a view beyond its call will
                // later see another entity's data.
                final VA compViewA = (VA) world.viewCache().acquireComponentMutView(componentClassA);
                final VB compViewB = (VB) world.viewCache().acquireComponentMutView(componentClassB);
                final VC compViewC = (VC) world.viewCache().acquireComponentMutView(componentClassC);
                final VD compViewD = (VD) world.viewCache().acquireComponentMutView(componentClassD);
                final VE compViewE = (VE) world.viewCache().acquireComponentMutView(componentClassE);
                final VF compViewF = (VF) world.viewCache().acquireComponentMutView(componentClassF);
                final VG compViewG = (VG) world.viewCache().acquireComponentMutView(componentClassG);
                final VH compViewH = (VH) world.viewCache().acquireComponentMutView(componentClassH);
                final VI compViewI = (VI) world.viewCache().acquireComponentMutView(componentClassI);
                final VJ compViewJ = (VJ) world.viewCache().acquireComponentMutView(componentClassJ);
                final VK compViewK = (VK) world.viewCache().acquireComponentMutView(componentClassK);
                final VL compViewL = (VL) world.viewCache().acquireComponentMutView(componentClassL);
                final VM compViewM = (VM) world.viewCache().acquireComponentMutView(componentClassM);
                final VN compViewN = (VN) world.viewCache().acquireComponentMutView(componentClassN);
                final VO compViewO = (VO) world.viewCache().acquireComponentMutView(componentClassO);
                final VP compViewP = (VP) world.viewCache().acquireComponentMutView(componentClassP);
                final VQ compViewQ = (VQ) world.viewCache().acquireComponentMutView(componentClassQ);
                final VR compViewR = (VR) world.viewCache().acquireComponentMutView(componentClassR);
                final VS compViewS = (VS) world.viewCache().acquireComponentMutView(componentClassS);
                final VT compViewT = (VT) world.viewCache().acquireComponentMutView(componentClassT);
                final VU compViewU = (VU) world.viewCache().acquireComponentMutView(componentClassU);
                final VV compViewV = (VV) world.viewCache().acquireComponentMutView(componentClassV);
                final VW compViewW = (VW) world.viewCache().acquireComponentMutView(componentClassW);
                final VX compViewX = (VX) world.viewCache().acquireComponentMutView(componentClassX);
                final VY compViewY = (VY) world.viewCache().acquireComponentMutView(componentClassY);
                final VZ compViewZ = (VZ) world.viewCache().acquireComponentMutView(componentClassZ);
                final VAA compViewAA = (VAA) world.viewCache().acquireComponentMutView(componentClassAA);
                final VAB compViewAB = (VAB) world.viewCache().acquireComponentMutView(componentClassAB);
                final VAC compViewAC = (VAC) world.viewCache().acquireComponentMutView(componentClassAC);
                final VAD compViewAD = (VAD) world.viewCache().acquireComponentMutView(componentClassAD);
                final VAE compViewAE = (VAE) world.viewCache().acquireComponentMutView(componentClassAE);
                final VAF compViewAF = (VAF) world.viewCache().acquireComponentMutView(componentClassAF);

                // Entity ids for this batch, one 64-bit id per row, in the same row order as the
                // owned field columns.
                final MemorySegment entitiesPtr = ecs_iter_t.entities(it);

                // Field indices are passed as bytes; 0 to 31 fits in a byte. Only the raw address
                // is kept, so views read through plain addresses with no segment bounds attached.
                final long rawAddrA  = flecs_h.ecs_field_w_size(it, sizeA,  (byte)0).address();
                final long rawAddrB  = flecs_h.ecs_field_w_size(it, sizeB,  (byte)1).address();
                final long rawAddrC  = flecs_h.ecs_field_w_size(it, sizeC,  (byte)2).address();
                final long rawAddrD  = flecs_h.ecs_field_w_size(it, sizeD,  (byte)3).address();
                final long rawAddrE  = flecs_h.ecs_field_w_size(it, sizeE,  (byte)4).address();
                final long rawAddrF  = flecs_h.ecs_field_w_size(it, sizeF,  (byte)5).address();
                final long rawAddrG  = flecs_h.ecs_field_w_size(it, sizeG,  (byte)6).address();
                final long rawAddrH  = flecs_h.ecs_field_w_size(it, sizeH,  (byte)7).address();
                final long rawAddrI  = flecs_h.ecs_field_w_size(it, sizeI,  (byte)8).address();
                final long rawAddrJ  = flecs_h.ecs_field_w_size(it, sizeJ,  (byte)9).address();
                final long rawAddrK  = flecs_h.ecs_field_w_size(it, sizeK,  (byte)10).address();
                final long rawAddrL  = flecs_h.ecs_field_w_size(it, sizeL,  (byte)11).address();
                final long rawAddrM  = flecs_h.ecs_field_w_size(it, sizeM,  (byte)12).address();
                final long rawAddrN  = flecs_h.ecs_field_w_size(it, sizeN,  (byte)13).address();
                final long rawAddrO  = flecs_h.ecs_field_w_size(it, sizeO,  (byte)14).address();
                final long rawAddrP  = flecs_h.ecs_field_w_size(it, sizeP,  (byte)15).address();
                final long rawAddrQ  = flecs_h.ecs_field_w_size(it, sizeQ,  (byte)16).address();
                final long rawAddrR  = flecs_h.ecs_field_w_size(it, sizeR,  (byte)17).address();
                final long rawAddrS  = flecs_h.ecs_field_w_size(it, sizeS,  (byte)18).address();
                final long rawAddrT  = flecs_h.ecs_field_w_size(it, sizeT,  (byte)19).address();
                final long rawAddrU  = flecs_h.ecs_field_w_size(it, sizeU,  (byte)20).address();
                final long rawAddrV  = flecs_h.ecs_field_w_size(it, sizeV,  (byte)21).address();
                final long rawAddrW  = flecs_h.ecs_field_w_size(it, sizeW,  (byte)22).address();
                final long rawAddrX  = flecs_h.ecs_field_w_size(it, sizeX,  (byte)23).address();
                final long rawAddrY  = flecs_h.ecs_field_w_size(it, sizeY,  (byte)24).address();
                final long rawAddrZ  = flecs_h.ecs_field_w_size(it, sizeZ,  (byte)25).address();
                final long rawAddrAA = flecs_h.ecs_field_w_size(it, sizeAA, (byte)26).address();
                final long rawAddrAB = flecs_h.ecs_field_w_size(it, sizeAB, (byte)27).address();
                final long rawAddrAC = flecs_h.ecs_field_w_size(it, sizeAC, (byte)28).address();
                final long rawAddrAD = flecs_h.ecs_field_w_size(it, sizeAD, (byte)29).address();
                final long rawAddrAE = flecs_h.ecs_field_w_size(it, sizeAE, (byte)30).address();
                final long rawAddrAF = flecs_h.ecs_field_w_size(it, sizeAF, (byte)31).address();

                // Number of entities in this batch. With zero, the loop never runs and the
                // callback is not called, but shared fields' views are still re-pointed before the
                // loop.
                final int count = ecs_iter_t.count(it);

                // Ownership is checked once per field per batch. It decides below whether a
                // field's address advances per entity or stays fixed.
                final boolean isSelfA  = flecs_h.ecs_field_is_self(it, (byte)0);
                final boolean isSelfB  = flecs_h.ecs_field_is_self(it, (byte)1);
                final boolean isSelfC  = flecs_h.ecs_field_is_self(it, (byte)2);
                final boolean isSelfD  = flecs_h.ecs_field_is_self(it, (byte)3);
                final boolean isSelfE  = flecs_h.ecs_field_is_self(it, (byte)4);
                final boolean isSelfF  = flecs_h.ecs_field_is_self(it, (byte)5);
                final boolean isSelfG  = flecs_h.ecs_field_is_self(it, (byte)6);
                final boolean isSelfH  = flecs_h.ecs_field_is_self(it, (byte)7);
                final boolean isSelfI  = flecs_h.ecs_field_is_self(it, (byte)8);
                final boolean isSelfJ  = flecs_h.ecs_field_is_self(it, (byte)9);
                final boolean isSelfK  = flecs_h.ecs_field_is_self(it, (byte)10);
                final boolean isSelfL  = flecs_h.ecs_field_is_self(it, (byte)11);
                final boolean isSelfM  = flecs_h.ecs_field_is_self(it, (byte)12);
                final boolean isSelfN  = flecs_h.ecs_field_is_self(it, (byte)13);
                final boolean isSelfO  = flecs_h.ecs_field_is_self(it, (byte)14);
                final boolean isSelfP  = flecs_h.ecs_field_is_self(it, (byte)15);
                final boolean isSelfQ  = flecs_h.ecs_field_is_self(it, (byte)16);
                final boolean isSelfR  = flecs_h.ecs_field_is_self(it, (byte)17);
                final boolean isSelfS  = flecs_h.ecs_field_is_self(it, (byte)18);
                final boolean isSelfT  = flecs_h.ecs_field_is_self(it, (byte)19);
                final boolean isSelfU  = flecs_h.ecs_field_is_self(it, (byte)20);
                final boolean isSelfV  = flecs_h.ecs_field_is_self(it, (byte)21);
                final boolean isSelfW  = flecs_h.ecs_field_is_self(it, (byte)22);
                final boolean isSelfX  = flecs_h.ecs_field_is_self(it, (byte)23);
                final boolean isSelfY  = flecs_h.ecs_field_is_self(it, (byte)24);
                final boolean isSelfZ  = flecs_h.ecs_field_is_self(it, (byte)25);
                final boolean isSelfAA = flecs_h.ecs_field_is_self(it, (byte)26);
                final boolean isSelfAB = flecs_h.ecs_field_is_self(it, (byte)27);
                final boolean isSelfAC = flecs_h.ecs_field_is_self(it, (byte)28);
                final boolean isSelfAD = flecs_h.ecs_field_is_self(it, (byte)29);
                final boolean isSelfAE = flecs_h.ecs_field_is_self(it, (byte)30);
                final boolean isSelfAF = flecs_h.ecs_field_is_self(it, (byte)31);

                // Fields not owned by the entity (shared) keep one fixed address; owned fields advance per entity.
                final long strideA  = isSelfA  ? sizeA  : 0L;
                // The cursor starts at the column's first element, which belongs to entity 0 of
                // this batch.
                long cursorA  = rawAddrA;
                // A shared field has one value for the whole batch, so its view is pointed once
                // here and is not touched inside the loop. Its stride of 0 keeps its cursor
                // constant as well.
                if(!isSelfA) {
                    compViewA.setBaseAddress(rawAddrA);
                }
                final long strideB  = isSelfB  ? sizeB  : 0L;
                long cursorB  = rawAddrB;
                if(!isSelfB) {
                    compViewB.setBaseAddress(rawAddrB);
                }
                final long strideC  = isSelfC  ? sizeC  : 0L;
                long cursorC  = rawAddrC;
                if(!isSelfC) {
                    compViewC.setBaseAddress(rawAddrC);
                }
                final long strideD  = isSelfD  ? sizeD  : 0L;
                long cursorD  = rawAddrD;
                if(!isSelfD) {
                    compViewD.setBaseAddress(rawAddrD);
                }
                final long strideE  = isSelfE  ? sizeE  : 0L;
                long cursorE  = rawAddrE;
                if(!isSelfE) {
                    compViewE.setBaseAddress(rawAddrE);
                }
                final long strideF  = isSelfF  ? sizeF  : 0L;
                long cursorF  = rawAddrF;
                if(!isSelfF) {
                    compViewF.setBaseAddress(rawAddrF);
                }
                final long strideG  = isSelfG  ? sizeG  : 0L;
                long cursorG  = rawAddrG;
                if(!isSelfG) {
                    compViewG.setBaseAddress(rawAddrG);
                }
                final long strideH  = isSelfH  ? sizeH  : 0L;
                long cursorH  = rawAddrH;
                if(!isSelfH) {
                    compViewH.setBaseAddress(rawAddrH);
                }
                final long strideI  = isSelfI  ? sizeI  : 0L;
                long cursorI  = rawAddrI;
                if(!isSelfI) {
                    compViewI.setBaseAddress(rawAddrI);
                }
                final long strideJ  = isSelfJ  ? sizeJ  : 0L;
                long cursorJ  = rawAddrJ;
                if(!isSelfJ) {
                    compViewJ.setBaseAddress(rawAddrJ);
                }
                final long strideK  = isSelfK  ? sizeK  : 0L;
                long cursorK  = rawAddrK;
                if(!isSelfK) {
                    compViewK.setBaseAddress(rawAddrK);
                }
                final long strideL  = isSelfL  ? sizeL  : 0L;
                long cursorL  = rawAddrL;
                if(!isSelfL) {
                    compViewL.setBaseAddress(rawAddrL);
                }
                final long strideM  = isSelfM  ? sizeM  : 0L;
                long cursorM  = rawAddrM;
                if(!isSelfM) {
                    compViewM.setBaseAddress(rawAddrM);
                }
                final long strideN  = isSelfN  ? sizeN  : 0L;
                long cursorN  = rawAddrN;
                if(!isSelfN) {
                    compViewN.setBaseAddress(rawAddrN);
                }
                final long strideO  = isSelfO  ? sizeO  : 0L;
                long cursorO  = rawAddrO;
                if(!isSelfO) {
                    compViewO.setBaseAddress(rawAddrO);
                }
                final long strideP  = isSelfP  ? sizeP  : 0L;
                long cursorP  = rawAddrP;
                if(!isSelfP) {
                    compViewP.setBaseAddress(rawAddrP);
                }
                final long strideQ  = isSelfQ  ? sizeQ  : 0L;
                long cursorQ  = rawAddrQ;
                if(!isSelfQ) {
                    compViewQ.setBaseAddress(rawAddrQ);
                }
                final long strideR  = isSelfR  ? sizeR  : 0L;
                long cursorR  = rawAddrR;
                if(!isSelfR) {
                    compViewR.setBaseAddress(rawAddrR);
                }
                final long strideS  = isSelfS  ? sizeS  : 0L;
                long cursorS  = rawAddrS;
                if(!isSelfS) {
                    compViewS.setBaseAddress(rawAddrS);
                }
                final long strideT  = isSelfT  ? sizeT  : 0L;
                long cursorT  = rawAddrT;
                if(!isSelfT) {
                    compViewT.setBaseAddress(rawAddrT);
                }
                final long strideU  = isSelfU  ? sizeU  : 0L;
                long cursorU  = rawAddrU;
                if(!isSelfU) {
                    compViewU.setBaseAddress(rawAddrU);
                }
                final long strideV  = isSelfV  ? sizeV  : 0L;
                long cursorV  = rawAddrV;
                if(!isSelfV) {
                    compViewV.setBaseAddress(rawAddrV);
                }
                final long strideW  = isSelfW  ? sizeW  : 0L;
                long cursorW  = rawAddrW;
                if(!isSelfW) {
                    compViewW.setBaseAddress(rawAddrW);
                }
                final long strideX  = isSelfX  ? sizeX  : 0L;
                long cursorX  = rawAddrX;
                if(!isSelfX) {
                    compViewX.setBaseAddress(rawAddrX);
                }
                final long strideY  = isSelfY  ? sizeY  : 0L;
                long cursorY  = rawAddrY;
                if(!isSelfY) {
                    compViewY.setBaseAddress(rawAddrY);
                }
                final long strideZ  = isSelfZ  ? sizeZ  : 0L;
                long cursorZ  = rawAddrZ;
                if(!isSelfZ) {
                    compViewZ.setBaseAddress(rawAddrZ);
                }
                final long strideAA  = isSelfAA  ? sizeAA  : 0L;
                long cursorAA  = rawAddrAA;
                if(!isSelfAA) {
                    compViewAA.setBaseAddress(rawAddrAA);
                }
                final long strideAB  = isSelfAB  ? sizeAB  : 0L;
                long cursorAB  = rawAddrAB;
                if(!isSelfAB) {
                    compViewAB.setBaseAddress(rawAddrAB);
                }
                final long strideAC  = isSelfAC  ? sizeAC  : 0L;
                long cursorAC  = rawAddrAC;
                if(!isSelfAC) {
                    compViewAC.setBaseAddress(rawAddrAC);
                }
                final long strideAD  = isSelfAD  ? sizeAD  : 0L;
                long cursorAD  = rawAddrAD;
                if(!isSelfAD) {
                    compViewAD.setBaseAddress(rawAddrAD);
                }
                final long strideAE  = isSelfAE  ? sizeAE  : 0L;
                long cursorAE  = rawAddrAE;
                if(!isSelfAE) {
                    compViewAE.setBaseAddress(rawAddrAE);
                }
                final long strideAF  = isSelfAF  ? sizeAF  : 0L;
                long cursorAF  = rawAddrAF;
                if(!isSelfAF) {
                    compViewAF.setBaseAddress(rawAddrAF);
                }

                // Row i pairs entities[i] with element i of every owned column.
                for (int i = 0; i < count; i++) {
                    // Reads the id at byte offset i * 8 from the entity array.
                    final long entityId = entitiesPtr.getAtIndex(ValueLayout.JAVA_LONG, i);

                    // Owned fields are re-pointed before the callback for each entity, because the
                    // view objects are shared across rows. For example, with a base of 4096 and a
                    // size of 12, entities 0, 1 and 2 see 4096, 4108 and 4120.
                    if(isSelfA) {
                        compViewA.setBaseAddress(cursorA);
                    }
                    if(isSelfB) {
                        compViewB.setBaseAddress(cursorB);
                    }
                    if(isSelfC) {
                        compViewC.setBaseAddress(cursorC);
                    }
                    if(isSelfD) {
                        compViewD.setBaseAddress(cursorD);
                    }
                    if(isSelfE) {
                        compViewE.setBaseAddress(cursorE);
                    }
                    if(isSelfF) {
                        compViewF.setBaseAddress(cursorF);
                    }
                    if(isSelfG) {
                        compViewG.setBaseAddress(cursorG);
                    }
                    if(isSelfH) {
                        compViewH.setBaseAddress(cursorH);
                    }
                    if(isSelfI) {
                        compViewI.setBaseAddress(cursorI);
                    }
                    if(isSelfJ) {
                        compViewJ.setBaseAddress(cursorJ);
                    }
                    if (isSelfK) {
                        compViewK.setBaseAddress(cursorK);
                    }
                    if(isSelfL) {
                        compViewL.setBaseAddress(cursorL);
                    }
                    if(isSelfM) {
                        compViewM.setBaseAddress(cursorM);
                    }
                    if(isSelfN) {
                        compViewN.setBaseAddress(cursorN);
                    }
                    if(isSelfO) {
                        compViewO.setBaseAddress(cursorO);
                    }
                    if(isSelfP) {
                        compViewP.setBaseAddress(cursorP);
                    }
                    if(isSelfQ) {
                        compViewQ.setBaseAddress(cursorQ);
                    }
                    if(isSelfR) {
                        compViewR.setBaseAddress(cursorR);
                    }
                    if(isSelfS) {
                        compViewS.setBaseAddress(cursorS);
                    }
                    if(isSelfT) {
                        compViewT.setBaseAddress(cursorT);
                    }
                    if (isSelfU) {
                        compViewU.setBaseAddress(cursorU);
                    }
                    if(isSelfV) {
                        compViewV.setBaseAddress(cursorV);
                    }
                    if(isSelfW) {
                        compViewW.setBaseAddress(cursorW);
                    }
                    if(isSelfX) {
                        compViewX.setBaseAddress(cursorX);
                    }
                    if(isSelfY) {
                        compViewY.setBaseAddress(cursorY);
                    }
                    if(isSelfZ) {
                        compViewZ.setBaseAddress(cursorZ);
                    }
                    if(isSelfAA) {
                        compViewAA.setBaseAddress(cursorAA);
                    }
                    if(isSelfAB) {
                        compViewAB.setBaseAddress(cursorAB);
                    }
                    if(isSelfAC) {
                        compViewAC.setBaseAddress(cursorAC);
                    }
                    if(isSelfAD) {
                        compViewAD.setBaseAddress(cursorAD);
                    }
                    if(isSelfAE) {
                        compViewAE.setBaseAddress(cursorAE);
                    }
                    if(isSelfAF) {
                        compViewAF.setBaseAddress(cursorAF);
                    }
                    // All 32 views are passed in the same order as the class arguments. Owned
                    // views point at this entity's element, and shared views point at the single
                    // shared value.
                    callback.accept(entityId, compViewA, compViewB,
                            compViewC, compViewD, compViewE, compViewF,
                            compViewG, compViewH, compViewI, compViewJ, compViewK, compViewL,
                            compViewM, compViewN, compViewO, compViewP, compViewQ, compViewR, compViewS,
                            compViewT, compViewU, compViewV, compViewW, compViewX, compViewY,
                            compViewZ, compViewAA, compViewAB, compViewAC, compViewAD, compViewAE, compViewAF);
                    // Cursors advance only after the callback, so entity 0 uses the raw field
                    // address unchanged. Moving this block above the callback would shift every
                    // owned field by one element and read past the column on the last entity. A
                    // shared field adds 0 here.
                    cursorA  += strideA;
                    cursorB  += strideB;
                    cursorC  += strideC;
                    cursorD  += strideD;
                    cursorE  += strideE;
                    cursorF  += strideF;
                    cursorG  += strideG;
                    cursorH  += strideH;
                    cursorI += strideI;
                    cursorJ += strideJ;
                    cursorK += strideK;
                    cursorL += strideL;
                    cursorM  += strideM;
                    cursorN += strideN;
                    cursorO += strideO;
                    cursorP += strideP;
                    cursorQ  += strideQ;
                    cursorR += strideR;
                    cursorS  += strideS;
                    cursorT += strideT;
                    cursorU  += strideU;
                    cursorV += strideV;
                    cursorW += strideW;
                    cursorX += strideX;
                    cursorY  += strideY;
                    cursorZ += strideZ;
                    cursorAA  += strideAA;
                    cursorAB += strideAB;
                    cursorAC  += strideAC;
                    cursorAD += strideAD;
                    cursorAE += strideAE;
                    cursorAF += strideAF;
                }
            } finally {
                // Always runs, including on exceptions, so each enterIteration above is balanced
                // exactly once per invocation.
                world.viewCache().exitIteration();
            }
        }, world.arena());

        // The stub is written into the native description before build(), so the observer built
        // from desc calls it.
        ecs_observer_desc_t.callback(this.desc, callbackStub);
        // The returned Observer comes from build() after desc holds the callback. The stub's
        // lifetime is the world arena, not this Observer.
        return build();
    }

}
