package io.github.meltevan.flecs;
import java.lang.foreign.MemorySegment;

/**
 * Base for system builders. desc is the native system descriptor that builder methods fill in
 * before build() registers the system.
 */
public abstract class SystemBuilderBase extends QueryTermBuilder<SystemBuilder> {

   protected final MemorySegment desc;

   /**
    * Callers may ignore the returned system, since registration happens inside build().
    */
   @SuppressWarnings("UnusedReturnValue")
   public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V,
           VA extends ComponentView, VB extends ComponentView, VC extends ComponentView, VD extends ComponentView,
           VE extends ComponentView, VF extends ComponentView, VG extends ComponentView, VH extends ComponentView,
           VI extends ComponentView, VJ extends ComponentView, VK extends ComponentView, VL extends ComponentView,
           VM extends ComponentView, VN extends ComponentView, VO extends ComponentView, VP extends ComponentView,
           VQ extends ComponentView, VR extends ComponentView, VS extends ComponentView, VT extends ComponentView,
           VU extends ComponentView, VV extends ComponentView>
   FlecsSystem eachView(
           Class<A> componentClassA, Class<B> componentClassB, Class<C> componentClassC, Class<D> componentClassD,
           Class<E> componentClassE, Class<F> componentClassF, Class<G> componentClassG, Class<H> componentClassH,
           Class<I> componentClassI, Class<J> componentClassJ, Class<K> componentClassK, Class<L> componentClassL,
           Class<M> componentClassM, Class<N> componentClassN, Class<O> componentClassO, Class<P> componentClassP,
           Class<Q> componentClassQ, Class<R> componentClassR, Class<S> componentClassS, Class<T> componentClassT,
           Class<U> componentClassU, Class<V> componentClassV,
           ComponentView22Callback<VA, VB, VC, VD, VE, VF, VG, VH, VI, VJ, VK, VL, VM, VN, VO, VP, VQ, VR, VS, VT, VU, VV> callback
   ) {
      // Components are resolved once, when the builder runs, not on every system run. Each class
      // must already be known to the registry, because its size is read right below.
      Component<?> cA = this.world.componentRegistry().getComponent(componentClassA);
      Component<?> cB = this.world.componentRegistry().getComponent(componentClassB);
      Component<?> cC = this.world.componentRegistry().getComponent(componentClassC);
      Component<?> cD = this.world.componentRegistry().getComponent(componentClassD);
      Component<?> cE = this.world.componentRegistry().getComponent(componentClassE);
      Component<?> cF = this.world.componentRegistry().getComponent(componentClassF);
      Component<?> cG = this.world.componentRegistry().getComponent(componentClassG);
      Component<?> cH = this.world.componentRegistry().getComponent(componentClassH);
      Component<?> cI = this.world.componentRegistry().getComponent(componentClassI);
      Component<?> cJ = this.world.componentRegistry().getComponent(componentClassJ);
      Component<?> cK = this.world.componentRegistry().getComponent(componentClassK);
      Component<?> cL = this.world.componentRegistry().getComponent(componentClassL);
      Component<?> cM = this.world.componentRegistry().getComponent(componentClassM);
      Component<?> cN = this.world.componentRegistry().getComponent(componentClassN);
      Component<?> cO = this.world.componentRegistry().getComponent(componentClassO);
      Component<?> cP = this.world.componentRegistry().getComponent(componentClassP);
      Component<?> cQ = this.world.componentRegistry().getComponent(componentClassQ);
      Component<?> cR = this.world.componentRegistry().getComponent(componentClassR);
      Component<?> cS = this.world.componentRegistry().getComponent(componentClassS);
      Component<?> cT = this.world.componentRegistry().getComponent(componentClassT);
      Component<?> cU = this.world.componentRegistry().getComponent(componentClassU);
      Component<?> cV = this.world.componentRegistry().getComponent(componentClassV);

      // Sizes are captured by the run lambda. They serve both as the expected field size for
      // ecs_field_w_size and as the per-entity stride.
      long sizeA = cA.size();
      long sizeB = cB.size();
      long sizeC = cC.size();
      long sizeD = cD.size();
      long sizeE = cE.size();
      long sizeF = cF.size();
      long sizeG = cG.size();
      long sizeH = cH.size();
      long sizeI = cI.size();
      long sizeJ = cJ.size();
      long sizeK = cK.size();
      long sizeL = cL.size();
      long sizeM = cM.size();
      long sizeN = cN.size();
      long sizeO = cO.size();
      long sizeP = cP.size();
      long sizeQ = cQ.size();
      long sizeR = cR.size();
      long sizeS = cS.size();
      long sizeT = cT.size();
      long sizeU = cU.size();
      long sizeV = cV.size();

      // This run action takes over the whole iteration loop for the system. The upcall stub is
      // allocated in the world arena, so it stays valid as long as that arena does.
      MemorySegment actionStub = ecs_run_action_t.allocate(iterSegment -> {
         // The world wrapper is looked up from the iterator on each run instead of reusing
         // this.world.
         World wrapper = this.iterFor(iterSegment).world();
         // enterIteration is always paired with exitIteration in the finally block, so the view
         // cache is released even if the callback throws.
         wrapper.viewCache().enterIteration();
         try {
            // Each view is acquired once per run and repositioned for every entity. The callback
            // must not keep a view past its call, because the same object will point at the next
            // entity afterwards.
            @SuppressWarnings("unchecked") VA viewA = (VA) wrapper.viewCache().acquireComponentMutView(componentClassA);
            @SuppressWarnings("unchecked") VB viewB = (VB) wrapper.viewCache().acquireComponentMutView(componentClassB);
            @SuppressWarnings("unchecked") VC viewC = (VC) wrapper.viewCache().acquireComponentMutView(componentClassC);
            @SuppressWarnings("unchecked") VD viewD = (VD) wrapper.viewCache().acquireComponentMutView(componentClassD);
            @SuppressWarnings("unchecked") VE viewE = (VE) wrapper.viewCache().acquireComponentMutView(componentClassE);
            @SuppressWarnings("unchecked") VF viewF = (VF) wrapper.viewCache().acquireComponentMutView(componentClassF);
            @SuppressWarnings("unchecked") VG viewG = (VG) wrapper.viewCache().acquireComponentMutView(componentClassG);
            @SuppressWarnings("unchecked") VH viewH = (VH) wrapper.viewCache().acquireComponentMutView(componentClassH);
            @SuppressWarnings("unchecked") VI viewI = (VI) wrapper.viewCache().acquireComponentMutView(componentClassI);
            @SuppressWarnings("unchecked") VJ viewJ = (VJ) wrapper.viewCache().acquireComponentMutView(componentClassJ);
            @SuppressWarnings("unchecked") VK viewK = (VK) wrapper.viewCache().acquireComponentMutView(componentClassK);
            @SuppressWarnings("unchecked") VL viewL = (VL) wrapper.viewCache().acquireComponentMutView(componentClassL);
            @SuppressWarnings("unchecked") VM viewM = (VM) wrapper.viewCache().acquireComponentMutView(componentClassM);
            @SuppressWarnings("unchecked") VN viewN = (VN) wrapper.viewCache().acquireComponentMutView(componentClassN);
            @SuppressWarnings("unchecked") VO viewO = (VO) wrapper.viewCache().acquireComponentMutView(componentClassO);
            @SuppressWarnings("unchecked") VP viewP = (VP) wrapper.viewCache().acquireComponentMutView(componentClassP);
            @SuppressWarnings("unchecked") VQ viewQ = (VQ) wrapper.viewCache().acquireComponentMutView(componentClassQ);
            @SuppressWarnings("unchecked") VR viewR = (VR) wrapper.viewCache().acquireComponentMutView(componentClassR);
            @SuppressWarnings("unchecked") VS viewS = (VS) wrapper.viewCache().acquireComponentMutView(componentClassS);
            @SuppressWarnings("unchecked") VT viewT = (VT) wrapper.viewCache().acquireComponentMutView(componentClassT);
            @SuppressWarnings("unchecked") VU viewU = (VU) wrapper.viewCache().acquireComponentMutView(componentClassU);
            @SuppressWarnings("unchecked") VV viewV = (VV) wrapper.viewCache().acquireComponentMutView(componentClassV);

            // Each step moves to the next matched table. The base, count and self values below are
            // only valid until the next step.
            while (flecs_h.ecs_iter_next(iterSegment)) {
               long baseA, baseB, baseC, baseD, baseE, baseF, baseG, baseH, baseI, baseJ, baseK, baseL;
               long baseM, baseN, baseO, baseP, baseQ, baseR, baseS, baseT, baseU, baseV;

               // Field indexes 0 to 21 map to componentClassA to componentClassV in order. The
               // query terms must be declared in that same order, or views will read memory laid
               // out for a different component.
               baseA = flecs_h.ecs_field_w_size(iterSegment, sizeA, (byte) 0).address();
               baseB = flecs_h.ecs_field_w_size(iterSegment, sizeB, (byte) 1).address();
               baseC = flecs_h.ecs_field_w_size(iterSegment, sizeC, (byte) 2).address();
               baseD = flecs_h.ecs_field_w_size(iterSegment, sizeD, (byte) 3).address();
               baseE = flecs_h.ecs_field_w_size(iterSegment, sizeE, (byte) 4).address();
               baseF = flecs_h.ecs_field_w_size(iterSegment, sizeF, (byte) 5).address();
               baseG = flecs_h.ecs_field_w_size(iterSegment, sizeG, (byte) 6).address();
               baseH = flecs_h.ecs_field_w_size(iterSegment, sizeH, (byte) 7).address();
               baseI = flecs_h.ecs_field_w_size(iterSegment, sizeI, (byte) 8).address();
               baseJ = flecs_h.ecs_field_w_size(iterSegment, sizeJ, (byte) 9).address();
               baseK = flecs_h.ecs_field_w_size(iterSegment, sizeK, (byte) 10).address();
               baseL = flecs_h.ecs_field_w_size(iterSegment, sizeL, (byte) 11).address();
               baseM = flecs_h.ecs_field_w_size(iterSegment, sizeM, (byte) 12).address();
               baseN = flecs_h.ecs_field_w_size(iterSegment, sizeN, (byte) 13).address();
               baseO = flecs_h.ecs_field_w_size(iterSegment, sizeO, (byte) 14).address();
               baseP = flecs_h.ecs_field_w_size(iterSegment, sizeP, (byte) 15).address();
               baseQ = flecs_h.ecs_field_w_size(iterSegment, sizeQ, (byte) 16).address();
               baseR = flecs_h.ecs_field_w_size(iterSegment, sizeR, (byte) 17).address();
               baseS = flecs_h.ecs_field_w_size(iterSegment, sizeS, (byte) 18).address();
               baseT = flecs_h.ecs_field_w_size(iterSegment, sizeT, (byte) 19).address();
               baseU = flecs_h.ecs_field_w_size(iterSegment, sizeU, (byte) 20).address();
               baseV = flecs_h.ecs_field_w_size(iterSegment, sizeV, (byte) 21).address();

               // When the iterator reports no table and zero entities, count is forced to 1. The
               // callback then still runs once for a result that is not bound to table rows.
               int count = ecs_iter_t.count(iterSegment);
               if (count == 0 && ecs_iter_t.table(iterSegment).address() == 0) count = 1;

               // A field that is not self comes from a single source other than the matched
               // entities, so it points at one value rather than an array with one element per
               // entity.
               boolean selfA = flecs_h.ecs_field_is_self(iterSegment, (byte) 0);
               boolean selfB = flecs_h.ecs_field_is_self(iterSegment, (byte) 1);
               boolean selfC = flecs_h.ecs_field_is_self(iterSegment, (byte) 2);
               boolean selfD = flecs_h.ecs_field_is_self(iterSegment, (byte) 3);
               boolean selfE = flecs_h.ecs_field_is_self(iterSegment, (byte) 4);
               boolean selfF = flecs_h.ecs_field_is_self(iterSegment, (byte) 5);
               boolean selfG = flecs_h.ecs_field_is_self(iterSegment, (byte) 6);
               boolean selfH = flecs_h.ecs_field_is_self(iterSegment, (byte) 7);
               boolean selfI = flecs_h.ecs_field_is_self(iterSegment, (byte) 8);
               boolean selfJ = flecs_h.ecs_field_is_self(iterSegment, (byte) 9);
               boolean selfK = flecs_h.ecs_field_is_self(iterSegment, (byte) 10);
               boolean selfL = flecs_h.ecs_field_is_self(iterSegment, (byte) 11);
               boolean selfM = flecs_h.ecs_field_is_self(iterSegment, (byte) 12);
               boolean selfN = flecs_h.ecs_field_is_self(iterSegment, (byte) 13);
               boolean selfO = flecs_h.ecs_field_is_self(iterSegment, (byte) 14);
               boolean selfP = flecs_h.ecs_field_is_self(iterSegment, (byte) 15);
               boolean selfQ = flecs_h.ecs_field_is_self(iterSegment, (byte) 16);
               boolean selfR = flecs_h.ecs_field_is_self(iterSegment, (byte) 17);
               boolean selfS = flecs_h.ecs_field_is_self(iterSegment, (byte) 18);
               boolean selfT = flecs_h.ecs_field_is_self(iterSegment, (byte) 19);
               boolean selfU = flecs_h.ecs_field_is_self(iterSegment, (byte) 20);
               boolean selfV = flecs_h.ecs_field_is_self(iterSegment, (byte) 21);

               // Stride 0 keeps a non-self field fixed on its single value. For example, with
               // sizeA = 12 and selfA true, currentA steps through base, base+12, base+24. With
               // selfA false, it stays at base for every entity.
               long strideA = selfA ? sizeA : 0;
               long strideB = selfB ? sizeB : 0;
               long strideC = selfC ? sizeC : 0;
               long strideD = selfD ? sizeD : 0;
               long strideE = selfE ? sizeE : 0;
               long strideF = selfF ? sizeF : 0;
               long strideG = selfG ? sizeG : 0;
               long strideH = selfH ? sizeH : 0;
               long strideI = selfI ? sizeI : 0;
               long strideJ = selfJ ? sizeJ : 0;
               long strideK = selfK ? sizeK : 0;
               long strideL = selfL ? sizeL : 0;
               long strideM = selfM ? sizeM : 0;
               long strideN = selfN ? sizeN : 0;
               long strideO = selfO ? sizeO : 0;
               long strideP = selfP ? sizeP : 0;
               long strideQ = selfQ ? sizeQ : 0;
               long strideR = selfR ? sizeR : 0;
               long strideS = selfS ? sizeS : 0;
               long strideT = selfT ? sizeT : 0;
               long strideU = selfU ? sizeU : 0;
               long strideV = selfV ? sizeV : 0;

               long currentA = baseA, currentB = baseB, currentC = baseC, currentD = baseD;
               long currentE = baseE, currentF = baseF, currentG = baseG, currentH = baseH;
               long currentI = baseI, currentJ = baseJ, currentK = baseK, currentL = baseL;
               long currentM = baseM, currentN = baseN, currentO = baseO, currentP = baseP;
               long currentQ = baseQ, currentR = baseR, currentS = baseS, currentT = baseT;
               long currentU = baseU, currentV = baseV;

               // Non-self views are positioned once per table, because their address does not
               // change between entities. Only self views are moved inside the entity loop.
               if (!selfA) viewA.setBaseAddress(baseA);
               if (!selfB) viewB.setBaseAddress(baseB);
               if (!selfC) viewC.setBaseAddress(baseC);
               if (!selfD) viewD.setBaseAddress(baseD);
               if (!selfE) viewE.setBaseAddress(baseE);
               if (!selfF) viewF.setBaseAddress(baseF);
               if (!selfG) viewG.setBaseAddress(baseG);
               if (!selfH) viewH.setBaseAddress(baseH);
               if (!selfI) viewI.setBaseAddress(baseI);
               if (!selfJ) viewJ.setBaseAddress(baseJ);
               if (!selfK) viewK.setBaseAddress(baseK);
               if (!selfL) viewL.setBaseAddress(baseL);
               if (!selfM) viewM.setBaseAddress(baseM);
               if (!selfN) viewN.setBaseAddress(baseN);
               if (!selfO) viewO.setBaseAddress(baseO);
               if (!selfP) viewP.setBaseAddress(baseP);
               if (!selfQ) viewQ.setBaseAddress(baseQ);
               if (!selfR) viewR.setBaseAddress(baseR);
               if (!selfS) viewS.setBaseAddress(baseS);
               if (!selfT) viewT.setBaseAddress(baseT);
               if (!selfU) viewU.setBaseAddress(baseU);
               if (!selfV) viewV.setBaseAddress(baseV);

               // One callback per entity. All self pointers advance in lockstep, so entity i sees
               // element i of every self field.
               for (int i = 0; i < count; i++) {
                  // The view is repositioned before the callback, so it sees the current entity's
                  // element in place in native memory, not a copy.
                  if (selfA) viewA.setBaseAddress(currentA);
                  if (selfB) viewB.setBaseAddress(currentB);
                  if (selfC) viewC.setBaseAddress(currentC);
                  if (selfD) viewD.setBaseAddress(currentD);
                  if (selfE) viewE.setBaseAddress(currentE);
                  if (selfF) viewF.setBaseAddress(currentF);
                  if (selfG) viewG.setBaseAddress(currentG);
                  if (selfH) viewH.setBaseAddress(currentH);
                  if (selfI) viewI.setBaseAddress(currentI);
                  if (selfJ) viewJ.setBaseAddress(currentJ);
                  if (selfK) viewK.setBaseAddress(currentK);
                  if (selfL) viewL.setBaseAddress(currentL);
                  if (selfM) viewM.setBaseAddress(currentM);
                  if (selfN) viewN.setBaseAddress(currentN);
                  if (selfO) viewO.setBaseAddress(currentO);
                  if (selfP) viewP.setBaseAddress(currentP);
                  if (selfQ) viewQ.setBaseAddress(currentQ);
                  if (selfR) viewR.setBaseAddress(currentR);
                  if (selfS) viewS.setBaseAddress(currentS);
                  if (selfT) viewT.setBaseAddress(currentT);
                  if (selfU) viewU.setBaseAddress(currentU);
                  if (selfV) viewV.setBaseAddress(currentV);

                  callback.accept(viewA, viewB, viewC, viewD, viewE, viewF, viewG, viewH, viewI, viewJ, viewK, viewL,
                          viewM, viewN, viewO, viewP, viewQ, viewR, viewS, viewT, viewU, viewV);

                  // Pointers advance only after the callback returns. The first entity therefore
                  // uses the base address returned by ecs_field_w_size.
                  currentA += strideA; currentB += strideB; currentC += strideC; currentD += strideD;
                  currentE += strideE; currentF += strideF; currentG += strideG; currentH += strideH;
                  currentI += strideI; currentJ += strideJ; currentK += strideK; currentL += strideL;
                  currentM += strideM; currentN += strideN; currentO += strideO; currentP += strideP;
                  currentQ += strideQ; currentR += strideR; currentS += strideS; currentT += strideT;
                  currentU += strideU; currentV += strideV;
               }
            }
         } finally {
            // Runs on normal loop exit and when the callback throws.
            wrapper.viewCache().exitIteration();
         }
      }, this.world.arena());

      // The run action must be stored in the descriptor before build(), which registers the system
      // from desc.
      ecs_system_desc_t.run(this.desc, actionStub);
      return this.build();
   }
}
