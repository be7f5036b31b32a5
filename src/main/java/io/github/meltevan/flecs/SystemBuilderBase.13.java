package io.github.meltevan.flecs;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;

public abstract class SystemBuilderBase extends QueryTermBuilder<SystemBuilder> {

  protected final MemorySegment desc;

  // Registers a run callback over ten components that hands each entity id and its component views to the callback.
  public <A, B, C, D, E, F, G, H, I, J,
    VA extends ComponentView, VB extends ComponentView, VC extends ComponentView, VD extends ComponentView, VE extends ComponentView,
    VF extends ComponentView, VG extends ComponentView, VH extends ComponentView, VI extends ComponentView, VJ extends ComponentView>
  FlecsSystem eachView(
      Class<A> componentClassA, Class<B> componentClassB, Class<C> componentClassC, Class<D> componentClassD, Class<E> componentClassE,
      Class<F> componentClassF, Class<G> componentClassG, Class<H> componentClassH, Class<I> componentClassI, Class<J> componentClassJ,
      ComponentView10WithEntityCallback<VA, VB, VC, VD, VE, VF, VG, VH, VI, VJ> callback) {

    // Components are resolved once when the system is registered, not on each run. The lambda
    // captures the classes and sizes.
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

    // Sizes are read eagerly so the stub never goes back to the registry while iterating.
    long baseSizeA = componentA.size();
    long baseSizeB = componentB.size();
    long baseSizeC = componentC.size();
    long baseSizeD = componentD.size();
    long baseSizeE = componentE.size();
    long baseSizeF = componentF.size();
    long baseSizeG = componentG.size();
    long baseSizeH = componentH.size();
    long baseSizeI = componentI.size();
    long baseSizeJ = componentJ.size();

    // The upcall stub is allocated in the world's arena, so it stays callable for as long as that
    // arena is open. As a run action it drives the iteration itself rather than being called once
    // per entity.
    MemorySegment callbackStub = ecs_run_action_t.allocate((segment) -> {
      World localWorld = iterFor(segment).world();
      // Entering and exiting the view cache are paired through the finally block, so the cache is
      // left even when the callback throws mid-table.
      localWorld.viewCache().enterIteration();
      try {
        // Each view is acquired once per run and reused for every table and row. Only its base
        // address changes, so a view kept after accept returns points at whatever row was set
        // last.
        VA viewA = (VA) localWorld.viewCache().acquireComponentMutView(componentClassA);
        VB viewB = (VB) localWorld.viewCache().acquireComponentMutView(componentClassB);
        VC viewC = (VC) localWorld.viewCache().acquireComponentMutView(componentClassC);
        VD viewD = (VD) localWorld.viewCache().acquireComponentMutView(componentClassD);
        VE viewE = (VE) localWorld.viewCache().acquireComponentMutView(componentClassE);
        VF viewF = (VF) localWorld.viewCache().acquireComponentMutView(componentClassF);
        VG viewG = (VG) localWorld.viewCache().acquireComponentMutView(componentClassG);
        VH viewH = (VH) localWorld.viewCache().acquireComponentMutView(componentClassH);
        VI viewI = (VI) localWorld.viewCache().acquireComponentMutView(componentClassI);
        VJ viewJ = (VJ) localWorld.viewCache().acquireComponentMutView(componentClassJ);

        // Each pass handles one table or batch. When the query matches nothing, no view is ever
        // pointed at component data.
        while(flecs_h.ecs_iter_next(segment)) {
          var entities = ecs_iter_t.entities(segment);
          // Field indices 0 through 9 are read as components A through J, so the query's terms
          // must be in that same order. The size passed must be the registered size of the
          // component at that index.
          long ptrA = flecs_h.ecs_field_w_size(segment, baseSizeA, (byte)0).address();
          long ptrB = flecs_h.ecs_field_w_size(segment, baseSizeB, (byte)1).address();
          long ptrC = flecs_h.ecs_field_w_size(segment, baseSizeC, (byte)2).address();
          long ptrD = flecs_h.ecs_field_w_size(segment, baseSizeD, (byte)3).address();
          long ptrE = flecs_h.ecs_field_w_size(segment, baseSizeE, (byte)4).address();
          long ptrF = flecs_h.ecs_field_w_size(segment, baseSizeF, (byte)5).address();
          long ptrG = flecs_h.ecs_field_w_size(segment, baseSizeG, (byte)6).address();
          long ptrH = flecs_h.ecs_field_w_size(segment, baseSizeH, (byte)7).address();
          long ptrI = flecs_h.ecs_field_w_size(segment, baseSizeI, (byte)8).address();
          long ptrJ = flecs_h.ecs_field_w_size(segment, baseSizeJ, (byte)9).address();
          int count = ecs_iter_t.count(segment);

          // Whether a field is owned is checked per batch, because the same term can be owned in
          // one table and shared in another within a single run.
          boolean selfA = flecs_h.ecs_field_is_self(segment, (byte) 0), selfB = flecs_h.ecs_field_is_self(segment, (byte) 1),
                  selfC = flecs_h.ecs_field_is_self(segment, (byte) 2), selfD = flecs_h.ecs_field_is_self(segment, (byte) 3),
                  selfE = flecs_h.ecs_field_is_self(segment, (byte) 4), selfF = flecs_h.ecs_field_is_self(segment, (byte) 5),
                  selfG = flecs_h.ecs_field_is_self(segment, (byte) 6), selfH = flecs_h.ecs_field_is_self(segment, (byte) 7),
                  selfI = flecs_h.ecs_field_is_self(segment, (byte) 8), selfJ = flecs_h.ecs_field_is_self(segment, (byte) 9);

          // Shared (non-self) fields keep a fixed address; owned fields advance by the component size per entity.
          long stepA = selfA ? baseSizeA : 0, stepB = selfB ? baseSizeB : 0, stepC = selfC ? baseSizeC : 0, stepD = selfD ? baseSizeD : 0, stepE = selfE ? baseSizeE : 0,
               stepF = selfF ? baseSizeF : 0, stepG = selfG ? baseSizeG : 0, stepH = selfH ? baseSizeH : 0, stepI = selfI ? baseSizeI : 0, stepJ = selfJ ? baseSizeJ : 0;

          // Owned pointers advance per row. For a 12-byte owned component at base P, rows 0, 1 and
          // 2 see P, P+12 and P+24.
          long currentA = ptrA, currentB = ptrB, currentC = ptrC, currentD = ptrD, currentE = ptrE;
          long currentF = ptrF, currentG = ptrG, currentH = ptrH, currentI = ptrI, currentJ = ptrJ;

          // Shared fields point at a single value for the whole batch, so they are set once here
          // rather than inside the row loop. This runs even when count is 0.
          if(!selfA) viewA.setBaseAddress(ptrA); if(!selfB) viewB.setBaseAddress(ptrB); if(!selfC) viewC.setBaseAddress(ptrC);
          if(!selfD) viewD.setBaseAddress(ptrD); if(!selfE) viewE.setBaseAddress(ptrE); if(!selfF) viewF.setBaseAddress(ptrF);
          if(!selfG) viewG.setBaseAddress(ptrG); if(!selfH) viewH.setBaseAddress(ptrH); if(!selfI) viewI.setBaseAddress(ptrI);
          if(!selfJ) viewJ.setBaseAddress(ptrJ);

          for(int i = 0; i < count; i++) {
            // The entity id is read as a 64-bit value from the iterator's entity array at row i.
            long entityId = entities.getAtIndex(ValueLayout.JAVA_LONG, i);
            // Owned views are re-pointed before each callback, so the callback always sees row i.
            if(selfA) viewA.setBaseAddress(currentA);
            if(selfB) viewB.setBaseAddress(currentB);
            if(selfC) viewC.setBaseAddress(currentC);
            if(selfD) viewD.setBaseAddress(currentD);
            if(selfE) viewE.setBaseAddress(currentE);
            if(selfF) viewF.setBaseAddress(currentF);
            if(selfG) viewG.setBaseAddress(currentG);
            if(selfH) viewH.setBaseAddress(currentH);
            if(selfI) viewI.setBaseAddress(currentI);
            if(selfJ) viewJ.setBaseAddress(currentJ);

            callback.accept(entityId, viewA, viewB, viewC, viewD, viewE, viewF, viewG, viewH, viewI, viewJ);

            // Steps are added after the callback. A shared field has a step of 0, so its address
            // stays fixed.
            currentA += stepA; currentB += stepB; currentC += stepC; currentD += stepD; currentE += stepE;
            currentF += stepF; currentG += stepG; currentH += stepH; currentI += stepI; currentJ += stepJ;
          }
        }
      } finally {
        localWorld.viewCache().exitIteration();
      }
    }, world.arena());

    // The run stub must be stored in the descriptor before build, or the system is created without
    // it.
    ecs_system_desc_t.run(this.desc, callbackStub);
    return this.build();
  }

  // Registers a run callback over ten components that hands the iterator, row index and component views to the callback.
  public <A, B, C, D, E, F, G, H, I, J,
    VA extends ComponentView, VB extends ComponentView, VC extends ComponentView, VD extends ComponentView, VE extends ComponentView,
    VF extends ComponentView, VG extends ComponentView, VH extends ComponentView, VI extends ComponentView, VJ extends ComponentView>
  FlecsSystem eachView(
      Class<A> componentClassA, Class<B> componentClassB, Class<C> componentClassC, Class<D> componentClassD, Class<E> componentClassE,
      Class<F> componentClassF, Class<G> componentClassG, Class<H> componentClassH, Class<I> componentClassI, Class<J> componentClassJ,
      ComponentView10WithIterCallback<VA, VB, VC, VD, VE, VF, VG, VH, VI, VJ> callback) {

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

    long baseSizeA = componentA.size();
    long baseSizeB = componentB.size();
    long baseSizeC = componentC.size();
    long baseSizeD = componentD.size();
    long baseSizeE = componentE.size();
    long baseSizeF = componentF.size();
    long baseSizeG = componentG.size();
    long baseSizeH = componentH.size();
    long baseSizeI = componentI.size();
    long baseSizeJ = componentJ.size();

    // This stub behaves like the entity variant but passes the Iter and row index instead of the
    // entity id.
    MemorySegment callbackStub = ecs_run_action_t.allocate((segment) -> {
      World localWorld = iterFor(segment).world();
      // As in the entity variant, the finally block guarantees the view cache is exited even if
      // the callback throws.
      localWorld.viewCache().enterIteration();
      try {
        VA viewA = (VA) localWorld.viewCache().acquireComponentMutView(componentClassA);
        VB viewB = (VB) localWorld.viewCache().acquireComponentMutView(componentClassB);
        VC viewC = (VC) localWorld.viewCache().acquireComponentMutView(componentClassC);
        VD viewD = (VD) localWorld.viewCache().acquireComponentMutView(componentClassD);
        VE viewE = (VE) localWorld.viewCache().acquireComponentMutView(componentClassE);
        VF viewF = (VF) localWorld.viewCache().acquireComponentMutView(componentClassF);
        VG viewG = (VG) localWorld.viewCache().acquireComponentMutView(componentClassG);
        VH viewH = (VH) localWorld.viewCache().acquireComponentMutView(componentClassH);
        VI viewI = (VI) localWorld.viewCache().acquireComponentMutView(componentClassI);
        VJ viewJ = (VJ) localWorld.viewCache().acquireComponentMutView(componentClassJ);

        while(flecs_h.ecs_iter_next(segment)) {
          // A fresh Iter is built for every batch, so the callback's Iter is valid only for the
          // current table.
          Iter iter = this.iterFor(segment);
          // Fields 0 through 9 must line up with components A through J in term order.
          long ptrA = flecs_h.ecs_field_w_size(segment, baseSizeA, (byte)0).address();
          long ptrB = flecs_h.ecs_field_w_size(segment, baseSizeB, (byte)1).address();
          long ptrC = flecs_h.ecs_field_w_size(segment, baseSizeC, (byte)2).address();
          long ptrD = flecs_h.ecs_field_w_size(segment, baseSizeD, (byte)3).address();
          long ptrE = flecs_h.ecs_field_w_size(segment, baseSizeE, (byte)4).address();
          long ptrF = flecs_h.ecs_field_w_size(segment, baseSizeF, (byte)5).address();
          long ptrG = flecs_h.ecs_field_w_size(segment, baseSizeG, (byte)6).address();
          long ptrH = flecs_h.ecs_field_w_size(segment, baseSizeH, (byte)7).address();
          long ptrI = flecs_h.ecs_field_w_size(segment, baseSizeI, (byte)8).address();
          long ptrJ = flecs_h.ecs_field_w_size(segment, baseSizeJ, (byte)9).address();
          int count = ecs_iter_t.count(segment);

          // Owned or shared status can differ between tables, so it is evaluated again for each
          // batch.
          boolean selfA = flecs_h.ecs_field_is_self(segment, (byte) 0), selfB = flecs_h.ecs_field_is_self(segment, (byte) 1),
                  selfC = flecs_h.ecs_field_is_self(segment, (byte) 2), selfD = flecs_h.ecs_field_is_self(segment, (byte) 3),
                  selfE = flecs_h.ecs_field_is_self(segment, (byte) 4), selfF = flecs_h.ecs_field_is_self(segment, (byte) 5),
                  selfG = flecs_h.ecs_field_is_self(segment, (byte) 6), selfH = flecs_h.ecs_field_is_self(segment, (byte) 7),
                  selfI = flecs_h.ecs_field_is_self(segment, (byte) 8), selfJ = flecs_h.ecs_field_is_self(segment, (byte) 9);

          // Shared (non-self) fields keep a fixed address; owned fields advance by the component size per entity.
          long stepA = selfA ? baseSizeA : 0, stepB = selfB ? baseSizeB : 0, stepC = selfC ? baseSizeC : 0, stepD = selfD ? baseSizeD : 0, stepE = selfE ? baseSizeE : 0,
               stepF = selfF ? baseSizeF : 0, stepG = selfG ? baseSizeG : 0, stepH = selfH ? baseSizeH : 0, stepI = selfI ? baseSizeI : 0, stepJ = selfJ ? baseSizeJ : 0;

          long currentA = ptrA, currentB = ptrB, currentC = ptrC, currentD = ptrD, currentE = ptrE;
          long currentF = ptrF, currentG = ptrG, currentH = ptrH, currentI = ptrI, currentJ = ptrJ;

          // Shared fields get one fixed address per batch. Owned fields are re-pointed inside the
          // row loop.
          if(!selfA) viewA.setBaseAddress(ptrA); if(!selfB) viewB.setBaseAddress(ptrB); if(!selfC) viewC.setBaseAddress(ptrC);
          if(!selfD) viewD.setBaseAddress(ptrD); if(!selfE) viewE.setBaseAddress(ptrE); if(!selfF) viewF.setBaseAddress(ptrF);
          if(!selfG) viewG.setBaseAddress(ptrG); if(!selfH) viewH.setBaseAddress(ptrH); if(!selfI) viewI.setBaseAddress(ptrI);
          if(!selfJ) viewJ.setBaseAddress(ptrJ);

          for(int i = 0; i < count; i++) {
            if(selfA) viewA.setBaseAddress(currentA);
            if(selfB) viewB.setBaseAddress(currentB);
            if(selfC) viewC.setBaseAddress(currentC);
            if(selfD) viewD.setBaseAddress(currentD);
            if(selfE) viewE.setBaseAddress(currentE);
            if(selfF) viewF.setBaseAddress(currentF);
            if(selfG) viewG.setBaseAddress(currentG);
            if(selfH) viewH.setBaseAddress(currentH);
            if(selfI) viewI.setBaseAddress(currentI);
            if(selfJ) viewJ.setBaseAddress(currentJ);

            // The row index i is the position within the current batch, not a world-wide index. It
            // runs from 0 to count minus 1.
            callback.accept(iter, i, viewA, viewB, viewC, viewD, viewE, viewF, viewG, viewH, viewI, viewJ);

            // Advancing after the callback keeps view addresses in step with i.
            currentA += stepA; currentB += stepB; currentC += stepC; currentD += stepD; currentE += stepE;
            currentF += stepF; currentG += stepG; currentH += stepH; currentI += stepI; currentJ += stepJ;
          }
        }
      } finally {
        localWorld.viewCache().exitIteration();
      }
    }, world.arena());

    // The run action must be set on the descriptor before the system is built.
    ecs_system_desc_t.run(this.desc, callbackStub);
    return this.build();
  }
}
