package io.github.meltevan.flecs;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;

/**
 * Holds a native query handle together with the world that owns it. Iteration methods read
 * component data directly from the query's table columns through reusable views positioned by raw
 * address.
 */
public abstract class QueryBase {
    protected final MemorySegment querySeg;
    protected final World world;

    /**
     * Iterates all entities matching this query with the provided callback, supplying both
     * the entity id and 28 component views positioned at the current entity's data.
     *
     * @param componentClassA the class of the first component
     * @param componentClassB the class of the second component
     * @param componentClassC the class of the third component
     * @param componentClassD the class of the fourth component
     * @param componentClassE the class of the fifth component
     * @param componentClassF the class of the sixth component
     * @param componentClassG the class of the seventh component
     * @param componentClassH the class of the eighth component
     * @param componentClassI the class of the ninth component
     * @param componentClassJ the class of the tenth component
     * @param componentClassK the class of the eleventh component
     * @param componentClassL the class of the twelfth component
     * @param componentClassM the class of the thirteenth component
     * @param componentClassN the class of the fourteenth component
     * @param componentClassO the class of the fifteenth component
     * @param componentClassP the class of the sixteenth component
     * @param componentClassQ the class of the seventeenth component
     * @param componentClassR the class of the eighteenth component
     * @param componentClassS the class of the nineteenth component
     * @param componentClassT the class of the twentieth component
     * @param componentClassU the class of the twenty-first component
     * @param componentClassV the class of the twenty-second component
     * @param componentClassW the class of the twenty-third component
     * @param componentClassX the class of the twenty-fourth component
     * @param componentClassY the class of the twenty-fifth component
     * @param componentClassZ the class of the twenty-sixth component
     * @param componentClassAA the class of the twenty-seventh component
     * @param componentClassAB the class of the twenty-eighth component
     * @param callback the callback to invoke for every matching entity
     * @param <A>   the type of the first component
     * @param <B>   the type of the second component
     * @param <C>   the type of the third component
     * @param <D>   the type of the fourth component
     * @param <E>   the type of the fifth component
     * @param <F>   the type of the sixth component
     * @param <G>   the type of the seventh component
     * @param <H>   the type of the eighth component
     * @param <I>   the type of the ninth component
     * @param <J>   the type of the tenth component
     * @param <K>   the type of the eleventh component
     * @param <L>   the type of the twelfth component
     * @param <M>   the type of the thirteenth component
     * @param <N>   the type of the fourteenth component
     * @param <O>   the type of the fifteenth component
     * @param <P>   the type of the sixteenth component
     * @param <Q>   the type of the seventeenth component
     * @param <R>   the type of the eighteenth component
     * @param <S>   the type of the nineteenth component
     * @param <T>   the type of the twentieth component
     * @param <U>   the type of the twenty-first component
     * @param <V>   the type of the twenty-second component
     * @param <W>   the type of the twenty-third component
     * @param <X>   the type of the twenty-fourth component
     * @param <Y>   the type of the twenty-fifth component
     * @param <Z>   the type of the twenty-sixth component
     * @param <AA>  the type of the twenty-seventh component
     * @param <AB>  the type of the twenty-eighth component
     * @param <VA>  the view type for the first component
     * @param <VB>  the view type for the second component
     * @param <VC>  the view type for the third component
     * @param <VD>  the view type for the fourth component
     * @param <VE>  the view type for the fifth component
     * @param <VF>  the view type for the sixth component
     * @param <VG>  the view type for the seventh component
     * @param <VH>  the view type for the eighth component
     * @param <VI>  the view type for the ninth component
     * @param <VJ>  the view type for the tenth component
     * @param <VK>  the view type for the eleventh component
     * @param <VL>  the view type for the twelfth component
     * @param <VM>  the view type for the thirteenth component
     * @param <VN>  the view type for the fourteenth component
     * @param <VO>  the view type for the fifteenth component
     * @param <VP>  the view type for the sixteenth component
     * @param <VQ>  the view type for the seventeenth component
     * @param <VR>  the view type for the eighteenth component
     * @param <VS>  the view type for the nineteenth component
     * @param <VT>  the view type for the twentieth component
     * @param <VU>  the view type for the twenty-first component
     * @param <VV>  the view type for the twenty-second component
     * @param <VW>  the view type for the twenty-third component
     * @param <VX>  the view type for the twenty-fourth component
     * @param <VY>  the view type for the twenty-fifth component
     * @param <VZ>  the view type for the twenty-sixth component
     * @param <VAA> the view type for the twenty-seventh component
     * @param <VAB> the view type for the twenty-eighth component
     * @throws IllegalStateException if the query iterator cannot be created
     */
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X, Y, Z, AA, AB,
            VA extends ComponentView, VB extends ComponentView, VC extends ComponentView, VD extends ComponentView,
            VE extends ComponentView, VF extends ComponentView, VG extends ComponentView, VH extends ComponentView,
            VI extends ComponentView, VJ extends ComponentView, VK extends ComponentView, VL extends ComponentView,
            VM extends ComponentView, VN extends ComponentView, VO extends ComponentView, VP extends ComponentView,
            VQ extends ComponentView, VR extends ComponentView, VS extends ComponentView, VT extends ComponentView,
            VU extends ComponentView, VV extends ComponentView, VW extends ComponentView, VX extends ComponentView,
            VY extends ComponentView, VZ extends ComponentView, VAA extends ComponentView, VAB extends ComponentView>
    void eachView(
            final Class<A> componentClassA, final Class<B> componentClassB, final Class<C> componentClassC, final Class<D> componentClassD,
            final Class<E> componentClassE, final Class<F> componentClassF, final Class<G> componentClassG, final Class<H> componentClassH,
            final Class<I> componentClassI, final Class<J> componentClassJ, final Class<K> componentClassK, final Class<L> componentClassL,
            final Class<M> componentClassM, final Class<N> componentClassN, final Class<O> componentClassO, final Class<P> componentClassP,
            final Class<Q> componentClassQ, final Class<R> componentClassR, final Class<S> componentClassS, final Class<T> componentClassT,
            final Class<U> componentClassU, final Class<V> componentClassV, final Class<W> componentClassW, final Class<X> componentClassX,
            final Class<Y> componentClassY, final Class<Z> componentClassZ, final Class<AA> componentClassAA, final Class<AB> componentClassAB,
            final ComponentView28WithEntityCallback<VA, VB, VC, VD, VE, VF, VG, VH, VI, VJ, VK, VL, VM, VN,
                    VO, VP, VQ, VR, VS, VT, VU, VV, VW, VX, VY, VZ, VAA, VAB> callback) {
        // This rejects use of a destroyed query before any native call touches its memory segment.
        this.checkDestroyed();
        // The iterator is allocated in a confined arena, so its memory is freed when this block
        // ends. It can only be used on the calling thread, which is also the thread the callback
        // runs on.
        try (Arena tmpArena = Arena.ofConfined()) {
            MemorySegment it = flecs_h.ecs_query_iter(tmpArena, this.world.worldSeg(), this.querySeg);
            // A zero address means no iterator was produced. The check stops the loop below from
            // passing a null pointer to native code.
            if (it.address() == 0L) throw new IllegalStateException("ecs_query_iter returned a null iterator");

            // All 28 components are resolved from the registry before iteration mode is entered. A
            // lookup failure here leaves the view cache untouched.
            Component<?> compA = this.world.componentRegistry().getComponent(componentClassA);
            Component<?> compB = this.world.componentRegistry().getComponent(componentClassB);
            Component<?> compC = this.world.componentRegistry().getComponent(componentClassC);
            Component<?> compD = this.world.componentRegistry().getComponent(componentClassD);
            Component<?> compE = this.world.componentRegistry().getComponent(componentClassE);
            Component<?> compF = this.world.componentRegistry().getComponent(componentClassF);
            Component<?> compG = this.world.componentRegistry().getComponent(componentClassG);
            Component<?> compH = this.world.componentRegistry().getComponent(componentClassH);
            Component<?> compI = this.world.componentRegistry().getComponent(componentClassI);
            Component<?> compJ = this.world.componentRegistry().getComponent(componentClassJ);
            Component<?> compK = this.world.componentRegistry().getComponent(componentClassK);
            Component<?> compL = this.world.componentRegistry().getComponent(componentClassL);
            Component<?> compM = this.world.componentRegistry().getComponent(componentClassM);
            Component<?> compN = this.world.componentRegistry().getComponent(componentClassN);
            Component<?> compO = this.world.componentRegistry().getComponent(componentClassO);
            Component<?> compP = this.world.componentRegistry().getComponent(componentClassP);
            Component<?> compQ = this.world.componentRegistry().getComponent(componentClassQ);
            Component<?> compR = this.world.componentRegistry().getComponent(componentClassR);
            Component<?> compS = this.world.componentRegistry().getComponent(componentClassS);
            Component<?> compT = this.world.componentRegistry().getComponent(componentClassT);
            Component<?> compU = this.world.componentRegistry().getComponent(componentClassU);
            Component<?> compV = this.world.componentRegistry().getComponent(componentClassV);
            Component<?> compW = this.world.componentRegistry().getComponent(componentClassW);
            Component<?> compX = this.world.componentRegistry().getComponent(componentClassX);
            Component<?> compY = this.world.componentRegistry().getComponent(componentClassY);
            Component<?> compZ = this.world.componentRegistry().getComponent(componentClassZ);
            Component<?> compAA = this.world.componentRegistry().getComponent(componentClassAA);
            Component<?> compAB = this.world.componentRegistry().getComponent(componentClassAB);

            // The sizes are read once, before iteration. They serve both as the size argument to
            // ecs_field_w_size and as the per-row stride of per-entity fields.
            final long stA = compA.size(), stB = compB.size(), stC = compC.size(), stD = compD.size();
            final long stE = compE.size(), stF = compF.size(), stG = compG.size(), stH = compH.size();
            final long stI = compI.size(), stJ = compJ.size(), stK = compK.size(), stL = compL.size();
            final long stM = compM.size(), stN = compN.size(), stO = compO.size(), stP = compP.size();
            final long stQ = compQ.size(), stR = compR.size(), stS = compS.size(), stT = compT.size();
            final long stU = compU.size(), stV = compV.size(), stW = compW.size(), stX = compX.size();
            final long stY = compY.size(), stZ = compZ.size(), stAA = compAA.size(), stAB = compAB.size();

            // The cache is switched into iteration mode before any view is acquired. exitIteration
            // in the finally block pairs with this call, so it runs even when the callback or a
            // native call throws.
            this.world.viewCache().enterIteration();
            try {
                // These casts are unchecked. If the cache returns a view type that differs from
                // VA, nothing fails here, and the error only surfaces where the callback uses the
                // view. The views are acquired once per call and reused for every table and row.
                final VA vA = (VA) this.world.viewCache().acquireComponentMutView(componentClassA);
                final VB vB = (VB) this.world.viewCache().acquireComponentMutView(componentClassB);
                final VC vC = (VC) this.world.viewCache().acquireComponentMutView(componentClassC);
                final VD vD = (VD) this.world.viewCache().acquireComponentMutView(componentClassD);
                final VE vE = (VE) this.world.viewCache().acquireComponentMutView(componentClassE);
                final VF vF = (VF) this.world.viewCache().acquireComponentMutView(componentClassF);
                final VG vG = (VG) this.world.viewCache().acquireComponentMutView(componentClassG);
                final VH vH = (VH) this.world.viewCache().acquireComponentMutView(componentClassH);
                final VI vI = (VI) this.world.viewCache().acquireComponentMutView(componentClassI);
                final VJ vJ = (VJ) this.world.viewCache().acquireComponentMutView(componentClassJ);
                final VK vK = (VK) this.world.viewCache().acquireComponentMutView(componentClassK);
                final VL vL = (VL) this.world.viewCache().acquireComponentMutView(componentClassL);
                final VM vM = (VM) this.world.viewCache().acquireComponentMutView(componentClassM);
                final VN vN = (VN) this.world.viewCache().acquireComponentMutView(componentClassN);
                final VO vO = (VO) this.world.viewCache().acquireComponentMutView(componentClassO);
                final VP vP = (VP) this.world.viewCache().acquireComponentMutView(componentClassP);
                final VQ vQ = (VQ) this.world.viewCache().acquireComponentMutView(componentClassQ);
                final VR vR = (VR) this.world.viewCache().acquireComponentMutView(componentClassR);
                final VS vS = (VS) this.world.viewCache().acquireComponentMutView(componentClassS);
                final VT vT = (VT) this.world.viewCache().acquireComponentMutView(componentClassT);
                final VU vU = (VU) this.world.viewCache().acquireComponentMutView(componentClassU);
                final VV vV = (VV) this.world.viewCache().acquireComponentMutView(componentClassV);
                final VW vW = (VW) this.world.viewCache().acquireComponentMutView(componentClassW);
                final VX vX = (VX) this.world.viewCache().acquireComponentMutView(componentClassX);
                final VY vY = (VY) this.world.viewCache().acquireComponentMutView(componentClassY);
                final VZ vZ = (VZ) this.world.viewCache().acquireComponentMutView(componentClassZ);
                final VAA vAA = (VAA) this.world.viewCache().acquireComponentMutView(componentClassAA);
                final VAB vAB = (VAB) this.world.viewCache().acquireComponentMutView(componentClassAB);

                // Each successful step moves the iterator to the next matching table and refreshes
                // its entities, count and field pointers. The bases and flags below must therefore
                // be re-read on every pass and not cached across tables.
                while (flecs_h.ecs_iter_next(it)) {
                    // This is an array of count entity ids stored as 64-bit values. Row i of every
                    // per-entity column belongs to the id at index i.
                    final MemorySegment entitiesSeg = ecs_iter_t.entities(it);

                    // The byte argument is the query's field index, so componentClassA must
                    // describe field 0, componentClassB field 1, and so on up to field 27. The
                    // size passed is the registered component size. It must agree with the field's
                    // real element size, or every stride computed from it is wrong.
                    final long baseA = flecs_h.ecs_field_w_size(it, stA, (byte) 0).address();
                    final long baseB = flecs_h.ecs_field_w_size(it, stB, (byte) 1).address();
                    final long baseC = flecs_h.ecs_field_w_size(it, stC, (byte) 2).address();
                    final long baseD = flecs_h.ecs_field_w_size(it, stD, (byte) 3).address();
                    final long baseE = flecs_h.ecs_field_w_size(it, stE, (byte) 4).address();
                    final long baseF = flecs_h.ecs_field_w_size(it, stF, (byte) 5).address();
                    final long baseG = flecs_h.ecs_field_w_size(it, stG, (byte) 6).address();
                    final long baseH = flecs_h.ecs_field_w_size(it, stH, (byte) 7).address();
                    final long baseI = flecs_h.ecs_field_w_size(it, stI, (byte) 8).address();
                    final long baseJ = flecs_h.ecs_field_w_size(it, stJ, (byte) 9).address();
                    final long baseK = flecs_h.ecs_field_w_size(it, stK, (byte) 10).address();
                    final long baseL = flecs_h.ecs_field_w_size(it, stL, (byte) 11).address();
                    final long baseM = flecs_h.ecs_field_w_size(it, stM, (byte) 12).address();
                    final long baseN = flecs_h.ecs_field_w_size(it, stN, (byte) 13).address();
                    final long baseO = flecs_h.ecs_field_w_size(it, stO, (byte) 14).address();
                    final long baseP = flecs_h.ecs_field_w_size(it, stP, (byte) 15).address();
                    final long baseQ = flecs_h.ecs_field_w_size(it, stQ, (byte) 16).address();
                    final long baseR = flecs_h.ecs_field_w_size(it, stR, (byte) 17).address();
                    final long baseS = flecs_h.ecs_field_w_size(it, stS, (byte) 18).address();
                    final long baseT = flecs_h.ecs_field_w_size(it, stT, (byte) 19).address();
                    final long baseU = flecs_h.ecs_field_w_size(it, stU, (byte) 20).address();
                    final long baseV = flecs_h.ecs_field_w_size(it, stV, (byte) 21).address();
                    final long baseW = flecs_h.ecs_field_w_size(it, stW, (byte) 22).address();
                    final long baseX = flecs_h.ecs_field_w_size(it, stX, (byte) 23).address();
                    final long baseY = flecs_h.ecs_field_w_size(it, stY, (byte) 24).address();
                    final long baseZ = flecs_h.ecs_field_w_size(it, stZ, (byte) 25).address();
                    final long baseAA = flecs_h.ecs_field_w_size(it, stAA, (byte) 26).address();
                    final long baseAB = flecs_h.ecs_field_w_size(it, stAB, (byte) 27).address();

                    // This is the number of entities in the current batch and the valid length of
                    // the entities array and of every per-entity column. When it is 0 the row loop
                    // does nothing, but shared views have still been repositioned.
                    final int count = ecs_iter_t.count(it);

                    // This is true when the field's data belongs to the iterated entities
                    // themselves, giving one value per row. It is false when the value comes from
                    // another entity, giving one value shared by the whole batch. The flag is read
                    // per table because it can differ between tables of the same query.
                    final boolean selfA = flecs_h.ecs_field_is_self(it, (byte) 0);
                    final boolean selfB = flecs_h.ecs_field_is_self(it, (byte) 1);
                    final boolean selfC = flecs_h.ecs_field_is_self(it, (byte) 2);
                    final boolean selfD = flecs_h.ecs_field_is_self(it, (byte) 3);
                    final boolean selfE = flecs_h.ecs_field_is_self(it, (byte) 4);
                    final boolean selfF = flecs_h.ecs_field_is_self(it, (byte) 5);
                    final boolean selfG = flecs_h.ecs_field_is_self(it, (byte) 6);
                    final boolean selfH = flecs_h.ecs_field_is_self(it, (byte) 7);
                    final boolean selfI = flecs_h.ecs_field_is_self(it, (byte) 8);
                    final boolean selfJ = flecs_h.ecs_field_is_self(it, (byte) 9);
                    final boolean selfK = flecs_h.ecs_field_is_self(it, (byte) 10);
                    final boolean selfL = flecs_h.ecs_field_is_self(it, (byte) 11);
                    final boolean selfM = flecs_h.ecs_field_is_self(it, (byte) 12);
                    final boolean selfN = flecs_h.ecs_field_is_self(it, (byte) 13);
                    final boolean selfO = flecs_h.ecs_field_is_self(it, (byte) 14);
                    final boolean selfP = flecs_h.ecs_field_is_self(it, (byte) 15);
                    final boolean selfQ = flecs_h.ecs_field_is_self(it, (byte) 16);
                    final boolean selfR = flecs_h.ecs_field_is_self(it, (byte) 17);
                    final boolean selfS = flecs_h.ecs_field_is_self(it, (byte) 18);
                    final boolean selfT = flecs_h.ecs_field_is_self(it, (byte) 19);
                    final boolean selfU = flecs_h.ecs_field_is_self(it, (byte) 20);
                    final boolean selfV = flecs_h.ecs_field_is_self(it, (byte) 21);
                    final boolean selfW = flecs_h.ecs_field_is_self(it, (byte) 22);
                    final boolean selfX = flecs_h.ecs_field_is_self(it, (byte) 23);
                    final boolean selfY = flecs_h.ecs_field_is_self(it, (byte) 24);
                    final boolean selfZ = flecs_h.ecs_field_is_self(it, (byte) 25);
                    final boolean selfAA = flecs_h.ecs_field_is_self(it, (byte) 26);
                    final boolean selfAB = flecs_h.ecs_field_is_self(it, (byte) 27);

                    // Non-self (shared) fields point at one value for the whole table, so their view is set once.
                    long strideA = selfA ? stA : 0, addrA = baseA;
                    // A shared view is placed once per table and is never touched in the row loop.
                    // Its zero stride keeps addrA fixed as well, so both paths agree.
                    if (!selfA) vA.setBaseAddress(baseA);
                    long strideB = selfB ? stB : 0, addrB = baseB;
                    if (!selfB) vB.setBaseAddress(baseB);
                    long strideC = selfC ? stC : 0, addrC = baseC;
                    if (!selfC) vC.setBaseAddress(baseC);
                    long strideD = selfD ? stD : 0, addrD = baseD;
                    if (!selfD) vD.setBaseAddress(baseD);
                    long strideE = selfE ? stE : 0, addrE = baseE;
                    if (!selfE) vE.setBaseAddress(baseE);
                    long strideF = selfF ? stF : 0, addrF = baseF;
                    if (!selfF) vF.setBaseAddress(baseF);
                    long strideG = selfG ? stG : 0, addrG = baseG;
                    if (!selfG) vG.setBaseAddress(baseG);
                    long strideH = selfH ? stH : 0, addrH = baseH;
                    if (!selfH) vH.setBaseAddress(baseH);
                    long strideI = selfI ? stI : 0, addrI = baseI;
                    if (!selfI) vI.setBaseAddress(baseI);
                    long strideJ = selfJ ? stJ : 0, addrJ = baseJ;
                    if (!selfJ) vJ.setBaseAddress(baseJ);
                    long strideK = selfK ? stK : 0, addrK = baseK;
                    if (!selfK) vK.setBaseAddress(baseK);
                    long strideL = selfL ? stL : 0, addrL = baseL;
                    if (!selfL) vL.setBaseAddress(baseL);
                    long strideM = selfM ? stM : 0, addrM = baseM;
                    if (!selfM) vM.setBaseAddress(baseM);
                    long strideN = selfN ? stN : 0, addrN = baseN;
                    if (!selfN) vN.setBaseAddress(baseN);
                    long strideO = selfO ? stO : 0, addrO = baseO;
                    if (!selfO) vO.setBaseAddress(baseO);
                    long strideP = selfP ? stP : 0, addrP = baseP;
                    if (!selfP) vP.setBaseAddress(baseP);
                    long strideQ = selfQ ? stQ : 0, addrQ = baseQ;
                    if (!selfQ) vQ.setBaseAddress(baseQ);
                    long strideR = selfR ? stR : 0, addrR = baseR;
                    if (!selfR) vR.setBaseAddress(baseR);
                    long strideS = selfS ? stS : 0, addrS = baseS;
                    if (!selfS) vS.setBaseAddress(baseS);
                    long strideT = selfT ? stT : 0, addrT = baseT;
                    if (!selfT) vT.setBaseAddress(baseT);
                    long strideU = selfU ? stU : 0, addrU = baseU;
                    if (!selfU) vU.setBaseAddress(baseU);
                    long strideV = selfV ? stV : 0, addrV = baseV;
                    if (!selfV) vV.setBaseAddress(baseV);
                    long strideW = selfW ? stW : 0, addrW = baseW;
                    if (!selfW) vW.setBaseAddress(baseW);
                    long strideX = selfX ? stX : 0, addrX = baseX;
                    if (!selfX) vX.setBaseAddress(baseX);
                    long strideY = selfY ? stY : 0, addrY = baseY;
                    if (!selfY) vY.setBaseAddress(baseY);
                    long strideZ = selfZ ? stZ : 0, addrZ = baseZ;
                    if (!selfZ) vZ.setBaseAddress(baseZ);
                    long strideAA = selfAA ? stAA : 0, addrAA = baseAA;
                    if (!selfAA) vAA.setBaseAddress(baseAA);
                    long strideAB = selfAB ? stAB : 0, addrAB = baseAB;
                    if (!selfAB) vAB.setBaseAddress(baseAB);

                    // Walks the rows of the current table. Each per-entity field address starts at
                    // its column base and moves by the component size after every row. With a
                    // 12-byte component and a base of 0x1000, row 0 reads 0x1000, row 1 reads
                    // 0x100C and row 2 reads 0x1018. Shared fields have a stride of 0, so their
                    // address never moves.
                    for (int i = 0; i < count; i++) {
                        // The id is read by row index from the batch's entity array. It is valid
                        // only for i below count.
                        final long entityId = entitiesSeg.getAtIndex(ValueLayout.JAVA_LONG, i);

                        // The same view objects are handed to the callback for every entity and
                        // every table, and only their base address changes. A view the callback
                        // keeps after returning will point at whatever row is placed next, not at
                        // this entity.
                        if (selfA) vA.setBaseAddress(addrA);
                        if (selfB) vB.setBaseAddress(addrB);
                        if (selfC) vC.setBaseAddress(addrC);
                        if (selfD) vD.setBaseAddress(addrD);
                        if (selfE) vE.setBaseAddress(addrE);
                        if (selfF) vF.setBaseAddress(addrF);
                        if (selfG) vG.setBaseAddress(addrG);
                        if (selfH) vH.setBaseAddress(addrH);
                        if (selfI) vI.setBaseAddress(addrI);
                        if (selfJ) vJ.setBaseAddress(addrJ);
                        if (selfK) vK.setBaseAddress(addrK);
                        if (selfL) vL.setBaseAddress(addrL);
                        if (selfM) vM.setBaseAddress(addrM);
                        if (selfN) vN.setBaseAddress(addrN);
                        if (selfO) vO.setBaseAddress(addrO);
                        if (selfP) vP.setBaseAddress(addrP);
                        if (selfQ) vQ.setBaseAddress(addrQ);
                        if (selfR) vR.setBaseAddress(addrR);
                        if (selfS) vS.setBaseAddress(addrS);
                        if (selfT) vT.setBaseAddress(addrT);
                        if (selfU) vU.setBaseAddress(addrU);
                        if (selfV) vV.setBaseAddress(addrV);
                        if (selfW) vW.setBaseAddress(addrW);
                        if (selfX) vX.setBaseAddress(addrX);
                        if (selfY) vY.setBaseAddress(addrY);
                        if (selfZ) vZ.setBaseAddress(addrZ);
                        if (selfAA) vAA.setBaseAddress(addrAA);
                        if (selfAB) vAB.setBaseAddress(addrAB);

                        // The entity id comes first, followed by the views in field order 0 to 27,
                        // matching the order of the class arguments.
                        callback.accept(entityId,
                             vA, vB, vC, vD, vE, vF, vG, vH, vI,
                             vJ, vK, vL, vM, vN, vO, vP, vQ, vR,
                             vS, vT, vU, vV, vW, vX, vY, vZ, vAA, vAB
                        );

                        // The advance must come after the callback so that row 0 is read at the
                        // column base. Moving it above the callback would skip the first entity
                        // and read one element past the last. Shared fields add 0 here and stay on
                        // their single value.
                        addrA += strideA; addrB += strideB; addrC += strideC; addrD += strideD;
                        addrE += strideE; addrF += strideF; addrG += strideG; addrH += strideH;
                        addrI += strideI; addrJ += strideJ; addrK += strideK; addrL += strideL;
                        addrM += strideM; addrN += strideN; addrO += strideO; addrP += strideP;
                        addrQ += strideQ; addrR += strideR; addrS += strideS; addrT += strideT;
                        addrU += strideU; addrV += strideV; addrW += strideW; addrX += strideX;
                        addrY += strideY; addrZ += strideZ; addrAA += strideAA; addrAB += strideAB;
                    }
                }
            } finally {
                // This runs on both normal and exceptional exit, so the cache never stays in
                // iteration mode after this method returns.
                this.world.viewCache().exitIteration();
            }
        }
    }

}
