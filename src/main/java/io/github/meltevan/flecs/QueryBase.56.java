package io.github.meltevan.flecs;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;

/**
 * Base for query wrappers. It holds the owning world and the native query handle that every
 * iteration passes to flecs_h.ecs_query_iter.
 */
public abstract class QueryBase {
  protected final World world;
  protected final MemorySegment querySeg;

  // Runs the query over eighteen component types, binds each component view to its column
  // data for every matched table, and calls the callback once per entity in the iteration.
  // Fields that are not owned by the entity (not "self") keep a fixed address for the whole table.
  public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R,
          VA extends ComponentView, VB extends ComponentView, VC extends ComponentView,
          VD extends ComponentView, VE extends ComponentView, VF extends ComponentView, VG extends ComponentView,
          VH extends ComponentView, VI extends ComponentView, VJ extends ComponentView, VK extends ComponentView,
          VL extends ComponentView, VM extends ComponentView, VN extends ComponentView, VO extends ComponentView,
          VP extends ComponentView, VQ extends ComponentView, VR extends ComponentView> void eachView(
          final Class<A> componentClassA,
          final Class<B> componentClassB,
          final Class<C> componentClassC,
          final Class<D> componentClassD,
          final Class<E> componentClassE,
          final Class<F> componentClassF,
          final Class<G> componentClassG,
          final Class<H> componentClassH,
          final Class<I> componentClassI,
          final Class<J> componentClassJ,
          final Class<K> componentClassK,
          final Class<L> componentClassL,
          final Class<M> componentClassM,
          final Class<N> componentClassN,
          final Class<O> componentClassO,
          final Class<P> componentClassP,
          final Class<Q> componentClassQ,
          final Class<R> componentClassR,
          final ComponentView18WithIterCallback<VA, VB, VC, VD, VE, VF, VG, VH, VI, VJ, VK, VL, VM, VN, VO, VP, VQ, VR> callback) {
    // This check comes before any native call, so a destroyed query fails here and never hands a
    // stale querySeg to the iterator.
    this.checkDestroyed();

    // The iterator struct is allocated in this confined arena and freed when the try block ends.
    // The callback must not keep the Iter or the views past this method, and must run on the
    // calling thread.
    try (Arena tmpArena = Arena.ofConfined()) {
      final MemorySegment iterSeg = flecs_h.ecs_query_iter(tmpArena, this.world.worldSeg(), this.querySeg);
      // A zero address means no iterator was created. Stop before ecs_iter_next reads it.
      if (iterSeg.address() == 0) {
        throw new IllegalStateException("ecs_query_iter returned a null iterator");
      }

      // Components are resolved before enterIteration. If a class is not registered and this
      // throws, the view cache has not been touched and needs no exitIteration.
      final Component<?> componentA = this.world.componentRegistry().getComponent(componentClassA);
      final Component<?> componentB = this.world.componentRegistry().getComponent(componentClassB);
      final Component<?> componentC = this.world.componentRegistry().getComponent(componentClassC);
      final Component<?> componentD = this.world.componentRegistry().getComponent(componentClassD);
      final Component<?> componentE = this.world.componentRegistry().getComponent(componentClassE);
      final Component<?> componentF = this.world.componentRegistry().getComponent(componentClassF);
      final Component<?> componentG = this.world.componentRegistry().getComponent(componentClassG);
      final Component<?> componentH = this.world.componentRegistry().getComponent(componentClassH);
      final Component<?> componentI = this.world.componentRegistry().getComponent(componentClassI);
      final Component<?> componentJ = this.world.componentRegistry().getComponent(componentClassJ);
      final Component<?> componentK = this.world.componentRegistry().getComponent(componentClassK);
      final Component<?> componentL = this.world.componentRegistry().getComponent(componentClassL);
      final Component<?> componentM = this.world.componentRegistry().getComponent(componentClassM);
      final Component<?> componentN = this.world.componentRegistry().getComponent(componentClassN);
      final Component<?> componentO = this.world.componentRegistry().getComponent(componentClassO);
      final Component<?> componentP = this.world.componentRegistry().getComponent(componentClassP);
      final Component<?> componentQ = this.world.componentRegistry().getComponent(componentClassQ);
      final Component<?> componentR = this.world.componentRegistry().getComponent(componentClassR);

      // Each size is both the size checked by ecs_field_w_size and the byte stride between
      // consecutive entities of a self field.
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

      // This is always balanced by exitIteration in the finally block below, so the cache leaves
      // iteration mode even if acquiring a view or the callback throws.
      this.world.viewCache().enterIteration();

      try {
        // Each view object is acquired once and reused for every entity of every table; only its
        // base address changes. A callback that keeps a view sees it move to the next entity.
        @SuppressWarnings("unchecked") final VA componentViewA = (VA) this.world.viewCache().acquireComponentMutView(componentClassA);
        @SuppressWarnings("unchecked") final VB componentViewB = (VB) this.world.viewCache().acquireComponentMutView(componentClassB);
        @SuppressWarnings("unchecked") final VC componentViewC = (VC) this.world.viewCache().acquireComponentMutView(componentClassC);
        @SuppressWarnings("unchecked") final VD componentViewD = (VD) this.world.viewCache().acquireComponentMutView(componentClassD);
        @SuppressWarnings("unchecked") final VE componentViewE = (VE) this.world.viewCache().acquireComponentMutView(componentClassE);
        @SuppressWarnings("unchecked") final VF componentViewF = (VF) this.world.viewCache().acquireComponentMutView(componentClassF);
        @SuppressWarnings("unchecked") final VG componentViewG = (VG) this.world.viewCache().acquireComponentMutView(componentClassG);
        @SuppressWarnings("unchecked") final VH componentViewH = (VH) this.world.viewCache().acquireComponentMutView(componentClassH);
        @SuppressWarnings("unchecked") final VI componentViewI = (VI) this.world.viewCache().acquireComponentMutView(componentClassI);
        @SuppressWarnings("unchecked") final VJ componentViewJ = (VJ) this.world.viewCache().acquireComponentMutView(componentClassJ);
        @SuppressWarnings("unchecked") final VK componentViewK = (VK) this.world.viewCache().acquireComponentMutView(componentClassK);
        @SuppressWarnings("unchecked") final VL componentViewL = (VL) this.world.viewCache().acquireComponentMutView(componentClassL);
        @SuppressWarnings("unchecked") final VM componentViewM = (VM) this.world.viewCache().acquireComponentMutView(componentClassM);
        @SuppressWarnings("unchecked") final VN componentViewN = (VN) this.world.viewCache().acquireComponentMutView(componentClassN);
        @SuppressWarnings("unchecked") final VO componentViewO = (VO) this.world.viewCache().acquireComponentMutView(componentClassO);
        @SuppressWarnings("unchecked") final VP componentViewP = (VP) this.world.viewCache().acquireComponentMutView(componentClassP);
        @SuppressWarnings("unchecked") final VQ componentViewQ = (VQ) this.world.viewCache().acquireComponentMutView(componentClassQ);
        @SuppressWarnings("unchecked") final VR componentViewR = (VR) this.world.viewCache().acquireComponentMutView(componentClassR);

        // One Iter is shared by all tables. setIterSeg refreshes it after every ecs_iter_next,
        // before the callback can read it.
        final Iter iter = new Iter(iterSeg, this.world);

        while (flecs_h.ecs_iter_next(iterSeg)) {
          iter.setIterSeg(iterSeg);

          // The field index is the position of the type in this call, A=0 through R=17. The
          // query's terms must be declared in the same order, or a view gets another component's
          // column.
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
          // The count can be 0. Then no callback runs for this table, although the non-self views
          // were already rebased.
          final int count = ecs_iter_t.count(iterSeg);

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

          // A self field steps by its size per entity. A non-self field steps by 0, so every
          // entity in the table reads the same address. Example: sizeA=12 and baseA=0x1000 put
          // entity i=2 at 0x1000+2*12=0x1018.
          final long stepA = isSelfA ? sizeA : 0;
          long cursorA = baseA;
          // A non-self field's address is fixed for the table, so it is set once here rather than
          // once per entity in the loop.
          if (!isSelfA) {
            componentViewA.setBaseAddress(baseA);
          }

          final long stepB = isSelfB ? sizeB : 0;
          long cursorB = baseB;
          if (!isSelfB) {
            componentViewB.setBaseAddress(baseB);
          }

          final long stepC = isSelfC ? sizeC : 0;
          long cursorC = baseC;
          if (!isSelfC) {
            componentViewC.setBaseAddress(baseC);
          }

          final long stepD = isSelfD ? sizeD : 0;
          long cursorD = baseD;
          if (!isSelfD) {
            componentViewD.setBaseAddress(baseD);
          }

          final long stepE = isSelfE ? sizeE : 0;
          long cursorE = baseE;
          if (!isSelfE) {
            componentViewE.setBaseAddress(baseE);
          }

          final long stepF = isSelfF ? sizeF : 0;
          long cursorF = baseF;
          if (!isSelfF) {
            componentViewF.setBaseAddress(baseF);
          }

          final long stepG = isSelfG ? sizeG : 0;
          long cursorG = baseG;
          if (!isSelfG) {
            componentViewG.setBaseAddress(baseG);
          }

          final long stepH = isSelfH ? sizeH : 0;
          long cursorH = baseH;
          if (!isSelfH) {
            componentViewH.setBaseAddress(baseH);
          }

          final long stepI = isSelfI ? sizeI : 0;
          long cursorI = baseI;
          if (!isSelfI) {
            componentViewI.setBaseAddress(baseI);
          }

          final long stepJ = isSelfJ ? sizeJ : 0;
          long cursorJ = baseJ;
          if (!isSelfJ) {
            componentViewJ.setBaseAddress(baseJ);
          }

          final long stepK = isSelfK ? sizeK : 0;
          long cursorK = baseK;
          if (!isSelfK) {
            componentViewK.setBaseAddress(baseK);
          }

          final long stepL = isSelfL ? sizeL : 0;
          long cursorL = baseL;
          if (!isSelfL) {
            componentViewL.setBaseAddress(baseL);
          }

          final long stepM = isSelfM ? sizeM : 0;
          long cursorM = baseM;
          if (!isSelfM) {
            componentViewM.setBaseAddress(baseM);
          }

          final long stepN = isSelfN ? sizeN : 0;
          long cursorN = baseN;
          if (!isSelfN) {
            componentViewN.setBaseAddress(baseN);
          }

          final long stepO = isSelfO ? sizeO : 0;
          long cursorO = baseO;
          if (!isSelfO) {
            componentViewO.setBaseAddress(baseO);
          }

          final long stepP = isSelfP ? sizeP : 0;
          long cursorP = baseP;
          if (!isSelfP) {
            componentViewP.setBaseAddress(baseP);
          }

          final long stepQ = isSelfQ ? sizeQ : 0;
          long cursorQ = baseQ;
          if (!isSelfQ) {
            componentViewQ.setBaseAddress(baseQ);
          }

          final long stepR = isSelfR ? sizeR : 0;
          long cursorR = baseR;
          if (!isSelfR) {
            componentViewR.setBaseAddress(baseR);
          }

          // Self views must be rebased to the current row before the callback; otherwise they
          // still point at the previous entity, or at the last row of the previous table.
          for (int i = 0; i < count; i++) {
            if (isSelfA) {
              componentViewA.setBaseAddress(cursorA);
            }
            if (isSelfB) {
              componentViewB.setBaseAddress(cursorB);
            }
            if (isSelfC) {
              componentViewC.setBaseAddress(cursorC);
            }
            if (isSelfD) {
              componentViewD.setBaseAddress(cursorD);
            }
            if (isSelfE) {
              componentViewE.setBaseAddress(cursorE);
            }
            if (isSelfF) {
              componentViewF.setBaseAddress(cursorF);
            }
            if (isSelfG) {
              componentViewG.setBaseAddress(cursorG);
            }
            if (isSelfH) {
              componentViewH.setBaseAddress(cursorH);
            }
            if (isSelfI) {
              componentViewI.setBaseAddress(cursorI);
            }
            if (isSelfJ) {
              componentViewJ.setBaseAddress(cursorJ);
            }
            if (isSelfK) {
              componentViewK.setBaseAddress(cursorK);
            }
            if (isSelfL) {
              componentViewL.setBaseAddress(cursorL);
            }
            if (isSelfM) {
              componentViewM.setBaseAddress(cursorM);
            }
            if (isSelfN) {
              componentViewN.setBaseAddress(cursorN);
            }
            if (isSelfO) {
              componentViewO.setBaseAddress(cursorO);
            }
            if (isSelfP) {
              componentViewP.setBaseAddress(cursorP);
            }
            if (isSelfQ) {
              componentViewQ.setBaseAddress(cursorQ);
            }
            if (isSelfR) {
              componentViewR.setBaseAddress(cursorR);
            }

            // The index i is the row within the current table, not a running count across tables.
            // It restarts at 0 for each ecs_iter_next.
            callback.accept(iter, i, componentViewA, componentViewB, componentViewC, componentViewD, componentViewE, componentViewF,
                            componentViewG, componentViewH, componentViewI, componentViewJ, componentViewK, componentViewL,
                            componentViewM, componentViewN, componentViewO, componentViewP, componentViewQ, componentViewR);

            // Cursors advance only after the callback, so row i is read at base + i * size. A
            // non-self cursor adds 0 and never leaves its base.
            cursorA += stepA;
            cursorB += stepB;
            cursorC += stepC;
            cursorD += stepD;
            cursorE += stepE;
            cursorF += stepF;
            cursorG += stepG;
            cursorH += stepH;
            cursorI += stepI;
            cursorJ += stepJ;
            cursorK += stepK;
            cursorL += stepL;
            cursorM += stepM;
            cursorN += stepN;
            cursorO += stepO;
            cursorP += stepP;
            cursorQ += stepQ;
            cursorR += stepR;
          }
        }
      } finally {
        // This runs before the arena is closed, since the finally block is nested inside the
        // try-with-resources.
        this.world.viewCache().exitIteration();
      }
    }
  }
}
