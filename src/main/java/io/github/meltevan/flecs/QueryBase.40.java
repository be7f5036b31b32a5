package io.github.meltevan.flecs;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;

// The "each" iteration methods run the query over matching entities and pass their components to a callback.
public abstract class QueryBase {

  protected final World world;

  protected final MemorySegment querySeg;

  /**
   * Runs the query and calls the callback once per matched entity with its id and sixteen
   * component values. The Nth class argument is read as query field N-1, so argument order must
   * follow the query's term order.
   */
  public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P> void each(Class<A> componentClassA, Class<B> componentClassB, Class<C> componentClassC, Class<D> componentClassD,
                                               Class<E> componentClassE, Class<F> componentClassF, Class<G> componentClassG, Class<H> componentClassH,
                                               Class<I> componentClassI, Class<J> componentClassJ, Class<K> componentClassK, Class<L> componentClassL,
                                               Class<M> componentClassM, Class<N> componentClassN, Class<O> componentClassO, Class<P> componentClassP, Component16WithEntityCallback<A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P> callback) {
    // Refuse to run once the query is destroyed, before querySeg is passed to native code.
    this.checkDestroyed();
    // The iterator is allocated in this confined arena and freed when the try block ends. It must
    // not escape this call or be used from another thread.
    try (Arena tmpArena = Arena.ofConfined()) {
      MemorySegment iterSeg = flecs_h.ecs_query_iter(tmpArena, this.world.worldSeg(), this.querySeg);
      // A zero address means no iterator was created. Throwing here keeps the loop from reading
      // through a null pointer.
      if (iterSeg.address() == 0) {
        throw new IllegalStateException("ecs_query_iter returned a null iterator");
      }
      // Component lookups and sizes are resolved once per call rather than once per batch or per
      // entity.
      Component<A> componentA = this.world.componentRegistry().getComponent(componentClassA);
      Component<B> componentB = this.world.componentRegistry().getComponent(componentClassB);
      Component<C> componentC = this.world.componentRegistry().getComponent(componentClassC);
      Component<D> componentD = this.world.componentRegistry().getComponent(componentClassD);
      Component<E> componentE = this.world.componentRegistry().getComponent(componentClassE);
      Component<F> componentF = this.world.componentRegistry().getComponent(componentClassF);
      Component<G> componentG = this.world.componentRegistry().getComponent(componentClassG);
      Component<H> componentH = this.world.componentRegistry().getComponent(componentClassH);
      Component<I> componentI = this.world.componentRegistry().getComponent(componentClassI);
      Component<J> componentJ = this.world.componentRegistry().getComponent(componentClassJ);
      Component<K> componentK = this.world.componentRegistry().getComponent(componentClassK);
      Component<L> componentL = this.world.componentRegistry().getComponent(componentClassL);
      Component<M> componentM = this.world.componentRegistry().getComponent(componentClassM);
      Component<N> componentN = this.world.componentRegistry().getComponent(componentClassN);
      Component<O> componentO = this.world.componentRegistry().getComponent(componentClassO);
      Component<P> componentP = this.world.componentRegistry().getComponent(componentClassP);

      // Each size is used twice: for the size check in ecs_field_w_size and as the stride when
      // reading row i.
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

      // Each successful ecs_iter_next yields one batch of entities. Field pointers, count and self
      // flags are fetched again for every batch because they differ between batches.
      while (flecs_h.ecs_iter_next(iterSeg)) {
        MemorySegment entities = io.github.meltevan.flecs.ecs_iter_t.entities(iterSeg);
        // The size passed must match the registered component size for that field, or the field
        // data would be read with the wrong stride.
        MemorySegment fieldA = flecs_h.ecs_field_w_size(iterSeg, sizeA, (byte) 0);
        MemorySegment fieldB = flecs_h.ecs_field_w_size(iterSeg, sizeB, (byte) 1);
        MemorySegment fieldC = flecs_h.ecs_field_w_size(iterSeg, sizeC, (byte) 2);
        MemorySegment fieldD = flecs_h.ecs_field_w_size(iterSeg, sizeD, (byte) 3);
        MemorySegment fieldE = flecs_h.ecs_field_w_size(iterSeg, sizeE, (byte) 4);
        MemorySegment fieldF = flecs_h.ecs_field_w_size(iterSeg, sizeF, (byte) 5);
        MemorySegment fieldG = flecs_h.ecs_field_w_size(iterSeg, sizeG, (byte) 6);
        MemorySegment fieldH = flecs_h.ecs_field_w_size(iterSeg, sizeH, (byte) 7);
        MemorySegment fieldI = flecs_h.ecs_field_w_size(iterSeg, sizeI, (byte) 8);
        MemorySegment fieldJ = flecs_h.ecs_field_w_size(iterSeg, sizeJ, (byte) 9);
        MemorySegment fieldK = flecs_h.ecs_field_w_size(iterSeg, sizeK, (byte) 10);
        MemorySegment fieldL = flecs_h.ecs_field_w_size(iterSeg, sizeL, (byte) 11);
        MemorySegment fieldM = flecs_h.ecs_field_w_size(iterSeg, sizeM, (byte) 12);
        MemorySegment fieldN = flecs_h.ecs_field_w_size(iterSeg, sizeN, (byte) 13);
        MemorySegment fieldO = flecs_h.ecs_field_w_size(iterSeg, sizeO, (byte) 14);
        MemorySegment fieldP = flecs_h.ecs_field_w_size(iterSeg, sizeP, (byte) 15);

        // Number of entities in this batch. A count of zero skips the inner loop.
        int count = ecs_iter_t.count(iterSeg);

        // A field that is not self is not stored per entity. One value at offset 0 then stands for
        // every entity in the batch.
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

        for (int i = 0; i < count; i++) {
          // Entity ids are 64-bit values, one per row, at the same row index as the component
          // data.
          long entityId = entities.getAtIndex(ValueLayout.JAVA_LONG, i);

          // A field with no data (zero address) reaches the callback as null. Otherwise the offset
          // is row times size for self fields and 0 for shared ones. For example, with size 12 and
          // row 3, a self field reads at byte 36 and a shared field at byte 0.
          A componentInstanceA = fieldA.address() == 0L ? null : componentA.read(fieldA, (isSelfA ? i : 0) * sizeA);
          B componentInstanceB = fieldB.address() == 0L ? null : componentB.read(fieldB, (isSelfB ? i : 0) * sizeB);
          C componentInstanceC = fieldC.address() == 0L ? null : componentC.read(fieldC, (isSelfC ? i : 0) * sizeC);
          D componentInstanceD = fieldD.address() == 0L ? null : componentD.read(fieldD, (isSelfD ? i : 0) * sizeD);
          E componentInstanceE = fieldE.address() == 0L ? null : componentE.read(fieldE, (isSelfE ? i : 0) * sizeE);
          F componentInstanceF = fieldF.address() == 0L ? null : componentF.read(fieldF, (isSelfF ? i : 0) * sizeF);
          G componentInstanceG = fieldG.address() == 0L ? null : componentG.read(fieldG, (isSelfG ? i : 0) * sizeG);
          H componentInstanceH = fieldH.address() == 0L ? null : componentH.read(fieldH, (isSelfH ? i : 0) * sizeH);
          I componentInstanceI = fieldI.address() == 0L ? null : componentI.read(fieldI, (isSelfI ? i : 0) * sizeI);
          J componentInstanceJ = fieldJ.address() == 0L ? null : componentJ.read(fieldJ, (isSelfJ ? i : 0) * sizeJ);
          K componentInstanceK = fieldK.address() == 0L ? null : componentK.read(fieldK, (isSelfK ? i : 0) * sizeK);
          L componentInstanceL = fieldL.address() == 0L ? null : componentL.read(fieldL, (isSelfL ? i : 0) * sizeL);
          M componentInstanceM = fieldM.address() == 0L ? null : componentM.read(fieldM, (isSelfM ? i : 0) * sizeM);
          N componentInstanceN = fieldN.address() == 0L ? null : componentN.read(fieldN, (isSelfN ? i : 0) * sizeN);
          O componentInstanceO = fieldO.address() == 0L ? null : componentO.read(fieldO, (isSelfO ? i : 0) * sizeO);
          P componentInstanceP = fieldP.address() == 0L ? null : componentP.read(fieldP, (isSelfP ? i : 0) * sizeP);

          // Called once per row, in batch order, before the next row is read.
          callback.accept(entityId, componentInstanceA, componentInstanceB, componentInstanceC, componentInstanceD, componentInstanceE, componentInstanceF, componentInstanceG, componentInstanceH, componentInstanceI, componentInstanceJ, componentInstanceK, componentInstanceL, componentInstanceM, componentInstanceN, componentInstanceO, componentInstanceP);
        }
      }
    }
  }

  /**
   * Same iteration as the entity-id overload, but the callback receives an Iter and the row index
   * within the current batch instead of an entity id. The Nth class argument is read as query
   * field N-1.
   */
  public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P> void each(Class<A> componentClassA, Class<B> componentClassB, Class<C> componentClassC, Class<D> componentClassD,
                                                Class<E> componentClassE, Class<F> componentClassF, Class<G> componentClassG, Class<H> componentClassH,
                                                Class<I> componentClassI, Class<J> componentClassJ, Class<K> componentClassK, Class<L> componentClassL,
                                                Class<M> componentClassM, Class<N> componentClassN, Class<O> componentClassO, Class<P> componentClassP, Component16WithIterCallback<A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P> callback) {
    // Refuse to run once the query is destroyed, before querySeg is passed to native code.
    this.checkDestroyed();
    // The iterator lives only in this confined arena. The Iter built from it is therefore usable
    // only during this call and on this thread.
    try (Arena tmpArena = Arena.ofConfined()) {
      MemorySegment iterSeg = flecs_h.ecs_query_iter(tmpArena, this.world.worldSeg(), this.querySeg);
      // A zero address means no iterator was created, so iteration cannot start.
      if (iterSeg.address() == 0) {
        throw new IllegalStateException("ecs_query_iter returned a null iterator");
      }
      // Lookups and sizes are resolved once per call, not per batch.
      Component<A> componentA = this.world.componentRegistry().getComponent(componentClassA);
      Component<B> componentB = this.world.componentRegistry().getComponent(componentClassB);
      Component<C> componentC = this.world.componentRegistry().getComponent(componentClassC);
      Component<D> componentD = this.world.componentRegistry().getComponent(componentClassD);
      Component<E> componentE = this.world.componentRegistry().getComponent(componentClassE);
      Component<F> componentF = this.world.componentRegistry().getComponent(componentClassF);
      Component<G> componentG = this.world.componentRegistry().getComponent(componentClassG);
      Component<H> componentH = this.world.componentRegistry().getComponent(componentClassH);
      Component<I> componentI = this.world.componentRegistry().getComponent(componentClassI);
      Component<J> componentJ = this.world.componentRegistry().getComponent(componentClassJ);
      Component<K> componentK = this.world.componentRegistry().getComponent(componentClassK);
      Component<L> componentL = this.world.componentRegistry().getComponent(componentClassL);
      Component<M> componentM = this.world.componentRegistry().getComponent(componentClassM);
      Component<N> componentN = this.world.componentRegistry().getComponent(componentClassN);
      Component<O> componentO = this.world.componentRegistry().getComponent(componentClassO);
      Component<P> componentP = this.world.componentRegistry().getComponent(componentClassP);

      // Each size serves as both the field size check and the per-row stride.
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

      // A single Iter is reused for every batch. A callback that keeps it after returning refers
      // to memory freed when the arena closes.
      Iter iter = new Iter(iterSeg, this.world);

      // Each batch has its own field pointers, count and self flags, so all of them are fetched
      // again inside this loop.
      while (flecs_h.ecs_iter_next(iterSeg)) {
        iter.setIterSeg(iterSeg);
        // Field index order 0..15 matches the class argument order A..P.
        MemorySegment fieldA = flecs_h.ecs_field_w_size(iterSeg, sizeA, (byte) 0);
        MemorySegment fieldB = flecs_h.ecs_field_w_size(iterSeg, sizeB, (byte) 1);
        MemorySegment fieldC = flecs_h.ecs_field_w_size(iterSeg, sizeC, (byte) 2);
        MemorySegment fieldD = flecs_h.ecs_field_w_size(iterSeg, sizeD, (byte) 3);
        MemorySegment fieldE = flecs_h.ecs_field_w_size(iterSeg, sizeE, (byte) 4);
        MemorySegment fieldF = flecs_h.ecs_field_w_size(iterSeg, sizeF, (byte) 5);
        MemorySegment fieldG = flecs_h.ecs_field_w_size(iterSeg, sizeG, (byte) 6);
        MemorySegment fieldH = flecs_h.ecs_field_w_size(iterSeg, sizeH, (byte) 7);
        MemorySegment fieldI = flecs_h.ecs_field_w_size(iterSeg, sizeI, (byte) 8);
        MemorySegment fieldJ = flecs_h.ecs_field_w_size(iterSeg, sizeJ, (byte) 9);
        MemorySegment fieldK = flecs_h.ecs_field_w_size(iterSeg, sizeK, (byte) 10);
        MemorySegment fieldL = flecs_h.ecs_field_w_size(iterSeg, sizeL, (byte) 11);
        MemorySegment fieldM = flecs_h.ecs_field_w_size(iterSeg, sizeM, (byte) 12);
        MemorySegment fieldN = flecs_h.ecs_field_w_size(iterSeg, sizeN, (byte) 13);
        MemorySegment fieldO = flecs_h.ecs_field_w_size(iterSeg, sizeO, (byte) 14);
        MemorySegment fieldP = flecs_h.ecs_field_w_size(iterSeg, sizeP, (byte) 15);

        // A count of zero leaves the inner loop without calling the callback.
        int count = ecs_iter_t.count(iterSeg);

        // A non-self field holds one shared value for the whole batch instead of one value per
        // row.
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

        for (int i = 0; i < count; i++) {
          // A zero field address yields null. Self fields read at row times size and shared fields
          // at offset 0. For example, size 8 at row 5 gives offset 40 for self and 0 for shared.
          A componentInstanceA = fieldA.address() == 0L ? null : componentA.read(fieldA, (isSelfA ? i : 0) * sizeA);
          B componentInstanceB = fieldB.address() == 0L ? null : componentB.read(fieldB, (isSelfB ? i : 0) * sizeB);
          C componentInstanceC = fieldC.address() == 0L ? null : componentC.read(fieldC, (isSelfC ? i : 0) * sizeC);
          D componentInstanceD = fieldD.address() == 0L ? null : componentD.read(fieldD, (isSelfD ? i : 0) * sizeD);
          E componentInstanceE = fieldE.address() == 0L ? null : componentE.read(fieldE, (isSelfE ? i : 0) * sizeE);
          F componentInstanceF = fieldF.address() == 0L ? null : componentF.read(fieldF, (isSelfF ? i : 0) * sizeF);
          G componentInstanceG = fieldG.address() == 0L ? null : componentG.read(fieldG, (isSelfG ? i : 0) * sizeG);
          H componentInstanceH = fieldH.address() == 0L ? null : componentH.read(fieldH, (isSelfH ? i : 0) * sizeH);
          I componentInstanceI = fieldI.address() == 0L ? null : componentI.read(fieldI, (isSelfI ? i : 0) * sizeI);
          J componentInstanceJ = fieldJ.address() == 0L ? null : componentJ.read(fieldJ, (isSelfJ ? i : 0) * sizeJ);
          K componentInstanceK = fieldK.address() == 0L ? null : componentK.read(fieldK, (isSelfK ? i : 0) * sizeK);
          L componentInstanceL = fieldL.address() == 0L ? null : componentL.read(fieldL, (isSelfL ? i : 0) * sizeL);
          M componentInstanceM = fieldM.address() == 0L ? null : componentM.read(fieldM, (isSelfM ? i : 0) * sizeM);
          N componentInstanceN = fieldN.address() == 0L ? null : componentN.read(fieldN, (isSelfN ? i : 0) * sizeN);
          O componentInstanceO = fieldO.address() == 0L ? null : componentO.read(fieldO, (isSelfO ? i : 0) * sizeO);
          P componentInstanceP = fieldP.address() == 0L ? null : componentP.read(fieldP, (isSelfP ? i : 0) * sizeP);

          // i is the row within the current batch, not an entity id. It restarts at 0 for every
          // batch.
          callback.accept(iter, i, componentInstanceA, componentInstanceB, componentInstanceC, componentInstanceD, componentInstanceE, componentInstanceF, componentInstanceG, componentInstanceH, componentInstanceI, componentInstanceJ, componentInstanceK, componentInstanceL, componentInstanceM, componentInstanceN, componentInstanceO, componentInstanceP);
        }
      }
    }
  }
}
