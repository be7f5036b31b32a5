package io.github.meltevan.flecs;
import java.lang.foreign.MemorySegment;

public abstract class SystemBuilderBase extends QueryTermBuilder<SystemBuilder> {
    protected final MemorySegment desc;

    /**
     * Builds a system whose run action walks every matched batch and calls the callback once per
     * row with 29 component values. Field indices 0 to 28 are fixed by parameter position, so the
     * k-th class must be the k-th field of the query. Otherwise each read uses the wrong size and
     * layout.
     */
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X, Y, Z, AA, AB, AC> FlecsSystem each(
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
            Component29Callback<A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X, Y, Z, AA, AB, AC> callback) {
        // Components are looked up once, when the system is built, and the callback reuses them
        // for every run.
        Component<A> componentA = world.componentRegistry().getComponent(componentClassA);
        Component<B> componentB = world.componentRegistry().getComponent(componentClassB);
        Component<C> componentC = world.componentRegistry().getComponent(componentClassC);
        Component<D> componentD = world.componentRegistry().getComponent(componentClassD);
        Component<E> componentE = world.componentRegistry().getComponent(componentClassE);
        Component<F> componentF = world.componentRegistry().getComponent(componentClassF);
        Component<G> componentG = world.componentRegistry().getComponent(componentClassG);
        Component<H> componentH = world.componentRegistry().getComponent(componentClassH);
        Component<I> componentI = world.componentRegistry().getComponent(componentClassI);
        Component<J> componentJ = world.componentRegistry().getComponent(componentClassJ);
        Component<K> componentK = world.componentRegistry().getComponent(componentClassK);
        Component<L> componentL = world.componentRegistry().getComponent(componentClassL);
        Component<M> componentM = world.componentRegistry().getComponent(componentClassM);
        Component<N> componentN = world.componentRegistry().getComponent(componentClassN);
        Component<O> componentO = world.componentRegistry().getComponent(componentClassO);
        Component<P> componentP = world.componentRegistry().getComponent(componentClassP);
        Component<Q> componentQ = world.componentRegistry().getComponent(componentClassQ);
        Component<R> componentR = world.componentRegistry().getComponent(componentClassR);
        Component<S> componentS = world.componentRegistry().getComponent(componentClassS);
        Component<T> componentT = world.componentRegistry().getComponent(componentClassT);
        Component<U> componentU = world.componentRegistry().getComponent(componentClassU);
        Component<V> componentV = world.componentRegistry().getComponent(componentClassV);
        Component<W> componentW = world.componentRegistry().getComponent(componentClassW);
        Component<X> componentX = world.componentRegistry().getComponent(componentClassX);
        Component<Y> componentY = world.componentRegistry().getComponent(componentClassY);
        Component<Z> componentZ = world.componentRegistry().getComponent(componentClassZ);
        Component<AA> componentAA = world.componentRegistry().getComponent(componentClassAA);
        Component<AB> componentAB = world.componentRegistry().getComponent(componentClassAB);
        Component<AC> componentAC = world.componentRegistry().getComponent(componentClassAC);

        // Sizes are copied into final locals so the lambda can capture them. Each one is the byte
        // stride between rows of its field and also the width passed to ecs_field_w_size.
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

        // The stub is allocated in the world's arena, so it stays valid only as long as that
        // arena. The callback drives iteration itself by looping on ecs_iter_next rather than
        // being called once per batch.
        MemorySegment callbackStub = ecs_run_action_t.allocate(itStruct -> {
            while (flecs_h.ecs_iter_next(itStruct)) {
                // Field pointers are fetched again for each batch because each batch can have its
                // own storage. Reusing pointers from a previous batch would read the wrong memory.
                MemorySegment fieldA = flecs_h.ecs_field_w_size(itStruct, sizeA, (byte) 0);
                MemorySegment fieldB = flecs_h.ecs_field_w_size(itStruct, sizeB, (byte) 1);
                MemorySegment fieldC = flecs_h.ecs_field_w_size(itStruct, sizeC, (byte) 2);
                MemorySegment fieldD = flecs_h.ecs_field_w_size(itStruct, sizeD, (byte) 3);
                MemorySegment fieldE = flecs_h.ecs_field_w_size(itStruct, sizeE, (byte) 4);
                MemorySegment fieldF = flecs_h.ecs_field_w_size(itStruct, sizeF, (byte) 5);
                MemorySegment fieldG = flecs_h.ecs_field_w_size(itStruct, sizeG, (byte) 6);
                MemorySegment fieldH = flecs_h.ecs_field_w_size(itStruct, sizeH, (byte) 7);
                MemorySegment fieldI = flecs_h.ecs_field_w_size(itStruct, sizeI, (byte) 8);
                MemorySegment fieldJ = flecs_h.ecs_field_w_size(itStruct, sizeJ, (byte) 9);
                MemorySegment fieldK = flecs_h.ecs_field_w_size(itStruct, sizeK, (byte) 10);
                MemorySegment fieldL = flecs_h.ecs_field_w_size(itStruct, sizeL, (byte) 11);
                MemorySegment fieldM = flecs_h.ecs_field_w_size(itStruct, sizeM, (byte) 12);
                MemorySegment fieldN = flecs_h.ecs_field_w_size(itStruct, sizeN, (byte) 13);
                MemorySegment fieldO = flecs_h.ecs_field_w_size(itStruct, sizeO, (byte) 14);
                MemorySegment fieldP = flecs_h.ecs_field_w_size(itStruct, sizeP, (byte) 15);
                MemorySegment fieldQ = flecs_h.ecs_field_w_size(itStruct, sizeQ, (byte) 16);
                MemorySegment fieldR = flecs_h.ecs_field_w_size(itStruct, sizeR, (byte) 17);
                MemorySegment fieldS = flecs_h.ecs_field_w_size(itStruct, sizeS, (byte) 18);
                MemorySegment fieldT = flecs_h.ecs_field_w_size(itStruct, sizeT, (byte) 19);
                MemorySegment fieldU = flecs_h.ecs_field_w_size(itStruct, sizeU, (byte) 20);
                MemorySegment fieldV = flecs_h.ecs_field_w_size(itStruct, sizeV, (byte) 21);
                MemorySegment fieldW = flecs_h.ecs_field_w_size(itStruct, sizeW, (byte) 22);
                MemorySegment fieldX = flecs_h.ecs_field_w_size(itStruct, sizeX, (byte) 23);
                MemorySegment fieldY = flecs_h.ecs_field_w_size(itStruct, sizeY, (byte) 24);
                MemorySegment fieldZ = flecs_h.ecs_field_w_size(itStruct, sizeZ, (byte) 25);
                MemorySegment fieldAA = flecs_h.ecs_field_w_size(itStruct, sizeAA, (byte) 26);
                MemorySegment fieldAB = flecs_h.ecs_field_w_size(itStruct, sizeAB, (byte) 27);
                MemorySegment fieldAC = flecs_h.ecs_field_w_size(itStruct, sizeAC, (byte) 28);

                // An iteration without a table still runs the callback once
                int count = ecs_iter_t.count(itStruct);
                if (count == 0 && ecs_iter_t.table(itStruct).address() == 0) count = 1;

                // A field that is not self holds a single value that every row shares, so its
                // offset stays at 0 instead of advancing with the row.
                boolean isSelfA = flecs_h.ecs_field_is_self(itStruct, (byte) 0);
                boolean isSelfB = flecs_h.ecs_field_is_self(itStruct, (byte) 1);
                boolean isSelfC = flecs_h.ecs_field_is_self(itStruct, (byte) 2);
                boolean isSelfD = flecs_h.ecs_field_is_self(itStruct, (byte) 3);
                boolean isSelfE = flecs_h.ecs_field_is_self(itStruct, (byte) 4);
                boolean isSelfF = flecs_h.ecs_field_is_self(itStruct, (byte) 5);
                boolean isSelfG = flecs_h.ecs_field_is_self(itStruct, (byte) 6);
                boolean isSelfH = flecs_h.ecs_field_is_self(itStruct, (byte) 7);
                boolean isSelfI = flecs_h.ecs_field_is_self(itStruct, (byte) 8);
                boolean isSelfJ = flecs_h.ecs_field_is_self(itStruct, (byte) 9);
                boolean isSelfK = flecs_h.ecs_field_is_self(itStruct, (byte) 10);
                boolean isSelfL = flecs_h.ecs_field_is_self(itStruct, (byte) 11);
                boolean isSelfM = flecs_h.ecs_field_is_self(itStruct, (byte) 12);
                boolean isSelfN = flecs_h.ecs_field_is_self(itStruct, (byte) 13);
                boolean isSelfO = flecs_h.ecs_field_is_self(itStruct, (byte) 14);
                boolean isSelfP = flecs_h.ecs_field_is_self(itStruct, (byte) 15);
                boolean isSelfQ = flecs_h.ecs_field_is_self(itStruct, (byte) 16);
                boolean isSelfR = flecs_h.ecs_field_is_self(itStruct, (byte) 17);
                boolean isSelfS = flecs_h.ecs_field_is_self(itStruct, (byte) 18);
                boolean isSelfT = flecs_h.ecs_field_is_self(itStruct, (byte) 19);
                boolean isSelfU = flecs_h.ecs_field_is_self(itStruct, (byte) 20);
                boolean isSelfV = flecs_h.ecs_field_is_self(itStruct, (byte) 21);
                boolean isSelfW = flecs_h.ecs_field_is_self(itStruct, (byte) 22);
                boolean isSelfX = flecs_h.ecs_field_is_self(itStruct, (byte) 23);
                boolean isSelfY = flecs_h.ecs_field_is_self(itStruct, (byte) 24);
                boolean isSelfZ = flecs_h.ecs_field_is_self(itStruct, (byte) 25);
                boolean isSelfAA = flecs_h.ecs_field_is_self(itStruct, (byte) 26);
                boolean isSelfAB = flecs_h.ecs_field_is_self(itStruct, (byte) 27);
                boolean isSelfAC = flecs_h.ecs_field_is_self(itStruct, (byte) 28);

                // When count is 0 and a table is present, this loop does not run and the callback
                // is not called for that batch.
                for (int i = 0; i < count; i++) {
                    // An address of 0 means this batch has no data for the field, and the callback
                    // receives null for it. Example: with sizeA = 8 and row i = 3, a self field is
                    // read at offset 24 and a non-self field at offset 0. The int row is promoted
                    // to long before the multiply, so the offset does not overflow int.
                    A instA = fieldA.address() == 0 ? null : componentA.read(fieldA, (isSelfA ? i : 0) * sizeA);
                    B instB = fieldB.address() == 0 ? null : componentB.read(fieldB, (isSelfB ? i : 0) * sizeB);
                    C instC = fieldC.address() == 0 ? null : componentC.read(fieldC, (isSelfC ? i : 0) * sizeC);
                    D instD = fieldD.address() == 0 ? null : componentD.read(fieldD, (isSelfD ? i : 0) * sizeD);
                    E instE = fieldE.address() == 0 ? null : componentE.read(fieldE, (isSelfE ? i : 0) * sizeE);
                    F instF = fieldF.address() == 0 ? null : componentF.read(fieldF, (isSelfF ? i : 0) * sizeF);
                    G instG = fieldG.address() == 0 ? null : componentG.read(fieldG, (isSelfG ? i : 0) * sizeG);
                    H instH = fieldH.address() == 0 ? null : componentH.read(fieldH, (isSelfH ? i : 0) * sizeH);
                    I instI = fieldI.address() == 0 ? null : componentI.read(fieldI, (isSelfI ? i : 0) * sizeI);
                    J instJ = fieldJ.address() == 0 ? null : componentJ.read(fieldJ, (isSelfJ ? i : 0) * sizeJ);
                    K instK = fieldK.address() == 0 ? null : componentK.read(fieldK, (isSelfK ? i : 0) * sizeK);
                    L instL = fieldL.address() == 0 ? null : componentL.read(fieldL, (isSelfL ? i : 0) * sizeL);
                    M instM = fieldM.address() == 0 ? null : componentM.read(fieldM, (isSelfM ? i : 0) * sizeM);
                    N instN = fieldN.address() == 0 ? null : componentN.read(fieldN, (isSelfN ? i : 0) * sizeN);
                    O instO = fieldO.address() == 0 ? null : componentO.read(fieldO, (isSelfO ? i : 0) * sizeO);
                    P instP = fieldP.address() == 0 ? null : componentP.read(fieldP, (isSelfP ? i : 0) * sizeP);
                    Q instQ = fieldQ.address() == 0 ? null : componentQ.read(fieldQ, (isSelfQ ? i : 0) * sizeQ);
                    R instR = fieldR.address() == 0 ? null : componentR.read(fieldR, (isSelfR ? i : 0) * sizeR);
                    S instS = fieldS.address() == 0 ? null : componentS.read(fieldS, (isSelfS ? i : 0) * sizeS);
                    T instT = fieldT.address() == 0 ? null : componentT.read(fieldT, (isSelfT ? i : 0) * sizeT);
                    U instU = fieldU.address() == 0 ? null : componentU.read(fieldU, (isSelfU ? i : 0) * sizeU);
                    V instV = fieldV.address() == 0 ? null : componentV.read(fieldV, (isSelfV ? i : 0) * sizeV);
                    W instW = fieldW.address() == 0 ? null : componentW.read(fieldW, (isSelfW ? i : 0) * sizeW);
                    X instX = fieldX.address() == 0 ? null : componentX.read(fieldX, (isSelfX ? i : 0) * sizeX);
                    Y instY = fieldY.address() == 0 ? null : componentY.read(fieldY, (isSelfY ? i : 0) * sizeY);
                    Z instZ = fieldZ.address() == 0 ? null : componentZ.read(fieldZ, (isSelfZ ? i : 0) * sizeZ);
                    AA instAA = fieldAA.address() == 0 ? null : componentAA.read(fieldAA, (isSelfAA ? i : 0) * sizeAA);
                    AB instAB = fieldAB.address() == 0 ? null : componentAB.read(fieldAB, (isSelfAB ? i : 0) * sizeAB);
                    AC instAC = fieldAC.address() == 0 ? null : componentAC.read(fieldAC, (isSelfAC ? i : 0) * sizeAC);
                    // Values are passed exactly as read, and nothing in this method writes them
                    // back to the field memory.
                    callback.accept(instA, instB, instC, instD, instE, instF, instG, instH, instI, instJ, instK, instL, instM, instN, instO, instP, instQ, instR, instS, instT, instU, instV, instW, instX, instY, instZ, instAA, instAB, instAC);
                }
            }
        }, world.arena());

        // The run action is stored in the descriptor before build(), so the descriptor already
        // holds it when the system is built.
        ecs_system_desc_t.run(this.desc, callbackStub);
        return build();
    }
}
