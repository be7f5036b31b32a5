package io.github.meltevan.flecs;

import java.lang.foreign.MemorySegment;

/**
 * Base for system builders; it holds the native system descriptor that the view-based run
 * callbacks are written into before the system is built.
 */
public abstract class SystemBuilderBase extends QueryTermBuilder<SystemBuilder> {

  /**
   * Native system descriptor. Its run field must be set before build() is called, or the system is
   * created without this callback.
   */
  protected final MemorySegment desc;

  // Builds a system that calls a 21-component view callback once per matched entity.
  public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, VA extends ComponentView, VB extends ComponentView, VC extends ComponentView,
    VD extends ComponentView, VE extends ComponentView, VF extends ComponentView, VG extends ComponentView, VH extends ComponentView, VI extends ComponentView,
    VJ extends ComponentView, VK extends ComponentView, VL extends ComponentView, VM extends ComponentView, VN extends ComponentView, VO extends ComponentView,
    VP extends ComponentView, VQ extends ComponentView, VR extends ComponentView, VS extends ComponentView, VT extends ComponentView, VU extends ComponentView>
    FlecsSystem eachView(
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
      ComponentView21Callback<VA, VB, VC, VD, VE, VF, VG, VH, VI, VJ, VK, VL, VM, VN, VO, VP, VQ, VR, VS, VT, VU> callback) {
    // Component lookups and sizes are resolved once, when the system is built, not on every run. A
    // class with no registered component fails here rather than inside the native callback.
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

    // Each size is used twice: as the element size passed to ecs_field_w_size and as the
    // per-entity stride for owned fields. It is captured as a final local so the callback reads it
    // without touching the registry.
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


    // The upcall stub is allocated in the world arena, so it stays valid only while that arena is
    // open. A system built here must not run after the arena closes.
    MemorySegment callbackStub = ecs_run_action_t.allocate(iterSegment -> {
      // Views come from the cache of the world reported by this iterator, not from the builder's
      // world. That way each stage uses its own view instances.
      World stageWorld = this.iterFor(iterSegment).world();

      // The enter call is paired with the exit call in the finally block, so the cache leaves
      // iteration mode even when the callback throws.
      stageWorld.viewCache().enterIteration();
      try {
        // Views are acquired once per run call and reused for every entity and every table. A
        // callback must not keep a view after it returns, because its base address is moved to the
        // next entity. The cast to a type variable erases to ComponentView, so a view class that
        // does not match VA only fails inside callback.accept.
        final VA componentViewA = (VA) stageWorld.viewCache().acquireComponentMutView(componentClassA);
        final VB componentViewB = (VB) stageWorld.viewCache().acquireComponentMutView(componentClassB);
        final VC componentViewC = (VC) stageWorld.viewCache().acquireComponentMutView(componentClassC);
        final VD componentViewD = (VD) stageWorld.viewCache().acquireComponentMutView(componentClassD);
        final VE componentViewE = (VE) stageWorld.viewCache().acquireComponentMutView(componentClassE);
        final VF componentViewF = (VF) stageWorld.viewCache().acquireComponentMutView(componentClassF);
        final VG componentViewG = (VG) stageWorld.viewCache().acquireComponentMutView(componentClassG);
        final VH componentViewH = (VH) stageWorld.viewCache().acquireComponentMutView(componentClassH);
        final VI componentViewI = (VI) stageWorld.viewCache().acquireComponentMutView(componentClassI);
        final VJ componentViewJ = (VJ) stageWorld.viewCache().acquireComponentMutView(componentClassJ);
        final VK componentViewK = (VK) stageWorld.viewCache().acquireComponentMutView(componentClassK);
        final VL componentViewL = (VL) stageWorld.viewCache().acquireComponentMutView(componentClassL);
        final VM componentViewM = (VM) stageWorld.viewCache().acquireComponentMutView(componentClassM);
        final VN componentViewN = (VN) stageWorld.viewCache().acquireComponentMutView(componentClassN);
        final VO componentViewO = (VO) stageWorld.viewCache().acquireComponentMutView(componentClassO);
        final VP componentViewP = (VP) stageWorld.viewCache().acquireComponentMutView(componentClassP);
        final VQ componentViewQ = (VQ) stageWorld.viewCache().acquireComponentMutView(componentClassQ);
        final VR componentViewR = (VR) stageWorld.viewCache().acquireComponentMutView(componentClassR);
        final VS componentViewS = (VS) stageWorld.viewCache().acquireComponentMutView(componentClassS);
        final VT componentViewT = (VT) stageWorld.viewCache().acquireComponentMutView(componentClassT);
        final VU componentViewU = (VU) stageWorld.viewCache().acquireComponentMutView(componentClassU);

        // As a run action, this callback drives iteration itself. Each ecs_iter_next step yields
        // one batch of matched entities, and the loop ends when it returns false.
        while (flecs_h.ecs_iter_next(iterSegment)) {
          // Field indices 0 to 20 are tied to A to U in order, so the query terms must have been
          // added in that same order. Reordering either side makes a view read another component's
          // memory with the wrong size.
          final long baseA = flecs_h.ecs_field_w_size(iterSegment, sizeA, (byte) 0).address();
          final long baseB = flecs_h.ecs_field_w_size(iterSegment, sizeB, (byte) 1).address();
          final long baseC = flecs_h.ecs_field_w_size(iterSegment, sizeC, (byte) 2).address();
          final long baseD = flecs_h.ecs_field_w_size(iterSegment, sizeD, (byte) 3).address();
          final long baseE = flecs_h.ecs_field_w_size(iterSegment, sizeE, (byte) 4).address();
          final long baseF = flecs_h.ecs_field_w_size(iterSegment, sizeF, (byte) 5).address();
          final long baseG = flecs_h.ecs_field_w_size(iterSegment, sizeG, (byte) 6).address();
          final long baseH = flecs_h.ecs_field_w_size(iterSegment, sizeH, (byte) 7).address();
          final long baseI = flecs_h.ecs_field_w_size(iterSegment, sizeI, (byte) 8).address();
          final long baseJ = flecs_h.ecs_field_w_size(iterSegment, sizeJ, (byte) 9).address();
          final long baseK = flecs_h.ecs_field_w_size(iterSegment, sizeK, (byte) 10).address();
          final long baseL = flecs_h.ecs_field_w_size(iterSegment, sizeL, (byte) 11).address();
          final long baseM = flecs_h.ecs_field_w_size(iterSegment, sizeM, (byte) 12).address();
          final long baseN = flecs_h.ecs_field_w_size(iterSegment, sizeN, (byte) 13).address();
          final long baseO = flecs_h.ecs_field_w_size(iterSegment, sizeO, (byte) 14).address();
          final long baseP = flecs_h.ecs_field_w_size(iterSegment, sizeP, (byte) 15).address();
          final long baseQ = flecs_h.ecs_field_w_size(iterSegment, sizeQ, (byte) 16).address();
          final long baseR = flecs_h.ecs_field_w_size(iterSegment, sizeR, (byte) 17).address();
          final long baseS = flecs_h.ecs_field_w_size(iterSegment, sizeS, (byte) 18).address();
          final long baseT = flecs_h.ecs_field_w_size(iterSegment, sizeT, (byte) 19).address();
          final long baseU = flecs_h.ecs_field_w_size(iterSegment, sizeU, (byte) 20).address();

          // The count is the number of entities in the current batch. The callback runs once for
          // each of them.
          int count = ecs_iter_t.count(iterSegment);
          // An iteration without a table and without entities still runs the callback once.
          if (count == 0 && ecs_iter_t.table(iterSegment).address() == MemorySegment.NULL.address()) {
            count = 1;
          }

          // Cache is_self on the stack to avoid re-deref iterSegment during loop.
          final boolean isSelfA = flecs_h.ecs_field_is_self(iterSegment, (byte) 0);
          final boolean isSelfB = flecs_h.ecs_field_is_self(iterSegment, (byte) 1);
          final boolean isSelfC = flecs_h.ecs_field_is_self(iterSegment, (byte) 2);
          final boolean isSelfD = flecs_h.ecs_field_is_self(iterSegment, (byte) 3);
          final boolean isSelfE = flecs_h.ecs_field_is_self(iterSegment, (byte) 4);
          final boolean isSelfF = flecs_h.ecs_field_is_self(iterSegment, (byte) 5);
          final boolean isSelfG = flecs_h.ecs_field_is_self(iterSegment, (byte) 6);
          final boolean isSelfH = flecs_h.ecs_field_is_self(iterSegment, (byte) 7);
          final boolean isSelfI = flecs_h.ecs_field_is_self(iterSegment, (byte) 8);
          final boolean isSelfJ = flecs_h.ecs_field_is_self(iterSegment, (byte) 9);
          final boolean isSelfK = flecs_h.ecs_field_is_self(iterSegment, (byte) 10);
          final boolean isSelfL = flecs_h.ecs_field_is_self(iterSegment, (byte) 11);
          final boolean isSelfM = flecs_h.ecs_field_is_self(iterSegment, (byte) 12);
          final boolean isSelfN = flecs_h.ecs_field_is_self(iterSegment, (byte) 13);
          final boolean isSelfO = flecs_h.ecs_field_is_self(iterSegment, (byte) 14);
          final boolean isSelfP = flecs_h.ecs_field_is_self(iterSegment, (byte) 15);
          final boolean isSelfQ = flecs_h.ecs_field_is_self(iterSegment, (byte) 16);
          final boolean isSelfR = flecs_h.ecs_field_is_self(iterSegment, (byte) 17);
          final boolean isSelfS = flecs_h.ecs_field_is_self(iterSegment, (byte) 18);
          final boolean isSelfT = flecs_h.ecs_field_is_self(iterSegment, (byte) 19);
          final boolean isSelfU = flecs_h.ecs_field_is_self(iterSegment, (byte) 20);

          // Cache stride on the stack.
          final long strideA = isSelfA ? sizeA : 0L;
          // The current address starts at the field base. For an owned field it advances by the
          // component size per entity: with sizeA = 12, entity 2 is at baseA + 24. A shared field
          // has stride 0, so every entity sees baseA.
          long currentA = baseA;
          if (!isSelfA) componentViewA.setBaseAddress(baseA); // Shared → 1x initially.
          final long strideB = isSelfB ? sizeB : 0L;
          long currentB = baseB;
          if (!isSelfB) componentViewB.setBaseAddress(baseB); // Shared → 1x initially.
          final long strideC = isSelfC ? sizeC : 0L;
          long currentC = baseC;
          if (!isSelfC) componentViewC.setBaseAddress(baseC); // Shared → 1x initially.
          final long strideD = isSelfD ? sizeD : 0L;
          long currentD = baseD;
          if (!isSelfD) componentViewD.setBaseAddress(baseD); // Shared → 1x initially.
          final long strideE = isSelfE ? sizeE : 0L;
          long currentE = baseE;
          if (!isSelfE) componentViewE.setBaseAddress(baseE); // Shared → 1x initially.
          final long strideF = isSelfF ? sizeF : 0L;
          long currentF = baseF;
          if (!isSelfF) componentViewF.setBaseAddress(baseF); // Shared → 1x initially.
          final long strideG = isSelfG ? sizeG : 0L;
          long currentG = baseG;
          if (!isSelfG) componentViewG.setBaseAddress(baseG); // Shared → 1x initially.
          final long strideH = isSelfH ? sizeH : 0L;
          long currentH = baseH;
          if (!isSelfH) componentViewH.setBaseAddress(baseH); // Shared → 1x initially.
          final long strideI = isSelfI ? sizeI : 0L;
          long currentI = baseI;
          if (!isSelfI) componentViewI.setBaseAddress(baseI); // Shared → 1x initially.
          final long strideJ = isSelfJ ? sizeJ : 0L;
          long currentJ = baseJ;
          if (!isSelfJ) componentViewJ.setBaseAddress(baseJ); // Shared → 1x initially.
          final long strideK = isSelfK ? sizeK : 0L;
          long currentK = baseK;
          if (!isSelfK) componentViewK.setBaseAddress(baseK); // Shared → 1x initially.
          final long strideL = isSelfL ? sizeL : 0L;
          long currentL = baseL;
          if (!isSelfL) componentViewL.setBaseAddress(baseL); // Shared → 1x initially.
          final long strideM = isSelfM ? sizeM : 0L;
          long currentM = baseM;
          if (!isSelfM) componentViewM.setBaseAddress(baseM); // Shared → 1x initially.
          final long strideN = isSelfN ? sizeN : 0L;
          long currentN = baseN;
          if (!isSelfN) componentViewN.setBaseAddress(baseN); // Shared → 1x initially.
          final long strideO = isSelfO ? sizeO : 0L;
          long currentO = baseO;
          if (!isSelfO) componentViewO.setBaseAddress(baseO); // Shared → 1x initially.
          final long strideP = isSelfP ? sizeP : 0L;
          long currentP = baseP;
          if (!isSelfP) componentViewP.setBaseAddress(baseP); // Shared → 1x initially.
          final long strideQ = isSelfQ ? sizeQ : 0L;
          long currentQ = baseQ;
          if (!isSelfQ) componentViewQ.setBaseAddress(baseQ); // Shared → 1x initially.
          final long strideR = isSelfR ? sizeR : 0L;
          long currentR = baseR;
          if (!isSelfR) componentViewR.setBaseAddress(baseR); // Shared → 1x initially.
          final long strideS = isSelfS ? sizeS : 0L;
          long currentS = baseS;
          if (!isSelfS) componentViewS.setBaseAddress(baseS); // Shared → 1x initially.
          final long strideT = isSelfT ? sizeT : 0L;
          long currentT = baseT;
          if (!isSelfT) componentViewT.setBaseAddress(baseT); // Shared → 1x initially.
          final long strideU = isSelfU ? sizeU : 0L;
          long currentU = baseU;
          if (!isSelfU) componentViewU.setBaseAddress(baseU); // Shared → 1x initially.

          // Only owned fields are re-pointed per entity. Shared fields were pointed once above and
          // keep that address for the whole table.
          for (int i = 0; i < count; i++) {
            if (isSelfA) {
              componentViewA.setBaseAddress(currentA);
            }
            if (isSelfB) {
              componentViewB.setBaseAddress(currentB);
            }
            if (isSelfC) {
              componentViewC.setBaseAddress(currentC);
            }
            if (isSelfD) {
              componentViewD.setBaseAddress(currentD);
            }
            if (isSelfE) {
              componentViewE.setBaseAddress(currentE);
            }
            if (isSelfF) {
              componentViewF.setBaseAddress(currentF);
            }
            if (isSelfG) {
              componentViewG.setBaseAddress(currentG);
            }
            if (isSelfH) {
              componentViewH.setBaseAddress(currentH);
            }
            if (isSelfI) {
              componentViewI.setBaseAddress(currentI);
            }
            if (isSelfJ) {
              componentViewJ.setBaseAddress(currentJ);
            }
            if (isSelfK) {
              componentViewK.setBaseAddress(currentK);
            }
            if (isSelfL) {
              componentViewL.setBaseAddress(currentL);
            }
            if (isSelfM) {
              componentViewM.setBaseAddress(currentM);
            }
            if (isSelfN) {
              componentViewN.setBaseAddress(currentN);
            }
            if (isSelfO) {
              componentViewO.setBaseAddress(currentO);
            }
            if (isSelfP) {
              componentViewP.setBaseAddress(currentP);
            }
            if (isSelfQ) {
              componentViewQ.setBaseAddress(currentQ);
            }
            if (isSelfR) {
              componentViewR.setBaseAddress(currentR);
            }
            if (isSelfS) {
              componentViewS.setBaseAddress(currentS);
            }
            if (isSelfT) {
              componentViewT.setBaseAddress(currentT);
            }
            if (isSelfU) {
              componentViewU.setBaseAddress(currentU);
            }
            // The same 21 view objects are passed on every call; only their base addresses differ.
            // Views are acquired as mutable, so writes through them change component memory
            // directly.
            callback.accept(componentViewA, componentViewB, componentViewC, componentViewD, componentViewE, componentViewF, componentViewG, componentViewH, componentViewI, componentViewJ, componentViewK, componentViewL, componentViewM, componentViewN, componentViewO, componentViewP, componentViewQ, componentViewR, componentViewS, componentViewT, componentViewU);

            // The addresses advance only after the callback returns, so the callback always sees
            // the entity at index i. A stride of 0 leaves shared fields in place.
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
          }
        }
      } finally {
        // Runs on normal exit and when the callback or the iterator throws, so the matching
        // enterIteration is never left open.
        stageWorld.viewCache().exitIteration();
      }
    }, this.world.arena());

    // The callback is installed as the descriptor's run action rather than a per-entity callback,
    // because it performs the ecs_iter_next loop itself.
    ecs_system_desc_t.run(this.desc, callbackStub);
    // build() reads the descriptor, so the run action must be written before this call.
    return this.build();
  }

}
