package io.github.meltevan.flecs;
import java.lang.foreign.MemorySegment;

public abstract class SystemBuilderBase extends QueryTermBuilder<SystemBuilder> {
    /**
     * Native system descriptor that these methods fill in before build().
     */
    protected final MemorySegment desc;

    /**
     * Registers a run callback that visits fifteen fields per matched entity through reusable view
     * objects. Each view is repointed at the current entity's memory before the callback, so a
     * view kept after the callback returns points at whatever row was visited last.
     */
    @SuppressWarnings("unchecked")
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, VA extends ComponentView, VB extends ComponentView, VC extends ComponentView, VD extends ComponentView, VE extends ComponentView, VF extends ComponentView, VG extends ComponentView, VH extends ComponentView, VI extends ComponentView, VJ extends ComponentView, VK extends ComponentView, VL extends ComponentView, VM extends ComponentView, VN extends ComponentView, VO extends ComponentView> FlecsSystem eachView(Class<A> tA, Class<B> tB, Class<C> tC, Class<D> tD, Class<E> tE, Class<F> tF, Class<G> tG, Class<H> tH, Class<I> tI, Class<J> tJ, Class<K> tK, Class<L> tL, Class<M> tM, Class<N> tN, Class<O> tO, ComponentView15WithIterCallback<VA, VB, VC, VD, VE, VF, VG, VH, VI, VJ, VK, VL, VM, VN, VO> callback) {
        // Component lookups and sizes are resolved once, when the system is built. The native
        // callback then does no registry work per table.
        Component<?> rawEntA = world.componentRegistry().getComponent(tA);
        Component<?> rawEntB = world.componentRegistry().getComponent(tB);
        Component<?> rawEntC = world.componentRegistry().getComponent(tC);
        Component<?> rawEntD = world.componentRegistry().getComponent(tD);
        Component<?> rawEntE = world.componentRegistry().getComponent(tE);
        Component<?> rawEntF = world.componentRegistry().getComponent(tF);
        Component<?> rawEntG = world.componentRegistry().getComponent(tG);
        Component<?> rawEntH = world.componentRegistry().getComponent(tH);
        Component<?> rawEntI = world.componentRegistry().getComponent(tI);
        Component<?> rawEntJ = world.componentRegistry().getComponent(tJ);
        Component<?> rawEntK = world.componentRegistry().getComponent(tK);
        Component<?> rawEntL = world.componentRegistry().getComponent(tL);
        Component<?> rawEntM = world.componentRegistry().getComponent(tM);
        Component<?> rawEntN = world.componentRegistry().getComponent(tN);
        Component<?> rawEntO = world.componentRegistry().getComponent(tO);
        long sizeA = rawEntA.size(); long sizeB = rawEntB.size(); long sizeC = rawEntC.size(); long sizeD = rawEntD.size(); long sizeE = rawEntE.size(); long sizeF = rawEntF.size(); long sizeG = rawEntG.size(); long sizeH = rawEntH.size(); long sizeI = rawEntI.size(); long sizeJ = rawEntJ.size(); long sizeK = rawEntK.size(); long sizeL = rawEntL.size(); long sizeM = rawEntM.size(); long sizeN = rawEntN.size(); long sizeO = rawEntO.size();

        // The upcall stub is allocated in the world's arena, so it stays valid as long as that
        // arena does while native code keeps calling it.
        MemorySegment stub = ecs_run_action_t.allocate((it) -> {
            // Views come from the cache of the iterator's own world, not the builder's world, so
            // each stage uses its own view objects.
            World stageWorld = iterFor(it).world();
            
            // enterIteration and exitIteration bracket the whole run. The finally block keeps them
            // paired even when the callback throws.
            stageWorld.viewCache().enterIteration();
            try {
                // Views are acquired once per run and reused for every table and row. mut0 through
                // mut14 pair with field indices 0 through 14 below, in the same order as tA
                // through tO.
                VA mut0 = (VA) stageWorld.viewCache().acquireComponentMutView(tA);
                VB mut1 = (VB) stageWorld.viewCache().acquireComponentMutView(tB);
                VC mut2 = (VC) stageWorld.viewCache().acquireComponentMutView(tC);
                VD mut3 = (VD) stageWorld.viewCache().acquireComponentMutView(tD);
                VE mut4 = (VE) stageWorld.viewCache().acquireComponentMutView(tE);
                VF mut5 = (VF) stageWorld.viewCache().acquireComponentMutView(tF);
                VG mut6 = (VG) stageWorld.viewCache().acquireComponentMutView(tG);
                VH mut7 = (VH) stageWorld.viewCache().acquireComponentMutView(tH);
                VI mut8 = (VI) stageWorld.viewCache().acquireComponentMutView(tI);
                VJ mut9 = (VJ) stageWorld.viewCache().acquireComponentMutView(tJ);
                VK mut10 = (VK) stageWorld.viewCache().acquireComponentMutView(tK);
                VL mut11 = (VL) stageWorld.viewCache().acquireComponentMutView(tL);
                VM mut12 = (VM) stageWorld.viewCache().acquireComponentMutView(tM);
                VN mut13 = (VN) stageWorld.viewCache().acquireComponentMutView(tN);
                VO mut14 = (VO) stageWorld.viewCache().acquireComponentMutView(tO);

                while (flecs_h.ecs_iter_next(it)) {
                    Iter iter = iterFor(it);
                    // Each field is fetched with its component size and its position as a byte
                    // index, so tA is field 0 and tO is field 14.
                    long baseAddressA = flecs_h.ecs_field_w_size(it, sizeA, (byte) 0).address(); long baseAddressB = flecs_h.ecs_field_w_size(it, sizeB, (byte) 1).address(); long baseAddressC = flecs_h.ecs_field_w_size(it, sizeC, (byte) 2).address(); long baseAddressD = flecs_h.ecs_field_w_size(it, sizeD, (byte) 3).address(); long baseAddressE = flecs_h.ecs_field_w_size(it, sizeE, (byte) 4).address(); long baseAddressF = flecs_h.ecs_field_w_size(it, sizeF, (byte) 5).address(); long baseAddressG = flecs_h.ecs_field_w_size(it, sizeG, (byte) 6).address(); long baseAddressH = flecs_h.ecs_field_w_size(it, sizeH, (byte) 7).address(); long baseAddressI = flecs_h.ecs_field_w_size(it, sizeI, (byte) 8).address(); long baseAddressJ = flecs_h.ecs_field_w_size(it, sizeJ, (byte) 9).address(); long baseAddressK = flecs_h.ecs_field_w_size(it, sizeK, (byte) 10).address(); long baseAddressL = flecs_h.ecs_field_w_size(it, sizeL, (byte) 11).address(); long baseAddressM = flecs_h.ecs_field_w_size(it, sizeM, (byte) 12).address(); long baseAddressN = flecs_h.ecs_field_w_size(it, sizeN, (byte) 13).address(); long baseAddressO = flecs_h.ecs_field_w_size(it, sizeO, (byte) 14).address();
                    int count = ecs_iter_t.count(it);

                    // ecs_field_is_self is false when a field is not stored per row in this table.
                    // Such a field has one value for every row, so its view or offset must not
                    // move with i.
                    boolean isM0 = flecs_h.ecs_field_is_self(it, (byte) 0); boolean isM1 = flecs_h.ecs_field_is_self(it, (byte) 1); boolean isM2 = flecs_h.ecs_field_is_self(it, (byte) 2); boolean isM3 = flecs_h.ecs_field_is_self(it, (byte) 3); boolean isM4 = flecs_h.ecs_field_is_self(it, (byte) 4); boolean isM5 = flecs_h.ecs_field_is_self(it, (byte) 5); boolean isM6 = flecs_h.ecs_field_is_self(it, (byte) 6); boolean isM7 = flecs_h.ecs_field_is_self(it, (byte) 7); boolean isM8 = flecs_h.ecs_field_is_self(it, (byte) 8); boolean isM9 = flecs_h.ecs_field_is_self(it, (byte) 9); boolean isM10 = flecs_h.ecs_field_is_self(it, (byte) 10); boolean isM11 = flecs_h.ecs_field_is_self(it, (byte) 11); boolean isM12 = flecs_h.ecs_field_is_self(it, (byte) 12); boolean isM13 = flecs_h.ecs_field_is_self(it, (byte) 13); boolean isM14 = flecs_h.ecs_field_is_self(it, (byte) 14);
                    // Per-entity fields advance by the component size for each row. Shared fields
                    // use step 0 and are pointed once per table here. With sizeA = 12 and base
                    // 0x1000, rows 0, 1 and 2 see 0x1000, 0x100C and 0x1018.
                    long step0 = isM0 ? sizeA : 0; long ptr0 = baseAddressA; if (!isM0) mut0.setBaseAddress(baseAddressA);
                    long step1 = isM1 ? sizeB : 0; long ptr1 = baseAddressB; if (!isM1) mut1.setBaseAddress(baseAddressB);
                    long step2 = isM2 ? sizeC : 0; long ptr2 = baseAddressC; if (!isM2) mut2.setBaseAddress(baseAddressC);
                    long step3 = isM3 ? sizeD : 0; long ptr3 = baseAddressD; if (!isM3) mut3.setBaseAddress(baseAddressD);
                    long step4 = isM4 ? sizeE : 0; long ptr4 = baseAddressE; if (!isM4) mut4.setBaseAddress(baseAddressE);
                    long step5 = isM5 ? sizeF : 0; long ptr5 = baseAddressF; if (!isM5) mut5.setBaseAddress(baseAddressF);
                    long step6 = isM6 ? sizeG : 0; long ptr6 = baseAddressG; if (!isM6) mut6.setBaseAddress(baseAddressG);
                    long step7 = isM7 ? sizeH : 0; long ptr7 = baseAddressH; if (!isM7) mut7.setBaseAddress(baseAddressH);
                    long step8 = isM8 ? sizeI : 0; long ptr8 = baseAddressI; if (!isM8) mut8.setBaseAddress(baseAddressI);
                    long step9 = isM9 ? sizeJ : 0; long ptr9 = baseAddressJ; if (!isM9) mut9.setBaseAddress(baseAddressJ);
                    long step10 = isM10 ? sizeK : 0; long ptr10 = baseAddressK; if (!isM10) mut10.setBaseAddress(baseAddressK);
                    long step11 = isM11 ? sizeL : 0; long ptr11 = baseAddressL; if (!isM11) mut11.setBaseAddress(baseAddressL);
                    long step12 = isM12 ? sizeM : 0; long ptr12 = baseAddressM; if (!isM12) mut12.setBaseAddress(baseAddressM);
                    long step13 = isM13 ? sizeN : 0; long ptr13 = baseAddressN; if (!isM13) mut13.setBaseAddress(baseAddressN);
                    long step14 = isM14 ? sizeO : 0; long ptr14 = baseAddressO; if (!isM14) mut14.setBaseAddress(baseAddressO);

                    for (int i = 0; i < count; i++) {
                        // Only per-entity views are repointed inside the loop. Shared views keep
                        // the address set once before it.
                        if (isM0) mut0.setBaseAddress(ptr0);
                        if (isM1) mut1.setBaseAddress(ptr1);
                        if (isM2) mut2.setBaseAddress(ptr2);
                        if (isM3) mut3.setBaseAddress(ptr3);
                        if (isM4) mut4.setBaseAddress(ptr4);
                        if (isM5) mut5.setBaseAddress(ptr5);
                        if (isM6) mut6.setBaseAddress(ptr6);
                        if (isM7) mut7.setBaseAddress(ptr7);
                        if (isM8) mut8.setBaseAddress(ptr8);
                        if (isM9) mut9.setBaseAddress(ptr9);
                        if (isM10) mut10.setBaseAddress(ptr10);
                        if (isM11) mut11.setBaseAddress(ptr11);
                        if (isM12) mut12.setBaseAddress(ptr12);
                        if (isM13) mut13.setBaseAddress(ptr13);
                        if (isM14) mut14.setBaseAddress(ptr14);

                        callback.accept(iter, i, mut0, mut1, mut2, mut3, mut4, mut5, mut6, mut7, mut8, mut9, mut10, mut11, mut12, mut13, mut14);

                        // Pointers advance only after the callback, so row i always sees base plus
                        // i times size.
                        ptr0 += step0; ptr1 += step1; ptr2 += step2; ptr3 += step3; ptr4 += step4; ptr5 += step5; ptr6 += step6; ptr7 += step7; ptr8 += step8; ptr9 += step9; ptr10 += step10; ptr11 += step11; ptr12 += step12; ptr13 += step13; ptr14 += step14;
                    }
                }
            } finally {
                stageWorld.viewCache().exitIteration();
            }
        }, world.arena());
        // The stub is written into desc before build(), so the built system carries this callback.
        ecs_system_desc_t.run(desc, stub);
        return build();
    }

    /**
     * Registers a run callback that passes sixteen component values per result. Each value comes
     * from its component's read at the row's offset, not from a live view.
     */
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P> 
    FlecsSystem each(Class<A> tA, Class<B> tB, Class<C> tC, Class<D> tD, Class<E> tE, Class<F> tF, Class<G> tG, Class<H> tH, Class<I> tI, Class<J> tJ, Class<K> tK, Class<L> tL, Class<M> tM, Class<N> tN, Class<O> tO, Class<P> tP,
           Component16Callback<A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P> callback) {
        Component<A> rawEntA = world.componentRegistry().getComponent(tA); 
        Component<B> rawEntB = world.componentRegistry().getComponent(tB); 
        Component<C> rawEntC = world.componentRegistry().getComponent(tC); 
        Component<D> rawEntD = world.componentRegistry().getComponent(tD); 
        Component<E> rawEntE = world.componentRegistry().getComponent(tE); 
        Component<F> rawEntF = world.componentRegistry().getComponent(tF); 
        Component<G> rawEntG = world.componentRegistry().getComponent(tG); 
        Component<H> rawEntH = world.componentRegistry().getComponent(tH); 
        Component<I> rawEntI = world.componentRegistry().getComponent(tI); 
        Component<J> rawEntJ = world.componentRegistry().getComponent(tJ); 
        Component<K> rawEntK = world.componentRegistry().getComponent(tK); 
        Component<L> rawEntL = world.componentRegistry().getComponent(tL); 
        Component<M> rawEntM = world.componentRegistry().getComponent(tM); 
        Component<N> rawEntN = world.componentRegistry().getComponent(tN); 
        Component<O> rawEntO = world.componentRegistry().getComponent(tO); 
        Component<P> rawEntP = world.componentRegistry().getComponent(tP);

        long sizeA = rawEntA.size(); long sizeB = rawEntB.size(); long sizeC = rawEntC.size(); long sizeD = rawEntD.size(); long sizeE = rawEntE.size(); long sizeF = rawEntF.size(); long sizeG = rawEntG.size(); long sizeH = rawEntH.size(); long sizeI = rawEntI.size(); long sizeJ = rawEntJ.size(); long sizeK = rawEntK.size(); long sizeL = rawEntL.size(); long sizeM = rawEntM.size(); long sizeN = rawEntN.size(); long sizeO = rawEntO.size(); long sizeP = rawEntP.size();

        MemorySegment stub = ecs_run_action_t.allocate((it) -> {
            while (flecs_h.ecs_iter_next(it)) {
                // Fields are fetched once per table, because their base address does not change
                // between rows.
                MemorySegment fieldA = flecs_h.ecs_field_w_size(it, sizeA, (byte) 0); MemorySegment fieldB = flecs_h.ecs_field_w_size(it, sizeB, (byte) 1); MemorySegment fieldC = flecs_h.ecs_field_w_size(it, sizeC, (byte) 2); MemorySegment fieldD = flecs_h.ecs_field_w_size(it, sizeD, (byte) 3); MemorySegment fieldE = flecs_h.ecs_field_w_size(it, sizeE, (byte) 4); MemorySegment fieldF = flecs_h.ecs_field_w_size(it, sizeF, (byte) 5); MemorySegment fieldG = flecs_h.ecs_field_w_size(it, sizeG, (byte) 6); MemorySegment fieldH = flecs_h.ecs_field_w_size(it, sizeH, (byte) 7); MemorySegment fieldI = flecs_h.ecs_field_w_size(it, sizeI, (byte) 8); MemorySegment fieldJ = flecs_h.ecs_field_w_size(it, sizeJ, (byte) 9); MemorySegment fieldK = flecs_h.ecs_field_w_size(it, sizeK, (byte) 10); MemorySegment fieldL = flecs_h.ecs_field_w_size(it, sizeL, (byte) 11); MemorySegment fieldM = flecs_h.ecs_field_w_size(it, sizeM, (byte) 12); MemorySegment fieldN = flecs_h.ecs_field_w_size(it, sizeN, (byte) 13); MemorySegment fieldO = flecs_h.ecs_field_w_size(it, sizeO, (byte) 14); MemorySegment fieldP = flecs_h.ecs_field_w_size(it, sizeP, (byte) 15);
                int count = ecs_iter_t.count(it);
                // A query without a table still yields one result
                if (count == 0 && ecs_iter_t.table(it).address() == 0) count = 1;

                boolean isM0 = flecs_h.ecs_field_is_self(it, (byte) 0); boolean isM1 = flecs_h.ecs_field_is_self(it, (byte) 1); boolean isM2 = flecs_h.ecs_field_is_self(it, (byte) 2); boolean isM3 = flecs_h.ecs_field_is_self(it, (byte) 3); boolean isM4 = flecs_h.ecs_field_is_self(it, (byte) 4); boolean isM5 = flecs_h.ecs_field_is_self(it, (byte) 5); boolean isM6 = flecs_h.ecs_field_is_self(it, (byte) 6); boolean isM7 = flecs_h.ecs_field_is_self(it, (byte) 7); boolean isM8 = flecs_h.ecs_field_is_self(it, (byte) 8); boolean isM9 = flecs_h.ecs_field_is_self(it, (byte) 9); boolean isM10 = flecs_h.ecs_field_is_self(it, (byte) 10); boolean isM11 = flecs_h.ecs_field_is_self(it, (byte) 11); boolean isM12 = flecs_h.ecs_field_is_self(it, (byte) 12); boolean isM13 = flecs_h.ecs_field_is_self(it, (byte) 13); boolean isM14 = flecs_h.ecs_field_is_self(it, (byte) 14); boolean isM15 = flecs_h.ecs_field_is_self(it, (byte) 15);

                for (int i = 0; i < count; i++) {
                    // The offset is row times size for per-entity fields and 0 for shared ones, so
                    // row 3 with sizeA = 8 reads at byte 24. A field whose address is 0 reaches
                    // the callback as null rather than being read.
                    A valA = fieldA.address() == 0 ? null : rawEntA.read(fieldA, (isM0 ? i : 0) * sizeA);
                    B valB = fieldB.address() == 0 ? null : rawEntB.read(fieldB, (isM1 ? i : 0) * sizeB);
                    C valC = fieldC.address() == 0 ? null : rawEntC.read(fieldC, (isM2 ? i : 0) * sizeC);
                    D valD = fieldD.address() == 0 ? null : rawEntD.read(fieldD, (isM3 ? i : 0) * sizeD);
                    E valE = fieldE.address() == 0 ? null : rawEntE.read(fieldE, (isM4 ? i : 0) * sizeE);
                    F valF = fieldF.address() == 0 ? null : rawEntF.read(fieldF, (isM5 ? i : 0) * sizeF);
                    G valG = fieldG.address() == 0 ? null : rawEntG.read(fieldG, (isM6 ? i : 0) * sizeG);
                    H valH = fieldH.address() == 0 ? null : rawEntH.read(fieldH, (isM7 ? i : 0) * sizeH);
                    I valI = fieldI.address() == 0 ? null : rawEntI.read(fieldI, (isM8 ? i : 0) * sizeI);
                    J valJ = fieldJ.address() == 0 ? null : rawEntJ.read(fieldJ, (isM9 ? i : 0) * sizeJ);
                    K valK = fieldK.address() == 0 ? null : rawEntK.read(fieldK, (isM10 ? i : 0) * sizeK);
                    L valL = fieldL.address() == 0 ? null : rawEntL.read(fieldL, (isM11 ? i : 0) * sizeL);
                    M valM = fieldM.address() == 0 ? null : rawEntM.read(fieldM, (isM12 ? i : 0) * sizeM);
                    N valN = fieldN.address() == 0 ? null : rawEntN.read(fieldN, (isM13 ? i : 0) * sizeN);
                    O valO = fieldO.address() == 0 ? null : rawEntO.read(fieldO, (isM14 ? i : 0) * sizeO);
                    P valP = fieldP.address() == 0 ? null : rawEntP.read(fieldP, (isM15 ? i : 0) * sizeP);
                    
                    callback.accept(valA, valB, valC, valD, valE, valF, valG, valH, valI, valJ, valK, valL, valM, valN, valO, valP);
                }
            }
        }, world.arena());
        // The stub must be in desc before build() for the system to use this callback.
        ecs_system_desc_t.run(desc, stub);
        return build();
    }
}
