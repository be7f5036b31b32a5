package io.github.meltevan.flecs;
import java.lang.foreign.MemorySegment;

/**
 * Holds the system descriptor that each and eachView fill with a run action before the system is
 * built.
 */
public abstract class SystemBuilderBase extends QueryTermBuilder<SystemBuilder> {
    protected final MemorySegment desc;

    /**
     * Adds a system that processes entities with eleven components, providing a {@link ComponentView} for each component.
     * The component views are reused across rows instead of reading a new component instance per row.
     *
     * @param componentClassA the Java class of the first component
     * @param componentClassB the Java class of the second component
     * @param componentClassC the Java class of the third component
     * @param componentClassD the Java class of the fourth component
     * @param componentClassE the Java class of the fifth component
     * @param componentClassF the Java class of the sixth component
     * @param componentClassG the Java class of the seventh component
     * @param componentClassH the Java class of the eighth component
     * @param componentClassI the Java class of the ninth component
     * @param componentClassJ the Java class of the tenth component
     * @param componentClassK the Java class of the eleventh component
     * @param callback the callback to execute
     * @return the created {@link FlecsSystem}
     */
    public <A, B, C, D, E, F, G, H, I, J, K,
            VA extends ComponentView, VB extends ComponentView, VC extends ComponentView,
            VD extends ComponentView, VE extends ComponentView, VF extends ComponentView,
            VG extends ComponentView, VH extends ComponentView, VI extends ComponentView,
            VJ extends ComponentView, VK extends ComponentView> FlecsSystem eachView(
            Class<A> componentClassA, Class<B> componentClassB, Class<C> componentClassC, Class<D> componentClassD,
            Class<E> componentClassE, Class<F> componentClassF, Class<G> componentClassG, Class<H> componentClassH,
            Class<I> componentClassI, Class<J> componentClassJ, Class<K> componentClassK,
            ComponentView11WithIterCallback<VA, VB, VC, VD, VE, VF, VG, VH, VI, VJ, VK> callback
    ) {
        // Components and their sizes are looked up once, when the system is defined. The run
        // action only captures the final size values.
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

        // The upcall stub is allocated in the world's arena, so it stays valid as long as that
        // arena is open.
        MemorySegment callbackStub = ecs_run_action_t.allocate(iterSegment -> {
            // Views come from the cache of the iterator's world, not from this.world, so each
            // stage acquires its own views.
            World stageWorld = this.iterFor(iterSegment).world();
            // Every enterIteration is matched by the exitIteration in the finally block, even if
            // the callback throws.
            stageWorld.viewCache().enterIteration();
            try {
                // These casts are unchecked, so a VA that does not match the view type for
                // componentClassA is only caught when the callback uses the view.
                VA viewA = (VA) stageWorld.viewCache().acquireComponentMutView(componentClassA);
                VB viewB = (VB) stageWorld.viewCache().acquireComponentMutView(componentClassB);
                VC viewC = (VC) stageWorld.viewCache().acquireComponentMutView(componentClassC);
                VD viewD = (VD) stageWorld.viewCache().acquireComponentMutView(componentClassD);
                VE viewE = (VE) stageWorld.viewCache().acquireComponentMutView(componentClassE);
                VF viewF = (VF) stageWorld.viewCache().acquireComponentMutView(componentClassF);
                VG viewG = (VG) stageWorld.viewCache().acquireComponentMutView(componentClassG);
                VH viewH = (VH) stageWorld.viewCache().acquireComponentMutView(componentClassH);
                VI viewI = (VI) stageWorld.viewCache().acquireComponentMutView(componentClassI);
                VJ viewJ = (VJ) stageWorld.viewCache().acquireComponentMutView(componentClassJ);
                VK viewK = (VK) stageWorld.viewCache().acquireComponentMutView(componentClassK);

        // The run action drives the iteration itself. Each ecs_iter_next advances to the next
        // batch of matched rows, until it returns false.
        while (flecs_h.ecs_iter_next(iterSegment)) {
          Iter iter = this.iterFor(iterSegment);
          // Field indexes 0..10 must follow the order in which the terms were added to the query.
          // The sizes passed here are the ones resolved once, before the system is built.
          long columnA = flecs_h.ecs_field_w_size(iterSegment, sizeA, (byte)0).address();
          long columnB = flecs_h.ecs_field_w_size(iterSegment, sizeB, (byte)1).address();
          long columnC = flecs_h.ecs_field_w_size(iterSegment, sizeC, (byte)2).address();
          long columnD = flecs_h.ecs_field_w_size(iterSegment, sizeD, (byte)3).address();
          long columnE = flecs_h.ecs_field_w_size(iterSegment, sizeE, (byte)4).address();
          long columnF = flecs_h.ecs_field_w_size(iterSegment, sizeF, (byte)5).address();
          long columnG = flecs_h.ecs_field_w_size(iterSegment, sizeG, (byte)6).address();
          long columnH = flecs_h.ecs_field_w_size(iterSegment, sizeH, (byte)7).address();
          long columnI = flecs_h.ecs_field_w_size(iterSegment, sizeI, (byte)8).address();
          long columnJ = flecs_h.ecs_field_w_size(iterSegment, sizeJ, (byte)9).address();
          long columnK = flecs_h.ecs_field_w_size(iterSegment, sizeK, (byte)10).address();
          // The row count applies to every owned field in this batch.
          int count = ecs_iter_t.count(iterSegment);
          boolean isSelfA = flecs_h.ecs_field_is_self(iterSegment, (byte)0);
          boolean isSelfB = flecs_h.ecs_field_is_self(iterSegment, (byte)1);
          boolean isSelfC = flecs_h.ecs_field_is_self(iterSegment, (byte)2);
          boolean isSelfD = flecs_h.ecs_field_is_self(iterSegment, (byte)3);
          boolean isSelfE = flecs_h.ecs_field_is_self(iterSegment, (byte)4);
          boolean isSelfF = flecs_h.ecs_field_is_self(iterSegment, (byte)5);
          boolean isSelfG = flecs_h.ecs_field_is_self(iterSegment, (byte)6);
          boolean isSelfH = flecs_h.ecs_field_is_self(iterSegment, (byte)7);
          boolean isSelfI = flecs_h.ecs_field_is_self(iterSegment, (byte)8);
          boolean isSelfJ = flecs_h.ecs_field_is_self(iterSegment, (byte)9);
          boolean isSelfK = flecs_h.ecs_field_is_self(iterSegment, (byte)10);
          // Fields that are not owned by the entity (shared) point at one value: stride 0, base set once.
          long strideA = isSelfA ? sizeA : 0;
          long currentA = columnA;
          if (!isSelfA) {
            viewA.setBaseAddress(columnA);
          }
          long strideB = isSelfB ? sizeB : 0;
          long currentB = columnB;
          if (!isSelfB) {
            viewB.setBaseAddress(columnB);
          }
          long strideC = isSelfC ? sizeC : 0;
          long currentC = columnC;
          if (!isSelfC) {
            viewC.setBaseAddress(columnC);
          }
          long strideD = isSelfD ? sizeD : 0;
          long currentD = columnD;
          if (!isSelfD) {
            viewD.setBaseAddress(columnD);
          }
          long strideE = isSelfE ? sizeE : 0;
          long currentE = columnE;
          if (!isSelfE) {
            viewE.setBaseAddress(columnE);
          }
          long strideF = isSelfF ? sizeF : 0;
          long currentF = columnF;
          if (!isSelfF) {
            viewF.setBaseAddress(columnF);
          }
          long strideG = isSelfG ? sizeG : 0;
          long currentG = columnG;
          if (!isSelfG) {
            viewG.setBaseAddress(columnG);
          }
          long strideH = isSelfH ? sizeH : 0;
          long currentH = columnH;
          if (!isSelfH) {
            viewH.setBaseAddress(columnH);
          }
          long strideI = isSelfI ? sizeI : 0;
          long currentI = columnI;
          if (!isSelfI) {
            viewI.setBaseAddress(columnI);
          }
          long strideJ = isSelfJ ? sizeJ : 0;
          long currentJ = columnJ;
          if (!isSelfJ) {
            viewJ.setBaseAddress(columnJ);
          }
          long strideK = isSelfK ? sizeK : 0;
          long currentK = columnK;
          if (!isSelfK) {
            viewK.setBaseAddress(columnK);
          }

          // One view instance is reused for all rows of a table, and across tables. The callback
          // sees row i only until the next call, so it must not keep the view.
          for (int i = 0; i < count; i++) {
            if (isSelfA)
              viewA.setBaseAddress(currentA);
            if (isSelfB)
              viewB.setBaseAddress(currentB);
            if (isSelfC)
              viewC.setBaseAddress(currentC);
            if (isSelfD)
              viewD.setBaseAddress(currentD);
            if (isSelfE)
              viewE.setBaseAddress(currentE);
            if (isSelfF)
              viewF.setBaseAddress(currentF);
            if (isSelfG)
              viewG.setBaseAddress(currentG);
            if (isSelfH)
              viewH.setBaseAddress(currentH);
            if (isSelfI)
              viewI.setBaseAddress(currentI);
            if (isSelfJ)
              viewJ.setBaseAddress(currentJ);
            if (isSelfK)
              viewK.setBaseAddress(currentK);
            // The iterator and row index are passed along, so the callback can reach per-row data
            // beyond the eleven views.
            callback.accept(iter, i, viewA, viewB, viewC, viewD, viewE, viewF, viewG, viewH, viewI, viewJ, viewK);

            // For owned fields the address advances one element per row. With sizeA = 12, row 2 is
            // read at columnA + 24. For shared fields the stride is 0, so the address stays on the
            // single value.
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
          }
        }
            } finally {
                // Runs on every exit path, including exceptions from ecs_iter_next or the
                // callback.
                stageWorld.viewCache().exitIteration();
            }
        }, this.world.arena());

        // The run action must be stored in desc before build(), so the created system uses this
        // stub.
        ecs_system_desc_t.run(desc, callbackStub);

        // Builds the system from the filled descriptor and returns it.
        return this.build();
    }

    /**
     * Adds a system that processes entities with twelve components.
     *
     * <p><b>Note:</b> this variant reads a component instance for each component on each row.
     * For performance-critical paths, prefer the view-based {@code eachView} variants.
     *
     * @param componentClassA the Java class of the first component
     * @param componentClassB the Java class of the second component
     * @param componentClassC the Java class of the third component
     * @param componentClassD the Java class of the fourth component
     * @param componentClassE the Java class of the fifth component
     * @param componentClassF the Java class of the sixth component
     * @param componentClassG the Java class of the seventh component
     * @param componentClassH the Java class of the eighth component
     * @param componentClassI the Java class of the ninth component
     * @param componentClassJ the Java class of the tenth component
     * @param componentClassK the Java class of the eleventh component
     * @param componentClassL the Java class of the twelfth component
     * @param callback the callback to execute
     * @return the created {@link FlecsSystem}
     */
    public <A, B, C, D, E, F, G, H, I, J, K, L> FlecsSystem each(Class<A> componentClassA, Class<B> componentClassB, Class<C> componentClassC, Class<D> componentClassD, Class<E> componentClassE, Class<F> componentClassF, Class<G> componentClassG, Class<H> componentClassH, Class<I> componentClassI, Class<J> componentClassJ, Class<K> componentClassK, Class<L> componentClassL, Component12Callback<A, B, C, D, E, F, G, H, I, J, K, L> callback) {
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

        MemorySegment callbackStub = ecs_run_action_t.allocate(iterSegment -> {
        // This variant reads a new component instance for each field on each row. It uses neither
        // the view cache nor the iterator wrapper.
        while (flecs_h.ecs_iter_next(iterSegment)) {
          // Columns are kept as segments because read takes a segment plus a byte offset. A zero
          // address marks a field that has no data in this batch.
          MemorySegment columnA = flecs_h.ecs_field_w_size(iterSegment, sizeA, (byte)0);
          MemorySegment columnB = flecs_h.ecs_field_w_size(iterSegment, sizeB, (byte)1);
          MemorySegment columnC = flecs_h.ecs_field_w_size(iterSegment, sizeC, (byte)2);
          MemorySegment columnD = flecs_h.ecs_field_w_size(iterSegment, sizeD, (byte)3);
          MemorySegment columnE = flecs_h.ecs_field_w_size(iterSegment, sizeE, (byte)4);
          MemorySegment columnF = flecs_h.ecs_field_w_size(iterSegment, sizeF, (byte)5);
          MemorySegment columnG = flecs_h.ecs_field_w_size(iterSegment, sizeG, (byte)6);
          MemorySegment columnH = flecs_h.ecs_field_w_size(iterSegment, sizeH, (byte)7);
          MemorySegment columnI = flecs_h.ecs_field_w_size(iterSegment, sizeI, (byte)8);
          MemorySegment columnJ = flecs_h.ecs_field_w_size(iterSegment, sizeJ, (byte)9);
          MemorySegment columnK = flecs_h.ecs_field_w_size(iterSegment, sizeK, (byte)10);
          MemorySegment columnL = flecs_h.ecs_field_w_size(iterSegment, sizeL, (byte)11);
          int count = ecs_iter_t.count(iterSegment);
            // A result with no rows and no table would otherwise skip the callback entirely. With
            // count forced to 1, every field is read at offset 0, or passed as null when its
            // column address is zero.
            if (count == 0 && ecs_iter_t.table(iterSegment).address() == 0L) {
            // No table and no rows: run the callback once
            count = 1;
            }
          // Shared fields report false here and are read at offset 0 on every row.
          boolean isSelfA = flecs_h.ecs_field_is_self(iterSegment, (byte)0);
          boolean isSelfB = flecs_h.ecs_field_is_self(iterSegment, (byte)1);
          boolean isSelfC = flecs_h.ecs_field_is_self(iterSegment, (byte)2);
          boolean isSelfD = flecs_h.ecs_field_is_self(iterSegment, (byte)3);
          boolean isSelfE = flecs_h.ecs_field_is_self(iterSegment, (byte)4);
          boolean isSelfF = flecs_h.ecs_field_is_self(iterSegment, (byte)5);
          boolean isSelfG = flecs_h.ecs_field_is_self(iterSegment, (byte)6);
          boolean isSelfH = flecs_h.ecs_field_is_self(iterSegment, (byte)7);
          boolean isSelfI = flecs_h.ecs_field_is_self(iterSegment, (byte)8);
          boolean isSelfJ = flecs_h.ecs_field_is_self(iterSegment, (byte)9);
          boolean isSelfK = flecs_h.ecs_field_is_self(iterSegment, (byte)10);
          boolean isSelfL = flecs_h.ecs_field_is_self(iterSegment, (byte)11);

          for (int i = 0; i < count; i++) {
            // A zero column address yields null instead of a read. Owned fields are read at row i
            // and shared fields always at offset 0. The int index is widened to long before
            // multiplying, so with sizeA = 8 and i = 3 the offset is 24L.
            A componentA0 = columnA.address() == 0L ? null : componentA.read(columnA, (isSelfA ? i : 0) * sizeA);
            B componentB0 = columnB.address() == 0L ? null : componentB.read(columnB, (isSelfB ? i : 0) * sizeB);
            C componentC0 = columnC.address() == 0L ? null : componentC.read(columnC, (isSelfC ? i : 0) * sizeC);
            D componentD0 = columnD.address() == 0L ? null : componentD.read(columnD, (isSelfD ? i : 0) * sizeD);
            E componentE0 = columnE.address() == 0L ? null : componentE.read(columnE, (isSelfE ? i : 0) * sizeE);
            F componentF0 = columnF.address() == 0L ? null : componentF.read(columnF, (isSelfF ? i : 0) * sizeF);
            G componentG0 = columnG.address() == 0L ? null : componentG.read(columnG, (isSelfG ? i : 0) * sizeG);
            H componentH0 = columnH.address() == 0L ? null : componentH.read(columnH, (isSelfH ? i : 0) * sizeH);
            I componentI0 = columnI.address() == 0L ? null : componentI.read(columnI, (isSelfI ? i : 0) * sizeI);
            J componentJ0 = columnJ.address() == 0L ? null : componentJ.read(columnJ, (isSelfJ ? i : 0) * sizeJ);
            K componentK0 = columnK.address() == 0L ? null : componentK.read(columnK, (isSelfK ? i : 0) * sizeK);
            L componentL0 = columnL.address() == 0L ? null : componentL.read(columnL, (isSelfL ? i : 0) * sizeL);
            callback.accept(componentA0, componentB0, componentC0, componentD0, componentE0, componentF0, componentG0, componentH0, componentI0, componentJ0, componentK0, componentL0);
          }
        }
        }, this.world.arena());

        // The stub must be stored in desc before build(), as in eachView.
        ecs_system_desc_t.run(desc, callbackStub);

        return this.build();
    }
}
