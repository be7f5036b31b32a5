package io.github.meltevan.flecs;
import java.lang.foreign.MemorySegment;

public abstract class SystemBuilderBase extends QueryTermBuilder<SystemBuilder> {

    protected final MemorySegment desc;

    /**
     * Invokes {@code callback} once per entity for nineteen components supplied as type tokens.
     * @param <A> component type of the first term
     * @param <B> component type of the second term
     * @param <C> component type of the third term
     * @param <D> component type of the fourth term
     * @param <E> component type of the fifth term
     * @param <F> component type of the sixth term
     * @param <G> component type of the seventh term
     * @param <H> component type of the eighth term
     * @param <I> component type of the ninth term
     * @param <J> component type of the tenth term
     * @param <K> component type of the eleventh term
     * @param <L> component type of the twelfth term
     * @param <M> component type of the thirteenth term
     * @param <N> component type of the fourteenth term
     * @param <O> component type of the fifteenth term
     * @param <P> component type of the sixteenth term
     * @param <Q> component type of the seventeenth term
     * @param <R> component type of the eighteenth term
     * @param <S> component type of the nineteenth term
     * @param <VA> the first component view type
     * @param <VB> the second component view type
     * @param <VC> the third component view type
     * @param <VD> the fourth component view type
     * @param <VE> the fifth component view type
     * @param <VF> the sixth component view type
     * @param <VG> the seventh component view type
     * @param <VH> the eighth component view type
     * @param <VI> the ninth component view type
     * @param <VJ> the tenth component view type
     * @param <VK> the eleventh component view type
     * @param <VL> the twelfth component view type
     * @param <VM> the thirteenth component view type
     * @param <VN> the fourteenth component view type
     * @param <VO> the fifteenth component view type
     * @param <VP> the sixteenth component view type
     * @param <VQ> the seventeenth component view type
     * @param <VR> the eighteenth component view type
     * @param <VS> the nineteenth component view type
     * @param componentClassA type token of the first component
     * @param componentClassB type token of the second component
     * @param componentClassC type token of the third component
     * @param componentClassD type token of the fourth component
     * @param componentClassE type token of the fifth component
     * @param componentClassF type token of the sixth component
     * @param componentClassG type token of the seventh component
     * @param componentClassH type token of the eighth component
     * @param componentClassI type token of the ninth component
     * @param componentClassJ type token of the tenth component
     * @param componentClassK type token of the eleventh component
     * @param componentClassL type token of the twelfth component
     * @param componentClassM type token of the thirteenth component
     * @param componentClassN type token of the fourteenth component
     * @param componentClassO type token of the fifteenth component
     * @param componentClassP type token of the sixteenth component
     * @param componentClassQ type token of the seventeenth component
     * @param componentClassR type token of the eighteenth component
     * @param componentClassS type token of the nineteenth component
     * @param callback invoked once per matching entity
     * @return the built system directly
     */
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S,
            VA extends ComponentView, VB extends ComponentView, VC extends ComponentView,
            VD extends ComponentView, VE extends ComponentView, VF extends ComponentView,
            VG extends ComponentView, VH extends ComponentView, VI extends ComponentView,
            VJ extends ComponentView, VK extends ComponentView, VL extends ComponentView,
            VM extends ComponentView, VN extends ComponentView, VO extends ComponentView,
            VP extends ComponentView, VQ extends ComponentView, VR extends ComponentView,
            VS extends ComponentView>
    FlecsSystem eachView(Class<A> componentClassA,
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
                         ComponentView19Callback<VA, VB, VC, VD, VE, VF, VG, VH, VI, VJ, VK, VL, VM, VN, VO, VP, VQ, VR, VS> callback) {
        // Components are looked up once when the system is built, not on every run. The lambda
        // below captures only the classes and the sizes derived from them.
        Component<?> componentA = this.world.componentRegistry().getComponent(componentClassA);
        Component<?> componentB = this.world.componentRegistry().getComponent(componentClassB);
        Component<?> componentC = this.world.componentRegistry().getComponent(componentClassC);
        Component<?> componentD = this.world.componentRegistry().getComponent(componentClassD);
        Component<?> componentE = this.world.componentRegistry().getComponent(componentClassE);
        Component<?> componentF = this.world.componentRegistry().getComponent(componentClassF);
        Component<?> componentG = this.world.componentRegistry().getComponent(componentClassG);
        Component<?> componentH = this.world.componentRegistry().getComponent(componentClassH);
        Component<?> componentI = this.world.componentRegistry().getComponent(componentClassI);
        Component<?> componentJ = this.world.componentRegistry().getComponent(componentClassJ);
        Component<?> componentK = this.world.componentRegistry().getComponent(componentClassK);
        Component<?> componentL = this.world.componentRegistry().getComponent(componentClassL);
        Component<?> componentM = this.world.componentRegistry().getComponent(componentClassM);
        Component<?> componentN = this.world.componentRegistry().getComponent(componentClassN);
        Component<?> componentO = this.world.componentRegistry().getComponent(componentClassO);
        Component<?> componentP = this.world.componentRegistry().getComponent(componentClassP);
        Component<?> componentQ = this.world.componentRegistry().getComponent(componentClassQ);
        Component<?> componentR = this.world.componentRegistry().getComponent(componentClassR);
        Component<?> componentS = this.world.componentRegistry().getComponent(componentClassS);

        // Each size serves two purposes: it is the element size passed to ecs_field_w_size, and it
        // is the byte stride between consecutive rows of an owned field.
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

        // The upcall stub is allocated in the world's arena, so it stays valid until that arena
        // closes, and each eachView call adds another stub. It is installed as a run action, so it
        // gets the iterator before any ecs_iter_next and must drive the loop itself.
        MemorySegment callbackStub = ecs_run_action_t.allocate((iterSeg -> {
            // Views come from the cache of the world bound to this iterator, not from the
            // builder's world, so a run on another stage gets that stage's views.
            World stageWorld = iterFor(iterSeg).world();
            // This is paired with exitIteration in the finally block, so the cache leaves
            // iteration state even if the callback or the native iterator throws.
            stageWorld.viewCache().enterIteration();
            try {
                 // Each view is acquired once per run and then re-pointed for every row and every
                 // table. The callback gets the same objects each time, so a view kept past one
                 // call will read whatever row it points to later. These casts are unchecked. If a
                 // view type does not match what the cache returns for its class, the mismatch
                 // appears as a ClassCastException when the callback runs, not here.
                 VA componentViewA = (VA) stageWorld.viewCache().acquireComponentMutView(componentClassA);
                 VB componentViewB = (VB) stageWorld.viewCache().acquireComponentMutView(componentClassB);
                 VC componentViewC = (VC) stageWorld.viewCache().acquireComponentMutView(componentClassC);
                 VD componentViewD = (VD) stageWorld.viewCache().acquireComponentMutView(componentClassD);
                 VE componentViewE = (VE) stageWorld.viewCache().acquireComponentMutView(componentClassE);
                 VF componentViewF = (VF) stageWorld.viewCache().acquireComponentMutView(componentClassF);
                 VG componentViewG = (VG) stageWorld.viewCache().acquireComponentMutView(componentClassG);
                 VH componentViewH = (VH) stageWorld.viewCache().acquireComponentMutView(componentClassH);
                 VI componentViewI = (VI) stageWorld.viewCache().acquireComponentMutView(componentClassI);
                 VJ componentViewJ = (VJ) stageWorld.viewCache().acquireComponentMutView(componentClassJ);
                 VK componentViewK = (VK) stageWorld.viewCache().acquireComponentMutView(componentClassK);
                 VL componentViewL = (VL) stageWorld.viewCache().acquireComponentMutView(componentClassL);
                 VM componentViewM = (VM) stageWorld.viewCache().acquireComponentMutView(componentClassM);
                 VN componentViewN = (VN) stageWorld.viewCache().acquireComponentMutView(componentClassN);
                 VO componentViewO = (VO) stageWorld.viewCache().acquireComponentMutView(componentClassO);
                 VP componentViewP = (VP) stageWorld.viewCache().acquireComponentMutView(componentClassP);
                 VQ componentViewQ = (VQ) stageWorld.viewCache().acquireComponentMutView(componentClassQ);
                 VR componentViewR = (VR) stageWorld.viewCache().acquireComponentMutView(componentClassR);
                 VS componentViewS = (VS) stageWorld.viewCache().acquireComponentMutView(componentClassS);

                // Each pass covers one matched table, or one table-less result, until the iterator
                // is exhausted.
                while (flecs_h.ecs_iter_next(iterSeg)) {
                    // Field index i is read with the size of the i-th type token, so the query's
                    // terms must list A through S in this exact order. If a term is out of place,
                    // the view reads memory laid out for a different component.
                    long basePtr0 = flecs_h.ecs_field_w_size(iterSeg, sizeA, (byte) 0).address();
                    long basePtr1 = flecs_h.ecs_field_w_size(iterSeg, sizeB, (byte) 1).address();
                    long basePtr2 = flecs_h.ecs_field_w_size(iterSeg, sizeC, (byte) 2).address();
                    long basePtr3 = flecs_h.ecs_field_w_size(iterSeg, sizeD, (byte) 3).address();
                    long basePtr4 = flecs_h.ecs_field_w_size(iterSeg, sizeE, (byte) 4).address();
                    long basePtr5 = flecs_h.ecs_field_w_size(iterSeg, sizeF, (byte) 5).address();
                    long basePtr6 = flecs_h.ecs_field_w_size(iterSeg, sizeG, (byte) 6).address();
                    long basePtr7 = flecs_h.ecs_field_w_size(iterSeg, sizeH, (byte) 7).address();
                    long basePtr8 = flecs_h.ecs_field_w_size(iterSeg, sizeI, (byte) 8).address();
                    long basePtr9 = flecs_h.ecs_field_w_size(iterSeg, sizeJ, (byte) 9).address();
                    long basePtr10 = flecs_h.ecs_field_w_size(iterSeg, sizeK, (byte) 10).address();
                    long basePtr11 = flecs_h.ecs_field_w_size(iterSeg, sizeL, (byte) 11).address();
                    long basePtr12 = flecs_h.ecs_field_w_size(iterSeg, sizeM, (byte) 12).address();
                    long basePtr13 = flecs_h.ecs_field_w_size(iterSeg, sizeN, (byte) 13).address();
                    long basePtr14 = flecs_h.ecs_field_w_size(iterSeg, sizeO, (byte) 14).address();
                    long basePtr15 = flecs_h.ecs_field_w_size(iterSeg, sizeP, (byte) 15).address();
                    long basePtr16 = flecs_h.ecs_field_w_size(iterSeg, sizeQ, (byte) 16).address();
                    long basePtr17 = flecs_h.ecs_field_w_size(iterSeg, sizeR, (byte) 17).address();
                    long basePtr18 = flecs_h.ecs_field_w_size(iterSeg, sizeS, (byte) 18).address();
                    // A count of zero with no table means the result is not backed by table rows,
                    // so the callback still runs exactly once. A count of zero on a real table
                    // means the table is empty, and the callback does not run for it.
                    int count = ecs_iter_t.count(iterSeg);
                    if (count == 0) {
                        MemorySegment tableSegment = ecs_iter_t.table(iterSeg);
                        if (tableSegment.address() == 0L) {
                            count = 1;
                        }
                    }

                    // A self field has one value per row of the current table. A non-self field
                    // holds a single value that every row shares.
                    boolean isSelf0 = flecs_h.ecs_field_is_self(iterSeg, (byte) 0);
                    boolean isSelf1 = flecs_h.ecs_field_is_self(iterSeg, (byte) 1);
                    boolean isSelf2 = flecs_h.ecs_field_is_self(iterSeg, (byte) 2);
                    boolean isSelf3 = flecs_h.ecs_field_is_self(iterSeg, (byte) 3);
                    boolean isSelf4 = flecs_h.ecs_field_is_self(iterSeg, (byte) 4);
                    boolean isSelf5 = flecs_h.ecs_field_is_self(iterSeg, (byte) 5);
                    boolean isSelf6 = flecs_h.ecs_field_is_self(iterSeg, (byte) 6);
                    boolean isSelf7 = flecs_h.ecs_field_is_self(iterSeg, (byte) 7);
                    boolean isSelf8 = flecs_h.ecs_field_is_self(iterSeg, (byte) 8);
                    boolean isSelf9 = flecs_h.ecs_field_is_self(iterSeg, (byte) 9);
                    boolean isSelf10 = flecs_h.ecs_field_is_self(iterSeg, (byte) 10);
                    boolean isSelf11 = flecs_h.ecs_field_is_self(iterSeg, (byte) 11);
                    boolean isSelf12 = flecs_h.ecs_field_is_self(iterSeg, (byte) 12);
                    boolean isSelf13 = flecs_h.ecs_field_is_self(iterSeg, (byte) 13);
                    boolean isSelf14 = flecs_h.ecs_field_is_self(iterSeg, (byte) 14);
                    boolean isSelf15 = flecs_h.ecs_field_is_self(iterSeg, (byte) 15);
                    boolean isSelf16 = flecs_h.ecs_field_is_self(iterSeg, (byte) 16);
                    boolean isSelf17 = flecs_h.ecs_field_is_self(iterSeg, (byte) 17);
                    boolean isSelf18 = flecs_h.ecs_field_is_self(iterSeg, (byte) 18);

                    // A shared field gets stride 0, so its address never moves, and its view is
                    // pointed once here instead of once per row. For example, with sizeA = 12 and
                    // isSelf0 true, rows 0, 1 and 2 read at basePtr0, basePtr0 + 12 and basePtr0 +
                    // 24. With isSelf0 false, all three rows read at basePtr0.
                    long stride0 = isSelf0 ? sizeA : 0;
                    long currentAddr0 = basePtr0;
                    if (!isSelf0) {
                        componentViewA.setBaseAddress(basePtr0);
                    }
                    long stride1 = isSelf1 ? sizeB : 0;
                    long currentAddr1 = basePtr1;
                    if (!isSelf1) {
                        componentViewB.setBaseAddress(basePtr1);
                    }
                    long stride2 = isSelf2 ? sizeC : 0;
                    long currentAddr2 = basePtr2;
                    if (!isSelf2) {
                        componentViewC.setBaseAddress(basePtr2);
                    }
                    long stride3 = isSelf3 ? sizeD : 0;
                    long currentAddr3 = basePtr3;
                    if (!isSelf3) {
                        componentViewD.setBaseAddress(basePtr3);
                    }
                    long stride4 = isSelf4 ? sizeE : 0;
                    long currentAddr4 = basePtr4;
                    if (!isSelf4) {
                        componentViewE.setBaseAddress(basePtr4);
                    }
                    long stride5 = isSelf5 ? sizeF : 0;
                    long currentAddr5 = basePtr5;
                    if (!isSelf5) {
                        componentViewF.setBaseAddress(basePtr5);
                    }
                    long stride6 = isSelf6 ? sizeG : 0;
                    long currentAddr6 = basePtr6;
                    if (!isSelf6) {
                        componentViewG.setBaseAddress(basePtr6);
                    }
                    long stride7 = isSelf7 ? sizeH : 0;
                    long currentAddr7 = basePtr7;
                    if (!isSelf7) {
                        componentViewH.setBaseAddress(basePtr7);
                    }
                    long stride8 = isSelf8 ? sizeI : 0;
                    long currentAddr8 = basePtr8;
                    if (!isSelf8) {
                        componentViewI.setBaseAddress(basePtr8);
                    }
                    long stride9 = isSelf9 ? sizeJ : 0;
                    long currentAddr9 = basePtr9;
                    if (!isSelf9) {
                        componentViewJ.setBaseAddress(basePtr9);
                    }
                    long stride10 = isSelf10 ? sizeK : 0;
                    long currentAddr10 = basePtr10;
                    if (!isSelf10) {
                        componentViewK.setBaseAddress(basePtr10);
                    }
                    long stride11 = isSelf11 ? sizeL : 0;
                    long currentAddr11 = basePtr11;
                    if (!isSelf11) {
                        componentViewL.setBaseAddress(basePtr11);
                    }
                    long stride12 = isSelf12 ? sizeM : 0;
                    long currentAddr12 = basePtr12;
                    if (!isSelf12) {
                        componentViewM.setBaseAddress(basePtr12);
                    }
                    long stride13 = isSelf13 ? sizeN : 0;
                    long currentAddr13 = basePtr13;
                    if (!isSelf13) {
                        componentViewN.setBaseAddress(basePtr13);
                    }
                    long stride14 = isSelf14 ? sizeO : 0;
                    long currentAddr14 = basePtr14;
                    if (!isSelf14) {
                        componentViewO.setBaseAddress(basePtr14);
                    }
                    long stride15 = isSelf15 ? sizeP : 0;
                    long currentAddr15 = basePtr15;
                    if (!isSelf15) {
                        componentViewP.setBaseAddress(basePtr15);
                    }
                    long stride16 = isSelf16 ? sizeQ : 0;
                    long currentAddr16 = basePtr16;
                    if (!isSelf16) {
                        componentViewQ.setBaseAddress(basePtr16);
                    }
                    long stride17 = isSelf17 ? sizeR : 0;
                    long currentAddr17 = basePtr17;
                    if (!isSelf17) {
                        componentViewR.setBaseAddress(basePtr17);
                    }
                    long stride18 = isSelf18 ? sizeS : 0;
                    long currentAddr18 = basePtr18;
                    if (!isSelf18) {
                        componentViewS.setBaseAddress(basePtr18);
                    }

                    // Only self fields are re-pointed inside the loop. Shared fields keep the
                    // address set before it.
                    for (int i = 0; i < count; i++) {
                        // The view must point at the current row before the callback sees it,
                        // because the same view object is reused for every row.
                        if (isSelf0) {
                            componentViewA.setBaseAddress(currentAddr0);
                        }
                        if (isSelf1) {
                            componentViewB.setBaseAddress(currentAddr1);
                        }
                        if (isSelf2) {
                            componentViewC.setBaseAddress(currentAddr2);
                        }
                        if (isSelf3) {
                            componentViewD.setBaseAddress(currentAddr3);
                        }
                        if (isSelf4) {
                            componentViewE.setBaseAddress(currentAddr4);
                        }
                        if (isSelf5) {
                            componentViewF.setBaseAddress(currentAddr5);
                        }
                        if (isSelf6) {
                            componentViewG.setBaseAddress(currentAddr6);
                        }
                        if (isSelf7) {
                            componentViewH.setBaseAddress(currentAddr7);
                        }
                        if (isSelf8) {
                            componentViewI.setBaseAddress(currentAddr8);
                        }
                        if (isSelf9) {
                            componentViewJ.setBaseAddress(currentAddr9);
                        }
                        if (isSelf10) {
                            componentViewK.setBaseAddress(currentAddr10);
                        }
                        if (isSelf11) {
                            componentViewL.setBaseAddress(currentAddr11);
                        }
                        if (isSelf12) {
                            componentViewM.setBaseAddress(currentAddr12);
                        }
                        if (isSelf13) {
                            componentViewN.setBaseAddress(currentAddr13);
                        }
                        if (isSelf14) {
                            componentViewO.setBaseAddress(currentAddr14);
                        }
                        if (isSelf15) {
                            componentViewP.setBaseAddress(currentAddr15);
                        }
                        if (isSelf16) {
                            componentViewQ.setBaseAddress(currentAddr16);
                        }
                        if (isSelf17) {
                            componentViewR.setBaseAddress(currentAddr17);
                        }
                        if (isSelf18) {
                            componentViewS.setBaseAddress(currentAddr18);
                        }
                        // All nineteen views are valid only for the duration of this call, because
                        // their base addresses change before the next row.
                        callback.accept(componentViewA, componentViewB, componentViewC, componentViewD, componentViewE,
                                componentViewF, componentViewG, componentViewH, componentViewI, componentViewJ,
                                componentViewK, componentViewL, componentViewM, componentViewN, componentViewO,
                                componentViewP, componentViewQ, componentViewR, componentViewS);

                        // Addresses advance only after the callback returns. Stride-0 fields are
                        // added to harmlessly and stay on their single shared value.
                        currentAddr0 += stride0;
                        currentAddr1 += stride1;
                        currentAddr2 += stride2;
                        currentAddr3 += stride3;
                        currentAddr4 += stride4;
                        currentAddr5 += stride5;
                        currentAddr6 += stride6;
                        currentAddr7 += stride7;
                        currentAddr8 += stride8;
                        currentAddr9 += stride9;
                        currentAddr10 += stride10;
                        currentAddr11 += stride11;
                        currentAddr12 += stride12;
                        currentAddr13 += stride13;
                        currentAddr14 += stride14;
                        currentAddr15 += stride15;
                        currentAddr16 += stride16;
                        currentAddr17 += stride17;
                        currentAddr18 += stride18;
                    }
                }
            } finally {
                // This runs even after an exception, so every enterIteration is matched by exactly
                // one exitIteration per run.
                stageWorld.viewCache().exitIteration();
            }
        }), this.world.arena());
        // The stub becomes the system's run action and replaces any run callback already set on
        // this descriptor. It is set before build(), which returns the system directly.
        ecs_system_desc_t.run(this.desc, callbackStub);
        return build();
    }

}
