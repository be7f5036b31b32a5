package io.github.meltevan.flecs;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;

/**
 * Base for observer builders that adds eachView overloads. Each overload wraps a per-row callback
 * over twelve component views in a native iteration stub and builds the observer from desc.
 */
public abstract class ObserverBuilderBase extends QueryTermBuilder<ObserverBuilder> {

    /**
     * Native observer descriptor. eachView writes the callback stub into it before calling
     * build().
     */
    protected final MemorySegment desc;

    /**
     * Runs callback once per matched row. The views are rebased so each one points at that row's
     * data for fields A to L.
     */
    public <A, B, C, D, E, F, G, H, I, J, K, L, VA extends ComponentView, VB extends ComponentView, VC extends ComponentView, VD extends ComponentView, VE extends ComponentView, VF extends ComponentView, VG extends ComponentView, VH extends ComponentView, VI extends ComponentView, VJ extends ComponentView, VK extends ComponentView, VL extends ComponentView>
    Observer eachView(Class<A> componentClassA, Class<B> componentClassB, Class<C> componentClassC, Class<D> componentClassD, Class<E> componentClassE, Class<F> componentClassF, Class<G> componentClassG, Class<H> componentClassH, Class<I> componentClassI, Class<J> componentClassJ, Class<K> componentClassK, Class<L> componentClassL,
                      ComponentView12Callback<VA, VB, VC, VD, VE, VF, VG, VH, VI, VJ, VK, VL> callback) {
        // Components and their sizes are resolved once, when eachView is called. Every later
        // invocation of the stub reuses these captured values.
        final Component<?> componentA = world.componentRegistry().getComponent(componentClassA);
        final Component<?> componentB = world.componentRegistry().getComponent(componentClassB);
        final Component<?> componentC = world.componentRegistry().getComponent(componentClassC);
        final Component<?> componentD = world.componentRegistry().getComponent(componentClassD);
        final Component<?> componentE = world.componentRegistry().getComponent(componentClassE);
        final Component<?> componentF = world.componentRegistry().getComponent(componentClassF);
        final Component<?> componentG = world.componentRegistry().getComponent(componentClassG);
        final Component<?> componentH = world.componentRegistry().getComponent(componentClassH);
        final Component<?> componentI = world.componentRegistry().getComponent(componentClassI);
        final Component<?> componentJ = world.componentRegistry().getComponent(componentClassJ);
        final Component<?> componentK = world.componentRegistry().getComponent(componentClassK);
        final Component<?> componentL = world.componentRegistry().getComponent(componentClassL);
        // A size is the byte stride between consecutive rows of a field that is matched on the
        // entity itself.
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

        // The stub is allocated in world.arena(), so it stays valid for the arena's lifetime, not
        // just the builder's. Each native invocation receives one iterator and walks all of its
        // rows.
        final MemorySegment callbackStub = ecs_iter_action_t.allocate((iterSegment) -> {
            // Paired with exitIteration in the finally block, so the cache leaves iteration mode
            // even when the callback throws.
            world.viewCache().enterIteration();
            try {
                // These casts are unchecked because VA erases to ComponentView. A view of the
                // wrong type only fails where the callback uses it as VA.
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

                // Field index n belongs to the nth class argument, so the classes must be given in
                // the same order as the observer's terms. The index is passed as byte to match the
                // native parameter type.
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

                int count = ecs_iter_t.count(iterSegment);
                // Without a table the callback still runs once
                if (count == 0 && ecs_iter_t.table(iterSegment).address() == 0) {
                    count = 1;
                }

                // A self field holds one value per row. A non-self field comes from another
                // source, and its single value is shared by every row.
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

                // Worked example: with sizeA = 16 and count = 3, a self field visits base, base+16
                // and base+32. A shared field keeps step 0, so its view is set once here and never
                // moved inside the loop.
                long stepA = isSelfA ? sizeA : 0;
                long addressA = baseA;
                if (!isSelfA) componentViewA.setBaseAddress(baseA);

                long stepB = isSelfB ? sizeB : 0;
                long addressB = baseB;
                if (!isSelfB) componentViewB.setBaseAddress(baseB);

                long stepC = isSelfC ? sizeC : 0;
                long addressC = baseC;
                if (!isSelfC) componentViewC.setBaseAddress(baseC);

                long stepD = isSelfD ? sizeD : 0;
                long addressD = baseD;
                if (!isSelfD) componentViewD.setBaseAddress(baseD);

                long stepE = isSelfE ? sizeE : 0;
                long addressE = baseE;
                if (!isSelfE) componentViewE.setBaseAddress(baseE);

                long stepF = isSelfF ? sizeF : 0;
                long addressF = baseF;
                if (!isSelfF) componentViewF.setBaseAddress(baseF);

                long stepG = isSelfG ? sizeG : 0;
                long addressG = baseG;
                if (!isSelfG) componentViewG.setBaseAddress(baseG);

                long stepH = isSelfH ? sizeH : 0;
                long addressH = baseH;
                if (!isSelfH) componentViewH.setBaseAddress(baseH);

                long stepI = isSelfI ? sizeI : 0;
                long addressI = baseI;
                if (!isSelfI) componentViewI.setBaseAddress(baseI);

                long stepJ = isSelfJ ? sizeJ : 0;
                long addressJ = baseJ;
                if (!isSelfJ) componentViewJ.setBaseAddress(baseJ);

                long stepK = isSelfK ? sizeK : 0;
                long addressK = baseK;
                if (!isSelfK) componentViewK.setBaseAddress(baseK);

                long stepL = isSelfL ? sizeL : 0;
                long addressL = baseL;
                if (!isSelfL) componentViewL.setBaseAddress(baseL);

                // The same view objects are rebased on every row. A view kept after accept returns
                // no longer refers to the row it was passed for.
                for (int i = 0; i < count; i++) {
                    if (isSelfA)
                        componentViewA.setBaseAddress(addressA);
                    if (isSelfB)
                        componentViewB.setBaseAddress(addressB);
                    if (isSelfC)
                        componentViewC.setBaseAddress(addressC);
                    if (isSelfD)
                        componentViewD.setBaseAddress(addressD);
                    if (isSelfE)
                        componentViewE.setBaseAddress(addressE);
                    if (isSelfF)
                        componentViewF.setBaseAddress(addressF);
                    if (isSelfG)
                        componentViewG.setBaseAddress(addressG);
                    if (isSelfH)
                        componentViewH.setBaseAddress(addressH);
                    if (isSelfI)
                        componentViewI.setBaseAddress(addressI);
                    if (isSelfJ)
                        componentViewJ.setBaseAddress(addressJ);
                    if (isSelfK)
                        componentViewK.setBaseAddress(addressK);
                    if (isSelfL)
                        componentViewL.setBaseAddress(addressL);

                    callback.accept(componentViewA, componentViewB, componentViewC, componentViewD, componentViewE, componentViewF, componentViewG, componentViewH, componentViewI, componentViewJ, componentViewK, componentViewL);

                    // Addresses advance only after the callback returns, so the first row uses the
                    // base address. For shared fields the step is 0 and the address stays fixed.
                    addressA += stepA;
                    addressB += stepB;
                    addressC += stepC;
                    addressD += stepD;
                    addressE += stepE;
                    addressF += stepF;
                    addressG += stepG;
                    addressH += stepH;
                    addressI += stepI;
                    addressJ += stepJ;
                    addressK += stepK;
                    addressL += stepL;
                }
            } finally {
                // Runs on every exit path, including exceptions thrown by the callback or by the
                // native field lookups.
                world.viewCache().exitIteration();
            }
        }, world.arena());
        // The stub is stored in desc before build(), so the observer created from desc invokes it.
        ecs_observer_desc_t.callback(desc, callbackStub);

        return build();
    }

    /**
     * Same walk as the overload above, but each call also receives the row's entity id.
     */
    public <A, B, C, D, E, F, G, H, I, J, K, L, VA extends ComponentView, VB extends ComponentView, VC extends ComponentView, VD extends ComponentView, VE extends ComponentView, VF extends ComponentView, VG extends ComponentView, VH extends ComponentView, VI extends ComponentView, VJ extends ComponentView, VK extends ComponentView, VL extends ComponentView>
    Observer eachView(Class<A> componentClassA, Class<B> componentClassB, Class<C> componentClassC, Class<D> componentClassD, Class<E> componentClassE, Class<F> componentClassF, Class<G> componentClassG, Class<H> componentClassH, Class<I> componentClassI, Class<J> componentClassJ, Class<K> componentClassK, Class<L> componentClassL,
                      ComponentView12WithEntityCallback<VA, VB, VC, VD, VE, VF, VG, VH, VI, VJ, VK, VL> callback) {
        final Component<?> componentA = world.componentRegistry().getComponent(componentClassA);
        final Component<?> componentB = world.componentRegistry().getComponent(componentClassB);
        final Component<?> componentC = world.componentRegistry().getComponent(componentClassC);
        final Component<?> componentD = world.componentRegistry().getComponent(componentClassD);
        final Component<?> componentE = world.componentRegistry().getComponent(componentClassE);
        final Component<?> componentF = world.componentRegistry().getComponent(componentClassF);
        final Component<?> componentG = world.componentRegistry().getComponent(componentClassG);
        final Component<?> componentH = world.componentRegistry().getComponent(componentClassH);
        final Component<?> componentI = world.componentRegistry().getComponent(componentClassI);
        final Component<?> componentJ = world.componentRegistry().getComponent(componentClassJ);
        final Component<?> componentK = world.componentRegistry().getComponent(componentClassK);
        final Component<?> componentL = world.componentRegistry().getComponent(componentClassL);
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

        final MemorySegment callbackStub = ecs_iter_action_t.allocate((iterSegment) -> {
            world.viewCache().enterIteration();
            try {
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

                // One 64-bit entity id per row, indexed by the same row number as the field
                // addresses.
                final MemorySegment entities = ecs_iter_t.entities(iterSegment);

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

                // Unlike the overload above, count is not raised to 1 when there is no table. With
                // zero rows the callback never runs and entities is never read.
                final int count = ecs_iter_t.count(iterSegment);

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

                long stepA = isSelfA ? sizeA : 0;
                long addressA = baseA;
                if (!isSelfA) componentViewA.setBaseAddress(baseA);

                long stepB = isSelfB ? sizeB : 0;
                long addressB = baseB;
                if (!isSelfB) componentViewB.setBaseAddress(baseB);

                long stepC = isSelfC ? sizeC : 0;
                long addressC = baseC;
                if (!isSelfC) componentViewC.setBaseAddress(baseC);

                long stepD = isSelfD ? sizeD : 0;
                long addressD = baseD;
                if (!isSelfD) componentViewD.setBaseAddress(baseD);

                long stepE = isSelfE ? sizeE : 0;
                long addressE = baseE;
                if (!isSelfE) componentViewE.setBaseAddress(baseE);

                long stepF = isSelfF ? sizeF : 0;
                long addressF = baseF;
                if (!isSelfF) componentViewF.setBaseAddress(baseF);

                long stepG = isSelfG ? sizeG : 0;
                long addressG = baseG;
                if (!isSelfG) componentViewG.setBaseAddress(baseG);

                long stepH = isSelfH ? sizeH : 0;
                long addressH = baseH;
                if (!isSelfH) componentViewH.setBaseAddress(baseH);

                long stepI = isSelfI ? sizeI : 0;
                long addressI = baseI;
                if (!isSelfI) componentViewI.setBaseAddress(baseI);

                long stepJ = isSelfJ ? sizeJ : 0;
                long addressJ = baseJ;
                if (!isSelfJ) componentViewJ.setBaseAddress(baseJ);

                long stepK = isSelfK ? sizeK : 0;
                long addressK = baseK;
                if (!isSelfK) componentViewK.setBaseAddress(baseK);

                long stepL = isSelfL ? sizeL : 0;
                long addressL = baseL;
                if (!isSelfL) componentViewL.setBaseAddress(baseL);

                for (int i = 0; i < count; i++) {
                    // Row i of entities pairs with the i-th step of every self field's address.
                    long entityId = entities.getAtIndex(ValueLayout.JAVA_LONG, i);

                    if (isSelfA)
                        componentViewA.setBaseAddress(addressA);
                    if (isSelfB)
                        componentViewB.setBaseAddress(addressB);
                    if (isSelfC)
                        componentViewC.setBaseAddress(addressC);
                    if (isSelfD)
                        componentViewD.setBaseAddress(addressD);
                    if (isSelfE)
                        componentViewE.setBaseAddress(addressE);
                    if (isSelfF)
                        componentViewF.setBaseAddress(addressF);
                    if (isSelfG)
                        componentViewG.setBaseAddress(addressG);
                    if (isSelfH)
                        componentViewH.setBaseAddress(addressH);
                    if (isSelfI)
                        componentViewI.setBaseAddress(addressI);
                    if (isSelfJ)
                        componentViewJ.setBaseAddress(addressJ);
                    if (isSelfK)
                        componentViewK.setBaseAddress(addressK);
                    if (isSelfL)
                        componentViewL.setBaseAddress(addressL);

                    // The entity id comes first, followed by the views in the same A to L order as
                    // the class arguments and field indexes.
                    callback.accept(entityId, componentViewA, componentViewB, componentViewC, componentViewD, componentViewE, componentViewF, componentViewG, componentViewH, componentViewI, componentViewJ, componentViewK, componentViewL);

                    addressA += stepA;
                    addressB += stepB;
                    addressC += stepC;
                    addressD += stepD;
                    addressE += stepE;
                    addressF += stepF;
                    addressG += stepG;
                    addressH += stepH;
                    addressI += stepI;
                    addressJ += stepJ;
                    addressK += stepK;
                    addressL += stepL;
                }
            } finally {
                world.viewCache().exitIteration();
            }
        }, world.arena());
        ecs_observer_desc_t.callback(desc, callbackStub);

        return build();
    }
}
