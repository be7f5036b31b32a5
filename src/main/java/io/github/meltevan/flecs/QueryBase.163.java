package io.github.meltevan.flecs;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;

/**
 * Base class for all query types, providing common query operations.
 */
public abstract class QueryBase {

    /**
     * Supplies the world handle, the component registry and the view cache used during iteration.
     */
    protected final World world;
    /**
     * Native query handle passed to ecs_query_iter. It is only valid while checkDestroyed passes.
     */
    protected final MemorySegment querySeg;

    /**
     * Iterates over query results with views of 32 components.
     *
     * @param <A>   Component 1 type
     * @param <B>   Component 2 type
     * @param <C>   Component 3 type
     * @param <D>   Component 4 type
     * @param <E>   Component 5 type
     * @param <F>   Component 6 type
     * @param <G>   Component 7 type
     * @param <H>   Component 8 type
     * @param <I>   Component 9 type
     * @param <J>   Component 10 type
     * @param <K>   Component 11 type
     * @param <L>   Component 12 type
     * @param <M>   Component 13 type
     * @param <N>   Component 14 type
     * @param <O>   Component 15 type
     * @param <P>   Component 16 type
     * @param <Q>   Component 17 type
     * @param <R>   Component 18 type
     * @param <S>   Component 19 type
     * @param <T>   Component 20 type
     * @param <U>   Component 21 type
     * @param <V>   Component 22 type
     * @param <W>   Component 23 type
     * @param <X>   Component 24 type
     * @param <Y>   Component 25 type
     * @param <Z>   Component 26 type
     * @param <AA>  Component 27 type
     * @param <AB>  Component 28 type
     * @param <AC>  Component 29 type
     * @param <AD>  Component 30 type
     * @param <AE>  Component 31 type
     * @param <AF>  Component 32 type
     * @param <VA>  View type 1
     * @param <VB>  View type 2
     * @param <VC>  View type 3
     * @param <VD>  View type 4
     * @param <VE>  View type 5
     * @param <VF>  View type 6
     * @param <VG>  View type 7
     * @param <VH>  View type 8
     * @param <VI>  View type 9
     * @param <VJ>  View type 10
     * @param <VK>  View type 11
     * @param <VL>  View type 12
     * @param <VM>  View type 13
     * @param <VN>  View type 14
     * @param <VO>  View type 15
     * @param <VP>  View type 16
     * @param <VQ>  View type 17
     * @param <VR>  View type 18
     * @param <VS>  View type 19
     * @param <VT>  View type 20
     * @param <VU>  View type 21
     * @param <VV>  View type 22
     * @param <VW>  View type 23
     * @param <VX>  View type 24
     * @param <VY>  View type 25
     * @param <VZ>  View type 26
     * @param <VAA> View type 27
     * @param <VAB> View type 28
     * @param <VAC> View type 29
     * @param <VAD> View type 30
     * @param <VAE> View type 31
     * @param <VAF> View type 32
     * @param componentClassA  class of component 1
     * @param componentClassB  class of component 2
     * @param componentClassC  class of component 3
     * @param componentClassD  class of component 4
     * @param componentClassE  class of component 5
     * @param componentClassF  class of component 6
     * @param componentClassG  class of component 7
     * @param componentClassH  class of component 8
     * @param componentClassI  class of component 9
     * @param componentClassJ  class of component 10
     * @param componentClassK  class of component 11
     * @param componentClassL  class of component 12
     * @param componentClassM  class of component 13
     * @param componentClassN  class of component 14
     * @param componentClassO  class of component 15
     * @param componentClassP  class of component 16
     * @param componentClassQ  class of component 17
     * @param componentClassR  class of component 18
     * @param componentClassS  class of component 19
     * @param componentClassT  class of component 20
     * @param componentClassU  class of component 21
     * @param componentClassV  class of component 22
     * @param componentClassW  class of component 23
     * @param componentClassX  class of component 24
     * @param componentClassY  class of component 25
     * @param componentClassZ  class of component 26
     * @param componentClassAA class of component 27
     * @param componentClassAB class of component 28
     * @param componentClassAC class of component 29
     * @param componentClassAD class of component 30
     * @param componentClassAE class of component 31
     * @param componentClassAF class of component 32
     * @param callback         per-entity processing callback with 32 views
     * @throws IllegalStateException if ecs_query_iter returns a null iterator
     */
    @SuppressWarnings("unchecked")
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X, Y, Z, AA, AB, AC, AD, AE, AF, VA extends ComponentView, VB extends ComponentView, VC extends ComponentView, VD extends ComponentView, VE extends ComponentView, VF extends ComponentView, VG extends ComponentView, VH extends ComponentView, VI extends ComponentView, VJ extends ComponentView, VK extends ComponentView, VL extends ComponentView, VM extends ComponentView, VN extends ComponentView, VO extends ComponentView, VP extends ComponentView, VQ extends ComponentView, VR extends ComponentView, VS extends ComponentView, VT extends ComponentView, VU extends ComponentView, VV extends ComponentView, VW extends ComponentView, VX extends ComponentView, VY extends ComponentView, VZ extends ComponentView, VAA extends ComponentView, VAB extends ComponentView, VAC extends ComponentView, VAD extends ComponentView, VAE extends ComponentView, VAF extends ComponentView>
    void eachView(Class<A> componentClassA, Class<B> componentClassB, Class<C> componentClassC, Class<D> componentClassD, Class<E> componentClassE, Class<F> componentClassF, Class<G> componentClassG, Class<H> componentClassH, Class<I> componentClassI, Class<J> componentClassJ, Class<K> componentClassK, Class<L> componentClassL, Class<M> componentClassM, Class<N> componentClassN, Class<O> componentClassO, Class<P> componentClassP, Class<Q> componentClassQ, Class<R> componentClassR, Class<S> componentClassS, Class<T> componentClassT, Class<U> componentClassU, Class<V> componentClassV, Class<W> componentClassW, Class<X> componentClassX, Class<Y> componentClassY, Class<Z> componentClassZ, Class<AA> componentClassAA, Class<AB> componentClassAB, Class<AC> componentClassAC, Class<AD> componentClassAD, Class<AE> componentClassAE, Class<AF> componentClassAF,
                  ComponentView32WithIterCallback<VA, VB, VC, VD, VE, VF, VG, VH, VI, VJ, VK, VL, VM, VN, VO, VP, VQ, VR, VS, VT, VU, VV, VW, VX, VY, VZ, VAA, VAB, VAC, VAD, VAE, VAF> callback) {
        // Rejects use after destruction before any native call touches the query or world handles.
        checkDestroyed();
        // The native iterator struct lives in this confined arena. It is freed when the try block
        // ends and may only be touched from this thread, so neither iterSeg nor the Iter built on
        // it may escape this method.
        try (Arena tmpArena = Arena.ofConfined()) {
            // The iterator struct is returned by value, so the arena supplies the memory it is
            // copied into.
            MemorySegment iterSeg = flecs_h.ecs_query_iter(tmpArena, world.worldSeg(), querySeg);
            // An address of 0 means no iterator was produced. The check stops the loop from ever
            // reading through it.
            if (iterSeg.address() == 0) {
                throw new IllegalStateException("ecs_query_iter returned a null iterator");
            }

            // Components are resolved from the registry before entering view-cache iteration, so a
            // failing lookup leaves the cache untouched.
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
            Component<?> componentT = this.world.componentRegistry().getComponent(componentClassT);
            Component<?> componentU = this.world.componentRegistry().getComponent(componentClassU);
            Component<?> componentV = this.world.componentRegistry().getComponent(componentClassV);
            Component<?> componentW = this.world.componentRegistry().getComponent(componentClassW);
            Component<?> componentX = this.world.componentRegistry().getComponent(componentClassX);
            Component<?> componentY = this.world.componentRegistry().getComponent(componentClassY);
            Component<?> componentZ = this.world.componentRegistry().getComponent(componentClassZ);
            Component<?> componentAA = this.world.componentRegistry().getComponent(componentClassAA);
            Component<?> componentAB = this.world.componentRegistry().getComponent(componentClassAB);
            Component<?> componentAC = this.world.componentRegistry().getComponent(componentClassAC);
            Component<?> componentAD = this.world.componentRegistry().getComponent(componentClassAD);
            Component<?> componentAE = this.world.componentRegistry().getComponent(componentClassAE);
            Component<?> componentAF = this.world.componentRegistry().getComponent(componentClassAF);

            // Sizes are read once, before any iteration. Each is used twice: as the element size
            // passed to ecs_field_w_size and as the per-entity stride for self fields.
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
            long sizeAF = componentAF.size();

            // Must run before any view is acquired and must be matched by exitIteration in the
            // finally block. This keeps the cache balanced even when view acquisition, a native
            // call or the callback throws.
            this.world.viewCache().enterIteration();
            try {
                // Each view is acquired once and then reused for every table and entity, with only
                // its base address moved. So the callback gets the same objects on every call, and
                // a view kept past its call will point at whatever row was visited last. The cast
                // is unchecked: erasure reduces it to ComponentView, so a view type that does not
                // match its component class fails only when the callback uses it.
                VA componentViewA = (VA) this.world.viewCache().acquireComponentMutView(componentClassA);
                VB componentViewB = (VB) this.world.viewCache().acquireComponentMutView(componentClassB);
                VC componentViewC = (VC) this.world.viewCache().acquireComponentMutView(componentClassC);
                VD componentViewD = (VD) this.world.viewCache().acquireComponentMutView(componentClassD);
                VE componentViewE = (VE) this.world.viewCache().acquireComponentMutView(componentClassE);
                VF componentViewF = (VF) this.world.viewCache().acquireComponentMutView(componentClassF);
                VG componentViewG = (VG) this.world.viewCache().acquireComponentMutView(componentClassG);
                VH componentViewH = (VH) this.world.viewCache().acquireComponentMutView(componentClassH);
                VI componentViewI = (VI) this.world.viewCache().acquireComponentMutView(componentClassI);
                VJ componentViewJ = (VJ) this.world.viewCache().acquireComponentMutView(componentClassJ);
                VK componentViewK = (VK) this.world.viewCache().acquireComponentMutView(componentClassK);
                VL componentViewL = (VL) this.world.viewCache().acquireComponentMutView(componentClassL);
                VM componentViewM = (VM) this.world.viewCache().acquireComponentMutView(componentClassM);
                VN componentViewN = (VN) this.world.viewCache().acquireComponentMutView(componentClassN);
                VO componentViewO = (VO) this.world.viewCache().acquireComponentMutView(componentClassO);
                VP componentViewP = (VP) this.world.viewCache().acquireComponentMutView(componentClassP);
                VQ componentViewQ = (VQ) this.world.viewCache().acquireComponentMutView(componentClassQ);
                VR componentViewR = (VR) this.world.viewCache().acquireComponentMutView(componentClassR);
                VS componentViewS = (VS) this.world.viewCache().acquireComponentMutView(componentClassS);
                VT componentViewT = (VT) this.world.viewCache().acquireComponentMutView(componentClassT);
                VU componentViewU = (VU) this.world.viewCache().acquireComponentMutView(componentClassU);
                VV componentViewV = (VV) this.world.viewCache().acquireComponentMutView(componentClassV);
                VW componentViewW = (VW) this.world.viewCache().acquireComponentMutView(componentClassW);
                VX componentViewX = (VX) this.world.viewCache().acquireComponentMutView(componentClassX);
                VY componentViewY = (VY) this.world.viewCache().acquireComponentMutView(componentClassY);
                VZ componentViewZ = (VZ) this.world.viewCache().acquireComponentMutView(componentClassZ);
                VAA componentViewAA = (VAA) this.world.viewCache().acquireComponentMutView(componentClassAA);
                VAB componentViewAB = (VAB) this.world.viewCache().acquireComponentMutView(componentClassAB);
                VAC componentViewAC = (VAC) this.world.viewCache().acquireComponentMutView(componentClassAC);
                VAD componentViewAD = (VAD) this.world.viewCache().acquireComponentMutView(componentClassAD);
                VAE componentViewAE = (VAE) this.world.viewCache().acquireComponentMutView(componentClassAE);
                VAF componentViewAF = (VAF) this.world.viewCache().acquireComponentMutView(componentClassAF);

                // A single Iter wraps the native iterator for the whole query run. It is
                // re-pointed on every result instead of being rebuilt, and the callback receives
                // this same instance each time.
                Iter iter = new Iter(iterSeg, this.world);

                // Each true return moves to the next result. Field addresses, counts and self
                // flags are only valid for that result, which is why they are re-read at the top
                // of the loop.
                while (flecs_h.ecs_iter_next(iterSeg)) {
                    iter.setIterSeg(iterSeg);

                    // The field index is the argument position: componentClassA is field 0 and
                    // componentClassAF is field 31. The classes must therefore be passed in the
                    // same order as the query's terms, or each view will read another component's
                    // memory with the wrong size. Only the raw address is kept, because views are
                    // repositioned by address.
                    long baseA = flecs_h.ecs_field_w_size(iterSeg, sizeA, (byte) 0).address();
                    long baseB = flecs_h.ecs_field_w_size(iterSeg, sizeB, (byte) 1).address();
                    long baseC = flecs_h.ecs_field_w_size(iterSeg, sizeC, (byte) 2).address();
                    long baseD = flecs_h.ecs_field_w_size(iterSeg, sizeD, (byte) 3).address();
                    long baseE = flecs_h.ecs_field_w_size(iterSeg, sizeE, (byte) 4).address();
                    long baseF = flecs_h.ecs_field_w_size(iterSeg, sizeF, (byte) 5).address();
                    long baseG = flecs_h.ecs_field_w_size(iterSeg, sizeG, (byte) 6).address();
                    long baseH = flecs_h.ecs_field_w_size(iterSeg, sizeH, (byte) 7).address();
                    long baseI = flecs_h.ecs_field_w_size(iterSeg, sizeI, (byte) 8).address();
                    long baseJ = flecs_h.ecs_field_w_size(iterSeg, sizeJ, (byte) 9).address();
                    long baseK = flecs_h.ecs_field_w_size(iterSeg, sizeK, (byte) 10).address();
                    long baseL = flecs_h.ecs_field_w_size(iterSeg, sizeL, (byte) 11).address();
                    long baseM = flecs_h.ecs_field_w_size(iterSeg, sizeM, (byte) 12).address();
                    long baseN = flecs_h.ecs_field_w_size(iterSeg, sizeN, (byte) 13).address();
                    long baseO = flecs_h.ecs_field_w_size(iterSeg, sizeO, (byte) 14).address();
                    long baseP = flecs_h.ecs_field_w_size(iterSeg, sizeP, (byte) 15).address();
                    long baseQ = flecs_h.ecs_field_w_size(iterSeg, sizeQ, (byte) 16).address();
                    long baseR = flecs_h.ecs_field_w_size(iterSeg, sizeR, (byte) 17).address();
                    long baseS = flecs_h.ecs_field_w_size(iterSeg, sizeS, (byte) 18).address();
                    long baseT = flecs_h.ecs_field_w_size(iterSeg, sizeT, (byte) 19).address();
                    long baseU = flecs_h.ecs_field_w_size(iterSeg, sizeU, (byte) 20).address();
                    long baseV = flecs_h.ecs_field_w_size(iterSeg, sizeV, (byte) 21).address();
                    long baseW = flecs_h.ecs_field_w_size(iterSeg, sizeW, (byte) 22).address();
                    long baseX = flecs_h.ecs_field_w_size(iterSeg, sizeX, (byte) 23).address();
                    long baseY = flecs_h.ecs_field_w_size(iterSeg, sizeY, (byte) 24).address();
                    long baseZ = flecs_h.ecs_field_w_size(iterSeg, sizeZ, (byte) 25).address();
                    long baseAA = flecs_h.ecs_field_w_size(iterSeg, sizeAA, (byte) 26).address();
                    long baseAB = flecs_h.ecs_field_w_size(iterSeg, sizeAB, (byte) 27).address();
                    long baseAC = flecs_h.ecs_field_w_size(iterSeg, sizeAC, (byte) 28).address();
                    long baseAD = flecs_h.ecs_field_w_size(iterSeg, sizeAD, (byte) 29).address();
                    long baseAE = flecs_h.ecs_field_w_size(iterSeg, sizeAE, (byte) 30).address();
                    long baseAF = flecs_h.ecs_field_w_size(iterSeg, sizeAF, (byte) 31).address();

                    // This is the number of entities in the current result. When it is 0 the
                    // entity loop does not run, but the shared views above have still been
                    // repositioned.
                    int count = ecs_iter_t.count(iterSeg);

                    // Says whether field data belongs to the matched entity itself. A false value
                    // means one value taken from another source and shared by every entity in the
                    // result.
                    boolean isSelfA = flecs_h.ecs_field_is_self(iterSeg, (byte) 0);
                    boolean isSelfB = flecs_h.ecs_field_is_self(iterSeg, (byte) 1);
                    boolean isSelfC = flecs_h.ecs_field_is_self(iterSeg, (byte) 2);
                    boolean isSelfD = flecs_h.ecs_field_is_self(iterSeg, (byte) 3);
                    boolean isSelfE = flecs_h.ecs_field_is_self(iterSeg, (byte) 4);
                    boolean isSelfF = flecs_h.ecs_field_is_self(iterSeg, (byte) 5);
                    boolean isSelfG = flecs_h.ecs_field_is_self(iterSeg, (byte) 6);
                    boolean isSelfH = flecs_h.ecs_field_is_self(iterSeg, (byte) 7);
                    boolean isSelfI = flecs_h.ecs_field_is_self(iterSeg, (byte) 8);
                    boolean isSelfJ = flecs_h.ecs_field_is_self(iterSeg, (byte) 9);
                    boolean isSelfK = flecs_h.ecs_field_is_self(iterSeg, (byte) 10);
                    boolean isSelfL = flecs_h.ecs_field_is_self(iterSeg, (byte) 11);
                    boolean isSelfM = flecs_h.ecs_field_is_self(iterSeg, (byte) 12);
                    boolean isSelfN = flecs_h.ecs_field_is_self(iterSeg, (byte) 13);
                    boolean isSelfO = flecs_h.ecs_field_is_self(iterSeg, (byte) 14);
                    boolean isSelfP = flecs_h.ecs_field_is_self(iterSeg, (byte) 15);
                    boolean isSelfQ = flecs_h.ecs_field_is_self(iterSeg, (byte) 16);
                    boolean isSelfR = flecs_h.ecs_field_is_self(iterSeg, (byte) 17);
                    boolean isSelfS = flecs_h.ecs_field_is_self(iterSeg, (byte) 18);
                    boolean isSelfT = flecs_h.ecs_field_is_self(iterSeg, (byte) 19);
                    boolean isSelfU = flecs_h.ecs_field_is_self(iterSeg, (byte) 20);
                    boolean isSelfV = flecs_h.ecs_field_is_self(iterSeg, (byte) 21);
                    boolean isSelfW = flecs_h.ecs_field_is_self(iterSeg, (byte) 22);
                    boolean isSelfX = flecs_h.ecs_field_is_self(iterSeg, (byte) 23);
                    boolean isSelfY = flecs_h.ecs_field_is_self(iterSeg, (byte) 24);
                    boolean isSelfZ = flecs_h.ecs_field_is_self(iterSeg, (byte) 25);
                    boolean isSelfAA = flecs_h.ecs_field_is_self(iterSeg, (byte) 26);
                    boolean isSelfAB = flecs_h.ecs_field_is_self(iterSeg, (byte) 27);
                    boolean isSelfAC = flecs_h.ecs_field_is_self(iterSeg, (byte) 28);
                    boolean isSelfAD = flecs_h.ecs_field_is_self(iterSeg, (byte) 29);
                    boolean isSelfAE = flecs_h.ecs_field_is_self(iterSeg, (byte) 30);
                    boolean isSelfAF = flecs_h.ecs_field_is_self(iterSeg, (byte) 31);

                    // Shared (non-self) fields point at one value for the whole table; self fields advance per entity
                    long stepA = isSelfA ? sizeA : 0;
                    // For a self field the cursor walks the table's column one element at a time.
                    // With a base address of 1000 and a size of 12, three entities see addresses
                    // 1000, 1012 and 1024. For a shared field the step is 0, so the cursor stays
                    // on the single value.
                    long currentA = baseA;
                    // A shared field has one value for the whole result, so its view is pointed
                    // once here. Inside the entity loop only self fields are repositioned.
                    if (!isSelfA) componentViewA.setBaseAddress(baseA);

                    long stepB = isSelfB ? sizeB : 0;
                    long currentB = baseB;
                    if (!isSelfB) componentViewB.setBaseAddress(baseB);

                    long stepC = isSelfC ? sizeC : 0;
                    long currentC = baseC;
                    if (!isSelfC) componentViewC.setBaseAddress(baseC);

                    long stepD = isSelfD ? sizeD : 0;
                    long currentD = baseD;
                    if (!isSelfD) componentViewD.setBaseAddress(baseD);

                    long stepE = isSelfE ? sizeE : 0;
                    long currentE = baseE;
                    if (!isSelfE) componentViewE.setBaseAddress(baseE);

                    long stepF = isSelfF ? sizeF : 0;
                    long currentF = baseF;
                    if (!isSelfF) componentViewF.setBaseAddress(baseF);

                    long stepG = isSelfG ? sizeG : 0;
                    long currentG = baseG;
                    if (!isSelfG) componentViewG.setBaseAddress(baseG);

                    long stepH = isSelfH ? sizeH : 0;
                    long currentH = baseH;
                    if (!isSelfH) componentViewH.setBaseAddress(baseH);

                    long stepI = isSelfI ? sizeI : 0;
                    long currentI = baseI;
                    if (!isSelfI) componentViewI.setBaseAddress(baseI);

                    long stepJ = isSelfJ ? sizeJ : 0;
                    long currentJ = baseJ;
                    if (!isSelfJ) componentViewJ.setBaseAddress(baseJ);

                    long stepK = isSelfK ? sizeK : 0;
                    long currentK = baseK;
                    if (!isSelfK) componentViewK.setBaseAddress(baseK);

                    long stepL = isSelfL ? sizeL : 0;
                    long currentL = baseL;
                    if (!isSelfL) componentViewL.setBaseAddress(baseL);

                    long stepM = isSelfM ? sizeM : 0;
                    long currentM = baseM;
                    if (!isSelfM) componentViewM.setBaseAddress(baseM);

                    long stepN = isSelfN ? sizeN : 0;
                    long currentN = baseN;
                    if (!isSelfN) componentViewN.setBaseAddress(baseN);

                    long stepO = isSelfO ? sizeO : 0;
                    long currentO = baseO;
                    if (!isSelfO) componentViewO.setBaseAddress(baseO);

                    long stepP = isSelfP ? sizeP : 0;
                    long currentP = baseP;
                    if (!isSelfP) componentViewP.setBaseAddress(baseP);

                    long stepQ = isSelfQ ? sizeQ : 0;
                    long currentQ = baseQ;
                    if (!isSelfQ) componentViewQ.setBaseAddress(baseQ);

                    long stepR = isSelfR ? sizeR : 0;
                    long currentR = baseR;
                    if (!isSelfR) componentViewR.setBaseAddress(baseR);

                    long stepS = isSelfS ? sizeS : 0;
                    long currentS = baseS;
                    if (!isSelfS) componentViewS.setBaseAddress(baseS);

                    long stepT = isSelfT ? sizeT : 0;
                    long currentT = baseT;
                    if (!isSelfT) componentViewT.setBaseAddress(baseT);

                    long stepU = isSelfU ? sizeU : 0;
                    long currentU = baseU;
                    if (!isSelfU) componentViewU.setBaseAddress(baseU);

                    long stepV = isSelfV ? sizeV : 0;
                    long currentV = baseV;
                    if (!isSelfV) componentViewV.setBaseAddress(baseV);

                    long stepW = isSelfW ? sizeW : 0;
                    long currentW = baseW;
                    if (!isSelfW) componentViewW.setBaseAddress(baseW);

                    long stepX = isSelfX ? sizeX : 0;
                    long currentX = baseX;
                    if (!isSelfX) componentViewX.setBaseAddress(baseX);

                    long stepY = isSelfY ? sizeY : 0;
                    long currentY = baseY;
                    if (!isSelfY) componentViewY.setBaseAddress(baseY);

                    long stepZ = isSelfZ ? sizeZ : 0;
                    long currentZ = baseZ;
                    if (!isSelfZ) componentViewZ.setBaseAddress(baseZ);

                    long stepAA = isSelfAA ? sizeAA : 0;
                    long currentAA = baseAA;
                    if (!isSelfAA) componentViewAA.setBaseAddress(baseAA);

                    long stepAB = isSelfAB ? sizeAB : 0;
                    long currentAB = baseAB;
                    if (!isSelfAB) componentViewAB.setBaseAddress(baseAB);

                    long stepAC = isSelfAC ? sizeAC : 0;
                    long currentAC = baseAC;
                    if (!isSelfAC) componentViewAC.setBaseAddress(baseAC);

                    long stepAD = isSelfAD ? sizeAD : 0;
                    long currentAD = baseAD;
                    if (!isSelfAD) componentViewAD.setBaseAddress(baseAD);

                    long stepAE = isSelfAE ? sizeAE : 0;
                    long currentAE = baseAE;
                    if (!isSelfAE) componentViewAE.setBaseAddress(baseAE);

                    long stepAF = isSelfAF ? sizeAF : 0;
                    long currentAF = baseAF;
                    if (!isSelfAF) componentViewAF.setBaseAddress(baseAF);

                    // i is the row within the current result and is passed to the callback
                    // alongside iter.
                    for (int i = 0; i < count; i++) {
                        // The views are shared objects, so every self field must be moved to the
                        // current row before the callback runs. Otherwise the callback would see
                        // the previous entity's data.
                        if (isSelfA) componentViewA.setBaseAddress(currentA);
                        if (isSelfB) componentViewB.setBaseAddress(currentB);
                        if (isSelfC) componentViewC.setBaseAddress(currentC);
                        if (isSelfD) componentViewD.setBaseAddress(currentD);
                        if (isSelfE) componentViewE.setBaseAddress(currentE);
                        if (isSelfF) componentViewF.setBaseAddress(currentF);
                        if (isSelfG) componentViewG.setBaseAddress(currentG);
                        if (isSelfH) componentViewH.setBaseAddress(currentH);
                        if (isSelfI) componentViewI.setBaseAddress(currentI);
                        if (isSelfJ) componentViewJ.setBaseAddress(currentJ);
                        if (isSelfK) componentViewK.setBaseAddress(currentK);
                        if (isSelfL) componentViewL.setBaseAddress(currentL);
                        if (isSelfM) componentViewM.setBaseAddress(currentM);
                        if (isSelfN) componentViewN.setBaseAddress(currentN);
                        if (isSelfO) componentViewO.setBaseAddress(currentO);
                        if (isSelfP) componentViewP.setBaseAddress(currentP);
                        if (isSelfQ) componentViewQ.setBaseAddress(currentQ);
                        if (isSelfR) componentViewR.setBaseAddress(currentR);
                        if (isSelfS) componentViewS.setBaseAddress(currentS);
                        if (isSelfT) componentViewT.setBaseAddress(currentT);
                        if (isSelfU) componentViewU.setBaseAddress(currentU);
                        if (isSelfV) componentViewV.setBaseAddress(currentV);
                        if (isSelfW) componentViewW.setBaseAddress(currentW);
                        if (isSelfX) componentViewX.setBaseAddress(currentX);
                        if (isSelfY) componentViewY.setBaseAddress(currentY);
                        if (isSelfZ) componentViewZ.setBaseAddress(currentZ);
                        if (isSelfAA) componentViewAA.setBaseAddress(currentAA);
                        if (isSelfAB) componentViewAB.setBaseAddress(currentAB);
                        if (isSelfAC) componentViewAC.setBaseAddress(currentAC);
                        if (isSelfAD) componentViewAD.setBaseAddress(currentAD);
                        if (isSelfAE) componentViewAE.setBaseAddress(currentAE);
                        if (isSelfAF) componentViewAF.setBaseAddress(currentAF);
                        callback.accept(iter, i, componentViewA, componentViewB, componentViewC, componentViewD, componentViewE, componentViewF, componentViewG, componentViewH, componentViewI, componentViewJ, componentViewK, componentViewL, componentViewM, componentViewN, componentViewO, componentViewP, componentViewQ, componentViewR, componentViewS, componentViewT, componentViewU, componentViewV, componentViewW, componentViewX, componentViewY, componentViewZ, componentViewAA, componentViewAB, componentViewAC, componentViewAD, componentViewAE, componentViewAF);

                        // The cursors advance only after the callback returns, so row i always
                        // lines up with currentX equal to baseX plus i times the step. Adding a
                        // zero step leaves shared fields where they are.
                        currentA  += stepA;
                        currentB  += stepB;
                        currentC  += stepC;
                        currentD  += stepD;
                        currentE  += stepE;
                        currentF  += stepF;
                        currentG  += stepG;
                        currentH  += stepH;
                        currentI  += stepI;
                        currentJ  += stepJ;
                        currentK  += stepK;
                        currentL  += stepL;
                        currentM  += stepM;
                        currentN  += stepN;
                        currentO  += stepO;
                        currentP  += stepP;
                        currentQ  += stepQ;
                        currentR  += stepR;
                        currentS  += stepS;
                        currentT  += stepT;
                        currentU  += stepU;
                        currentV  += stepV;
                        currentW  += stepW;
                        currentX  += stepX;
                        currentY  += stepY;
                        currentZ  += stepZ;
                        currentAA += stepAA;
                        currentAB += stepAB;
                        currentAC += stepAC;
                        currentAD += stepAD;
                        currentAE += stepAE;
                        currentAF += stepAF;
                    }
                }
            } finally {
                // Runs on every exit path after enterIteration, including exceptions thrown by the
                // callback.
                this.world.viewCache().exitIteration();
            }
        }
    }

}
