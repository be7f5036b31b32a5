package io.github.meltevan.flecs;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;

/**
 * Base class for queries. Walks the query results over up to 29 components, binds each
 * component view to its base address and invokes a per-entity callback.
 */
public abstract class QueryBase {

    /**
     * This is the world that owns the query. It supplies the native world pointer, the component
     * registry and the view cache used during iteration.
     */
    protected final World world;
    /**
     * This is the native query handle passed to ecs_query_iter. It is read only after
     * checkDestroyed has passed.
     */
    protected final MemorySegment querySeg;

    /**
     * Iterates the query results using component views taken from the world's view cache.
     *
     * <p>For every matched entity the callback receives the entity id and one
     * {@link ComponentView} per component. Before each call the view of a field matched on
     * the entity itself is moved to that entity's component data; the view of a field not
     * matched on the entity itself keeps the field's address for the whole table.
     */
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X, Y, Z, AA, AB, AC,
            VA extends ComponentView, VB extends ComponentView, VC extends ComponentView, VD extends ComponentView, VE extends ComponentView, VF extends ComponentView, VG extends ComponentView, VH extends ComponentView, VI extends ComponentView, VJ extends ComponentView, VK extends ComponentView, VL extends ComponentView, VM extends ComponentView, VN extends ComponentView, VO extends ComponentView, VP extends ComponentView, VQ extends ComponentView, VR extends ComponentView, VS extends ComponentView, VT extends ComponentView, VU extends ComponentView, VV extends ComponentView, VW extends ComponentView, VX extends ComponentView, VY extends ComponentView, VZ extends ComponentView, VAA extends ComponentView, VAB extends ComponentView, VAC extends ComponentView>
    void eachView(Class<A> componentClassA, Class<B> componentClassB, Class<C> componentClassC, Class<D> componentClassD, Class<E> componentClassE,
            Class<F> componentClassF, Class<G> componentClassG, Class<H> componentClassH, Class<I> componentClassI, Class<J> componentClassJ,
            Class<K> componentClassK, Class<L> componentClassL, Class<M> componentClassM, Class<N> componentClassN, Class<O> componentClassO,
            Class<P> componentClassP, Class<Q> componentClassQ, Class<R> componentClassR, Class<S> componentClassS, Class<T> componentClassT,
            Class<U> componentClassU, Class<V> componentClassV, Class<W> componentClassW, Class<X> componentClassX, Class<Y> componentClassY,
            Class<Z> componentClassZ, Class<AA> componentClassAA, Class<AB> componentClassAB, Class<AC> componentClassAC,
            ComponentView29WithEntityCallback<VA, VB, VC, VD, VE, VF, VG, VH, VI, VJ, VK, VL, VM, VN, VO, VP, VQ, VR, VS, VT, VU, VV, VW, VX, VY, VZ, VAA, VAB, VAC> callback) {
        // The destroyed check comes before any native call, so a destroyed query never reaches
        // ecs_query_iter with a stale querySeg.
        checkDestroyed();

        // The ecs_iter_t struct is allocated in this confined arena. It is freed when the block
        // ends and can only be used from the calling thread. The iterator and every address taken
        // from it must not be used after this block.
        try (Arena tmpArena = Arena.ofConfined()) {
            // ecs_query_iter returns the iterator struct by value, so the binding needs an
            // allocator for it. The arena supplies that allocator.
            MemorySegment iterSeg = flecs_h.ecs_query_iter(tmpArena, world.worldSeg(), querySeg);
            // The call is guarded by an address check instead of a null check because the binding
            // returns a MemorySegment, never a Java null.
            if (iterSeg.address() == 0L) {
                throw new IllegalStateException("ecs_query_iter returned a null iterator");
            }

            // Components are looked up once per call, before any native iteration starts. Any
            // failure in lookup therefore happens before the view cache is entered.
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

            // Sizes are read once and reused for every table and row. Each one is both the stride
            // of its self column and the size argument checked by ecs_field_w_size.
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

            // Every view is acquired inside the enterIteration/exitIteration pair. The finally
            // block closes the pair even when a native call or the callback throws, so leave no
            // code that can throw between this line and the try.
            world.viewCache().enterIteration();
            try {
                // The casts are unchecked. The view class that the cache returns for
                // componentClassA must be the VA the callback expects, or a ClassCastException is
                // thrown in the callback, not here. These are mutable views, so the callback can
                // write component data through them.
                final VA componentViewA = (VA) world.viewCache().acquireComponentMutView(componentClassA);
                final VB componentViewB = (VB) world.viewCache().acquireComponentMutView(componentClassB);
                final VC componentViewC = (VC) world.viewCache().acquireComponentMutView(componentClassC);
                final VD componentViewD = (VD) world.viewCache().acquireComponentMutView(componentClassD);
                final VE componentViewE = (VE) world.viewCache().acquireComponentMutView(componentClassE);
                final VF componentViewF = (VF) world.viewCache().acquireComponentMutView(componentClassF);
                final VG componentViewG = (VG) world.viewCache().acquireComponentMutView(componentClassG);
                final VH componentViewH = (VH) world.viewCache().acquireComponentMutView(componentClassH);
                final VI componentViewI = (VI) world.viewCache().acquireComponentMutView(componentClassI);
                final VJ componentViewJ = (VJ) world.viewCache().acquireComponentMutView(componentClassJ);
                final VK componentViewK = (VK) world.viewCache().acquireComponentMutView(componentClassK);
                final VL componentViewL = (VL) world.viewCache().acquireComponentMutView(componentClassL);
                final VM componentViewM = (VM) world.viewCache().acquireComponentMutView(componentClassM);
                final VN componentViewN = (VN) world.viewCache().acquireComponentMutView(componentClassN);
                final VO componentViewO = (VO) world.viewCache().acquireComponentMutView(componentClassO);
                final VP componentViewP = (VP) world.viewCache().acquireComponentMutView(componentClassP);
                final VQ componentViewQ = (VQ) world.viewCache().acquireComponentMutView(componentClassQ);
                final VR componentViewR = (VR) world.viewCache().acquireComponentMutView(componentClassR);
                final VS componentViewS = (VS) world.viewCache().acquireComponentMutView(componentClassS);
                final VT componentViewT = (VT) world.viewCache().acquireComponentMutView(componentClassT);
                final VU componentViewU = (VU) world.viewCache().acquireComponentMutView(componentClassU);
                final VV componentViewV = (VV) world.viewCache().acquireComponentMutView(componentClassV);
                final VW componentViewW = (VW) world.viewCache().acquireComponentMutView(componentClassW);
                final VX componentViewX = (VX) world.viewCache().acquireComponentMutView(componentClassX);
                final VY componentViewY = (VY) world.viewCache().acquireComponentMutView(componentClassY);
                final VZ componentViewZ = (VZ) world.viewCache().acquireComponentMutView(componentClassZ);
                final VAA componentViewAA = (VAA) world.viewCache().acquireComponentMutView(componentClassAA);
                final VAB componentViewAB = (VAB) world.viewCache().acquireComponentMutView(componentClassAB);
                final VAC componentViewAC = (VAC) world.viewCache().acquireComponentMutView(componentClassAC);

                // Each step of this loop moves to the next matched table. The field addresses, the
                // self flags and count are valid only for the current table, which is why they are
                // all read again inside the loop.
                while (flecs_h.ecs_iter_next(iterSeg)) {
                    // This points to the table's entity ids, one per row, in the same row order as
                    // the self columns.
                    MemorySegment entities = ecs_iter_t.entities(iterSeg);
                    // The byte passed as the field index is the position of the term in the query.
                    // The query's terms must therefore be in the same order as
                    // componentClassA..AC, or each view is bound to another component's column.
                    // The size passed must be the size that flecs holds for that component.
                    final long baseA = flecs_h.ecs_field_w_size(iterSeg, sizeA, (byte) 0).address();
                    final long baseB = flecs_h.ecs_field_w_size(iterSeg, sizeB, (byte) 1).address();
                    final long baseC = flecs_h.ecs_field_w_size(iterSeg, sizeC, (byte) 2).address();
                    final long baseD = flecs_h.ecs_field_w_size(iterSeg, sizeD, (byte) 3).address();
                    final long baseE = flecs_h.ecs_field_w_size(iterSeg, sizeE, (byte) 4).address();
                    final long baseF = flecs_h.ecs_field_w_size(iterSeg, sizeF, (byte) 5).address();
                    final long baseG = flecs_h.ecs_field_w_size(iterSeg, sizeG, (byte) 6).address();
                    final long baseH = flecs_h.ecs_field_w_size(iterSeg, sizeH, (byte) 7).address();
                    final long baseI = flecs_h.ecs_field_w_size(iterSeg, sizeI, (byte) 8).address();
                    final long baseJ = flecs_h.ecs_field_w_size(iterSeg, sizeJ, (byte) 9).address();
                    final long baseK = flecs_h.ecs_field_w_size(iterSeg, sizeK, (byte) 10).address();
                    final long baseL = flecs_h.ecs_field_w_size(iterSeg, sizeL, (byte) 11).address();
                    final long baseM = flecs_h.ecs_field_w_size(iterSeg, sizeM, (byte) 12).address();
                    final long baseN = flecs_h.ecs_field_w_size(iterSeg, sizeN, (byte) 13).address();
                    final long baseO = flecs_h.ecs_field_w_size(iterSeg, sizeO, (byte) 14).address();
                    final long baseP = flecs_h.ecs_field_w_size(iterSeg, sizeP, (byte) 15).address();
                    final long baseQ = flecs_h.ecs_field_w_size(iterSeg, sizeQ, (byte) 16).address();
                    final long baseR = flecs_h.ecs_field_w_size(iterSeg, sizeR, (byte) 17).address();
                    final long baseS = flecs_h.ecs_field_w_size(iterSeg, sizeS, (byte) 18).address();
                    final long baseT = flecs_h.ecs_field_w_size(iterSeg, sizeT, (byte) 19).address();
                    final long baseU = flecs_h.ecs_field_w_size(iterSeg, sizeU, (byte) 20).address();
                    final long baseV = flecs_h.ecs_field_w_size(iterSeg, sizeV, (byte) 21).address();
                    final long baseW = flecs_h.ecs_field_w_size(iterSeg, sizeW, (byte) 22).address();
                    final long baseX = flecs_h.ecs_field_w_size(iterSeg, sizeX, (byte) 23).address();
                    final long baseY = flecs_h.ecs_field_w_size(iterSeg, sizeY, (byte) 24).address();
                    final long baseZ = flecs_h.ecs_field_w_size(iterSeg, sizeZ, (byte) 25).address();
                    final long baseAA = flecs_h.ecs_field_w_size(iterSeg, sizeAA, (byte) 26).address();
                    final long baseAB = flecs_h.ecs_field_w_size(iterSeg, sizeAB, (byte) 27).address();
                    final long baseAC = flecs_h.ecs_field_w_size(iterSeg, sizeAC, (byte) 28).address();
                    // This is the number of rows in the current table, and the number of ids in
                    // entities. When it is 0, the row loop does not run, but the non-self views
                    // below are still re-pointed.
                    final int count = ecs_iter_t.count(iterSeg);
                    // The self flag is read per table, because one field can be matched on the
                    // entity in one table and elsewhere in another.
                    final boolean isSelfA = flecs_h.ecs_field_is_self(iterSeg, (byte) 0);
                    final boolean isSelfB = flecs_h.ecs_field_is_self(iterSeg, (byte) 1);
                    final boolean isSelfC = flecs_h.ecs_field_is_self(iterSeg, (byte) 2);
                    final boolean isSelfD = flecs_h.ecs_field_is_self(iterSeg, (byte) 3);
                    final boolean isSelfE = flecs_h.ecs_field_is_self(iterSeg, (byte) 4);
                    final boolean isSelfF = flecs_h.ecs_field_is_self(iterSeg, (byte) 5);
                    final boolean isSelfG = flecs_h.ecs_field_is_self(iterSeg, (byte) 6);
                    final boolean isSelfH = flecs_h.ecs_field_is_self(iterSeg, (byte) 7);
                    final boolean isSelfI = flecs_h.ecs_field_is_self(iterSeg, (byte) 8);
                    final boolean isSelfJ = flecs_h.ecs_field_is_self(iterSeg, (byte) 9);
                    final boolean isSelfK = flecs_h.ecs_field_is_self(iterSeg, (byte) 10);
                    final boolean isSelfL = flecs_h.ecs_field_is_self(iterSeg, (byte) 11);
                    final boolean isSelfM = flecs_h.ecs_field_is_self(iterSeg, (byte) 12);
                    final boolean isSelfN = flecs_h.ecs_field_is_self(iterSeg, (byte) 13);
                    final boolean isSelfO = flecs_h.ecs_field_is_self(iterSeg, (byte) 14);
                    final boolean isSelfP = flecs_h.ecs_field_is_self(iterSeg, (byte) 15);
                    final boolean isSelfQ = flecs_h.ecs_field_is_self(iterSeg, (byte) 16);
                    final boolean isSelfR = flecs_h.ecs_field_is_self(iterSeg, (byte) 17);
                    final boolean isSelfS = flecs_h.ecs_field_is_self(iterSeg, (byte) 18);
                    final boolean isSelfT = flecs_h.ecs_field_is_self(iterSeg, (byte) 19);
                    final boolean isSelfU = flecs_h.ecs_field_is_self(iterSeg, (byte) 20);
                    final boolean isSelfV = flecs_h.ecs_field_is_self(iterSeg, (byte) 21);
                    final boolean isSelfW = flecs_h.ecs_field_is_self(iterSeg, (byte) 22);
                    final boolean isSelfX = flecs_h.ecs_field_is_self(iterSeg, (byte) 23);
                    final boolean isSelfY = flecs_h.ecs_field_is_self(iterSeg, (byte) 24);
                    final boolean isSelfZ = flecs_h.ecs_field_is_self(iterSeg, (byte) 25);
                    final boolean isSelfAA = flecs_h.ecs_field_is_self(iterSeg, (byte) 26);
                    final boolean isSelfAB = flecs_h.ecs_field_is_self(iterSeg, (byte) 27);
                    final boolean isSelfAC = flecs_h.ecs_field_is_self(iterSeg, (byte) 28);
                    // A field matched on the entity itself is a column with one value per row, so
                    // its cursor moves by the component size. A field matched elsewhere, such as
                    // on another entity, has one value for the whole table, so its step is 0.
                    // Example: with sizeA = 12 and count = 3, a self field starting at 0x1000 is
                    // bound at 0x1000, 0x100C and 0x1018, while a non-self field stays at 0x1000
                    // for all three rows.
                    final long stepA = isSelfA ? sizeA : 0L;
                    long cursorA = baseA;
                    // A non-self view is bound once per table here, and the per-row loop skips it.
                    // Moving this into the row loop would do the same work again for every entity
                    // without changing any address.
                    if (!isSelfA) componentViewA.setBaseAddress(baseA);
                    final long stepB = isSelfB ? sizeB : 0L;
                    long cursorB = baseB;
                    if (!isSelfB) componentViewB.setBaseAddress(baseB);
                    final long stepC = isSelfC ? sizeC : 0L;
                    long cursorC = baseC;
                    if (!isSelfC) componentViewC.setBaseAddress(baseC);
                    final long stepD = isSelfD ? sizeD : 0L;
                    long cursorD = baseD;
                    if (!isSelfD) componentViewD.setBaseAddress(baseD);
                    final long stepE = isSelfE ? sizeE : 0L;
                    long cursorE = baseE;
                    if (!isSelfE) componentViewE.setBaseAddress(baseE);
                    final long stepF = isSelfF ? sizeF : 0L;
                    long cursorF = baseF;
                    if (!isSelfF) componentViewF.setBaseAddress(baseF);
                    final long stepG = isSelfG ? sizeG : 0L;
                    long cursorG = baseG;
                    if (!isSelfG) componentViewG.setBaseAddress(baseG);
                    final long stepH = isSelfH ? sizeH : 0L;
                    long cursorH = baseH;
                    if (!isSelfH) componentViewH.setBaseAddress(baseH);
                    final long stepI = isSelfI ? sizeI : 0L;
                    long cursorI = baseI;
                    if (!isSelfI) componentViewI.setBaseAddress(baseI);
                    final long stepJ = isSelfJ ? sizeJ : 0L;
                    long cursorJ = baseJ;
                    if (!isSelfJ) componentViewJ.setBaseAddress(baseJ);
                    final long stepK = isSelfK ? sizeK : 0L;
                    long cursorK = baseK;
                    if (!isSelfK) componentViewK.setBaseAddress(baseK);
                    final long stepL = isSelfL ? sizeL : 0L;
                    long cursorL = baseL;
                    if (!isSelfL) componentViewL.setBaseAddress(baseL);
                    final long stepM = isSelfM ? sizeM : 0L;
                    long cursorM = baseM;
                    if (!isSelfM) componentViewM.setBaseAddress(baseM);
                    final long stepN = isSelfN ? sizeN : 0L;
                    long cursorN = baseN;
                    if (!isSelfN) componentViewN.setBaseAddress(baseN);
                    final long stepO = isSelfO ? sizeO : 0L;
                    long cursorO = baseO;
                    if (!isSelfO) componentViewO.setBaseAddress(baseO);
                    final long stepP = isSelfP ? sizeP : 0L;
                    long cursorP = baseP;
                    if (!isSelfP) componentViewP.setBaseAddress(baseP);
                    final long stepQ = isSelfQ ? sizeQ : 0L;
                    long cursorQ = baseQ;
                    if (!isSelfQ) componentViewQ.setBaseAddress(baseQ);
                    final long stepR = isSelfR ? sizeR : 0L;
                    long cursorR = baseR;
                    if (!isSelfR) componentViewR.setBaseAddress(baseR);
                    final long stepS = isSelfS ? sizeS : 0L;
                    long cursorS = baseS;
                    if (!isSelfS) componentViewS.setBaseAddress(baseS);
                    final long stepT = isSelfT ? sizeT : 0L;
                    long cursorT = baseT;
                    if (!isSelfT) componentViewT.setBaseAddress(baseT);
                    final long stepU = isSelfU ? sizeU : 0L;
                    long cursorU = baseU;
                    if (!isSelfU) componentViewU.setBaseAddress(baseU);
                    final long stepV = isSelfV ? sizeV : 0L;
                    long cursorV = baseV;
                    if (!isSelfV) componentViewV.setBaseAddress(baseV);
                    final long stepW = isSelfW ? sizeW : 0L;
                    long cursorW = baseW;
                    if (!isSelfW) componentViewW.setBaseAddress(baseW);
                    final long stepX = isSelfX ? sizeX : 0L;
                    long cursorX = baseX;
                    if (!isSelfX) componentViewX.setBaseAddress(baseX);
                    final long stepY = isSelfY ? sizeY : 0L;
                    long cursorY = baseY;
                    if (!isSelfY) componentViewY.setBaseAddress(baseY);
                    final long stepZ = isSelfZ ? sizeZ : 0L;
                    long cursorZ = baseZ;
                    if (!isSelfZ) componentViewZ.setBaseAddress(baseZ);
                    final long stepAA = isSelfAA ? sizeAA : 0L;
                    long cursorAA = baseAA;
                    if (!isSelfAA) componentViewAA.setBaseAddress(baseAA);
                    final long stepAB = isSelfAB ? sizeAB : 0L;
                    long cursorAB = baseAB;
                    if (!isSelfAB) componentViewAB.setBaseAddress(baseAB);
                    final long stepAC = isSelfAC ? sizeAC : 0L;
                    long cursorAC = baseAC;
                    if (!isSelfAC) componentViewAC.setBaseAddress(baseAC);

                    for (int i = 0; i < count; ++i) {
                        // Ids are unsigned 64-bit values in flecs. Reading them as a Java long
                        // keeps every bit, but large ids show as negative numbers.
                        long entityId = entities.getAtIndex(ValueLayout.JAVA_LONG, i);
                        // The same view objects are re-pointed before every callback. A view kept
                        // by the callback after it returns will read the next entity's data, or
                        // stale memory once iteration has ended.
                        if (isSelfA) componentViewA.setBaseAddress(cursorA);
                        if (isSelfB) componentViewB.setBaseAddress(cursorB);
                        if (isSelfC) componentViewC.setBaseAddress(cursorC);
                        if (isSelfD) componentViewD.setBaseAddress(cursorD);
                        if (isSelfE) componentViewE.setBaseAddress(cursorE);
                        if (isSelfF) componentViewF.setBaseAddress(cursorF);
                        if (isSelfG) componentViewG.setBaseAddress(cursorG);
                        if (isSelfH) componentViewH.setBaseAddress(cursorH);
                        if (isSelfI) componentViewI.setBaseAddress(cursorI);
                        if (isSelfJ) componentViewJ.setBaseAddress(cursorJ);
                        if (isSelfK) componentViewK.setBaseAddress(cursorK);
                        if (isSelfL) componentViewL.setBaseAddress(cursorL);
                        if (isSelfM) componentViewM.setBaseAddress(cursorM);
                        if (isSelfN) componentViewN.setBaseAddress(cursorN);
                        if (isSelfO) componentViewO.setBaseAddress(cursorO);
                        if (isSelfP) componentViewP.setBaseAddress(cursorP);
                        if (isSelfQ) componentViewQ.setBaseAddress(cursorQ);
                        if (isSelfR) componentViewR.setBaseAddress(cursorR);
                        if (isSelfS) componentViewS.setBaseAddress(cursorS);
                        if (isSelfT) componentViewT.setBaseAddress(cursorT);
                        if (isSelfU) componentViewU.setBaseAddress(cursorU);
                        if (isSelfV) componentViewV.setBaseAddress(cursorV);
                        if (isSelfW) componentViewW.setBaseAddress(cursorW);
                        if (isSelfX) componentViewX.setBaseAddress(cursorX);
                        if (isSelfY) componentViewY.setBaseAddress(cursorY);
                        if (isSelfZ) componentViewZ.setBaseAddress(cursorZ);
                        if (isSelfAA) componentViewAA.setBaseAddress(cursorAA);
                        if (isSelfAB) componentViewAB.setBaseAddress(cursorAB);
                        if (isSelfAC) componentViewAC.setBaseAddress(cursorAC);

                        // All 29 views are passed on every call, whether or not they moved for
                        // this row.
                        callback.accept(entityId, componentViewA, componentViewB, componentViewC, componentViewD,
                                componentViewE, componentViewF, componentViewG, componentViewH,
                                componentViewI, componentViewJ, componentViewK, componentViewL,
                                componentViewM, componentViewN, componentViewO, componentViewP,
                                componentViewQ, componentViewR, componentViewS, componentViewT,
                                componentViewU, componentViewV, componentViewW, componentViewX,
                                componentViewY, componentViewZ, componentViewAA, componentViewAB,
                                componentViewAC);

                        // Cursors move only after the callback has run, so each call sees row i. A
                        // non-self field adds 0 here and keeps its shared address.
                        cursorA += stepA; cursorB += stepB; cursorC += stepC; cursorD += stepD;
                        cursorE += stepE; cursorF += stepF; cursorG += stepG; cursorH += stepH;
                        cursorI += stepI; cursorJ += stepJ; cursorK += stepK; cursorL += stepL;
                        cursorM += stepM; cursorN += stepN; cursorO += stepO; cursorP += stepP;
                        cursorQ += stepQ; cursorR += stepR; cursorS += stepS; cursorT += stepT;
                        cursorU += stepU; cursorV += stepV; cursorW += stepW; cursorX += stepX;
                        cursorY += stepY; cursorZ += stepZ; cursorAA += stepAA; cursorAB += stepAB;
                        cursorAC += stepAC;
                    }
                }
            } finally {
                // This runs on every exit path: normal end, an exception from the callback, or an
                // exception from a native call.
                world.viewCache().exitIteration();
            }
        }
    }

}
