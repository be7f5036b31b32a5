package io.github.meltevan.flecs;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;

/**
 * Abstract base class for observer builders.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public abstract class ObserverBuilderBase extends QueryTermBuilder<ObserverBuilder> {
    protected final MemorySegment desc;

    // Builds an observer whose callback gets nine component views per matched row, in the order
    // classA to classI. Field index N in the query must be the component of the N-th class
    // argument.
    public <A, B, C, D, E, F, G, H, I, VA extends ComponentView, VB extends ComponentView, VC extends ComponentView, VD extends ComponentView, VE extends ComponentView, VF extends ComponentView, VG extends ComponentView, VH extends ComponentView, VI extends ComponentView> Observer eachView(
            Class<A> classA, Class<B> classB, Class<C> classC, Class<D> classD, Class<E> classE,
            Class<F> classF, Class<G> classG, Class<H> classH, Class<I> classI,
            ComponentView9Callback<VA, VB, VC, VD, VE, VF, VG, VH, VI> callback) {

        Component<?> compA = world.componentRegistry().getComponent(classA);
        Component<?> compB = world.componentRegistry().getComponent(classB);
        Component<?> compC = world.componentRegistry().getComponent(classC);
        Component<?> compD = world.componentRegistry().getComponent(classD);
        Component<?> compE = world.componentRegistry().getComponent(classE);
        Component<?> compF = world.componentRegistry().getComponent(classF);
        Component<?> compG = world.componentRegistry().getComponent(classG);
        Component<?> compH = world.componentRegistry().getComponent(classH);
        Component<?> compI = world.componentRegistry().getComponent(classI);

        // Component sizes are read once, when the observer is built, and captured by the native
        // callback as byte strides.
        long stepA = compA.size(), stepB = compB.size(), stepC = compC.size(), stepD = compD.size();
        long stepE = compE.size(), stepF = compF.size(), stepG = compG.size(), stepH = compH.size(), stepI = compI.size();

        // The native upcall stub lives in the world arena, so it stays valid as long as the world
        // does.
        MemorySegment c_callback = ecs_iter_action_t.allocate(iter -> {
            // Paired with exitIteration in the finally block, so the view cache is restored even
            // if the callback throws.
            world.viewCache().enterIteration();
            try {
                // A view is acquired once per native invocation and repointed for every row. The
                // callback must not keep a view after it returns.
                VA viewA = (VA) world.viewCache().acquireComponentMutView(classA);
                VB viewB = (VB) world.viewCache().acquireComponentMutView(classB);
                VC viewC = (VC) world.viewCache().acquireComponentMutView(classC);
                VD viewD = (VD) world.viewCache().acquireComponentMutView(classD);
                VE viewE = (VE) world.viewCache().acquireComponentMutView(classE);
                VF viewF = (VF) world.viewCache().acquireComponentMutView(classF);
                VG viewG = (VG) world.viewCache().acquireComponentMutView(classG);
                VH viewH = (VH) world.viewCache().acquireComponentMutView(classH);
                VI viewI = (VI) world.viewCache().acquireComponentMutView(classI);

                // The byte index selects the query field, and the passed size must match the
                // component size the field holds.
                long currentA = flecs_h.ecs_field_w_size(iter, stepA, (byte) 0).address();
                long currentB = flecs_h.ecs_field_w_size(iter, stepB, (byte) 1).address();
                long currentC = flecs_h.ecs_field_w_size(iter, stepC, (byte) 2).address();
                long currentD = flecs_h.ecs_field_w_size(iter, stepD, (byte) 3).address();
                long currentE = flecs_h.ecs_field_w_size(iter, stepE, (byte) 4).address();
                long currentF = flecs_h.ecs_field_w_size(iter, stepF, (byte) 5).address();
                long currentG = flecs_h.ecs_field_w_size(iter, stepG, (byte) 6).address();
                long currentH = flecs_h.ecs_field_w_size(iter, stepH, (byte) 7).address();
                long currentI = flecs_h.ecs_field_w_size(iter, stepI, (byte) 8).address();
                int count = ecs_iter_t.count(iter);

                // With no rows and no table, the event has no table to iterate. Forcing count to 1
                // still runs the callback once with the field addresses as given.
                if (count == 0 && ecs_iter_t.table(iter).address() == 0L) {
                    count = 1;
                }

                // A field is self when its data comes from the matched entities' own table.
                // Otherwise it comes from a single other source shared by every row.
                boolean isSelfA = (flecs_h.ecs_field_is_self(iter, (byte) 0));
                boolean isSelfB = (flecs_h.ecs_field_is_self(iter, (byte) 1));
                boolean isSelfC = (flecs_h.ecs_field_is_self(iter, (byte) 2));
                boolean isSelfD = (flecs_h.ecs_field_is_self(iter, (byte) 3));
                boolean isSelfE = (flecs_h.ecs_field_is_self(iter, (byte) 4));
                boolean isSelfF = (flecs_h.ecs_field_is_self(iter, (byte) 5));
                boolean isSelfG = (flecs_h.ecs_field_is_self(iter, (byte) 6));
                boolean isSelfH = (flecs_h.ecs_field_is_self(iter, (byte) 7));
                boolean isSelfI = (flecs_h.ecs_field_is_self(iter, (byte) 8));

                // A non-self field has one value for all rows, so its address does not advance.
                // For example, with stepA = 8 and three rows, a self field visits base, base+8 and
                // base+16, while a non-self field stays at base.
                long strideA = isSelfA ? stepA : 0;
                long strideB = isSelfB ? stepB : 0;
                long strideC = isSelfC ? stepC : 0;
                long strideD = isSelfD ? stepD : 0;
                long strideE = isSelfE ? stepE : 0;
                long strideF = isSelfF ? stepF : 0;
                long strideG = isSelfG ? stepG : 0;
                long strideH = isSelfH ? stepH : 0;
                long strideI = isSelfI ? stepI : 0;

                long addrA = currentA;
                long addrB = currentB;
                long addrC = currentC;
                long addrD = currentD;
                long addrE = currentE;
                long addrF = currentF;
                long addrG = currentG;
                long addrH = currentH;
                long addrI = currentI;

                // Non-self views never move, so they are pointed once before the loop rather than
                // on every row.
                if (!isSelfA) viewA.setBaseAddress(currentA);
                if (!isSelfB) viewB.setBaseAddress(currentB);
                if (!isSelfC) viewC.setBaseAddress(currentC);
                if (!isSelfD) viewD.setBaseAddress(currentD);
                if (!isSelfE) viewE.setBaseAddress(currentE);
                if (!isSelfF) viewF.setBaseAddress(currentF);
                if (!isSelfG) viewG.setBaseAddress(currentG);
                if (!isSelfH) viewH.setBaseAddress(currentH);
                if (!isSelfI) viewI.setBaseAddress(currentI);

                for (int i = 0; i < count; i++) {
                    // Self views are repointed before each call, so the callback sees the current
                    // row's component.
                    if (isSelfA) viewA.setBaseAddress(addrA);
                    if (isSelfB) viewB.setBaseAddress(addrB);
                    if (isSelfC) viewC.setBaseAddress(addrC);
                    if (isSelfD) viewD.setBaseAddress(addrD);
                    if (isSelfE) viewE.setBaseAddress(addrE);
                    if (isSelfF) viewF.setBaseAddress(addrF);
                    if (isSelfG) viewG.setBaseAddress(addrG);
                    if (isSelfH) viewH.setBaseAddress(addrH);
                    if (isSelfI) viewI.setBaseAddress(addrI);

                    callback.accept(viewA, viewB, viewC, viewD, viewE, viewF, viewG, viewH, viewI);

                    // The addresses advance only after the callback, so row i reads at current + i
                    // * stride.
                    addrA += strideA;
                    addrB += strideB;
                    addrC += strideC;
                    addrD += strideD;
                    addrE += strideE;
                    addrF += strideF;
                    addrG += strideG;
                    addrH += strideH;
                    addrI += strideI;
                }
            } finally {
                world.viewCache().exitIteration();
            }
        }, world.arena());

        // The callback must be stored in the descriptor before build(), which creates the observer
        // from it.
        ecs_observer_desc_t.callback(desc, c_callback);

        return build();
    }

    // Same as the nine-view overload, but the callback also receives the entity id of each row.
    public <A, B, C, D, E, F, G, H, I, VA extends ComponentView, VB extends ComponentView, VC extends ComponentView, VD extends ComponentView, VE extends ComponentView, VF extends ComponentView, VG extends ComponentView, VH extends ComponentView, VI extends ComponentView> Observer eachView(
            Class<A> classA, Class<B> classB, Class<C> classC, Class<D> classD, Class<E> classE,
            Class<F> classF, Class<G> classG, Class<H> classH, Class<I> classI,
            ComponentView9WithEntityCallback<VA, VB, VC, VD, VE, VF, VG, VH, VI> callback) {

        Component<?> compA = world.componentRegistry().getComponent(classA);
        Component<?> compB = world.componentRegistry().getComponent(classB);
        Component<?> compC = world.componentRegistry().getComponent(classC);
        Component<?> compD = world.componentRegistry().getComponent(classD);
        Component<?> compE = world.componentRegistry().getComponent(classE);
        Component<?> compF = world.componentRegistry().getComponent(classF);
        Component<?> compG = world.componentRegistry().getComponent(classG);
        Component<?> compH = world.componentRegistry().getComponent(classH);
        Component<?> compI = world.componentRegistry().getComponent(classI);

        long stepA = compA.size(), stepB = compB.size(), stepC = compC.size(), stepD = compD.size();
        long stepE = compE.size(), stepF = compF.size(), stepG = compG.size(), stepH = compH.size(), stepI = compI.size();

        MemorySegment c_callback = ecs_iter_action_t.allocate(iter -> {
            world.viewCache().enterIteration();
            try {
                VA viewA = (VA) world.viewCache().acquireComponentMutView(classA);
                VB viewB = (VB) world.viewCache().acquireComponentMutView(classB);
                VC viewC = (VC) world.viewCache().acquireComponentMutView(classC);
                VD viewD = (VD) world.viewCache().acquireComponentMutView(classD);
                VE viewE = (VE) world.viewCache().acquireComponentMutView(classE);
                VF viewF = (VF) world.viewCache().acquireComponentMutView(classF);
                VG viewG = (VG) world.viewCache().acquireComponentMutView(classG);
                VH viewH = (VH) world.viewCache().acquireComponentMutView(classH);
                VI viewI = (VI) world.viewCache().acquireComponentMutView(classI);

                // One 64-bit entity id per row, indexed the same way as the self fields.
                MemorySegment entities = ecs_iter_t.entities(iter);

                long currentA = flecs_h.ecs_field_w_size(iter, stepA, (byte) 0).address();
                long currentB = flecs_h.ecs_field_w_size(iter, stepB, (byte) 1).address();
                long currentC = flecs_h.ecs_field_w_size(iter, stepC, (byte) 2).address();
                long currentD = flecs_h.ecs_field_w_size(iter, stepD, (byte) 3).address();
                long currentE = flecs_h.ecs_field_w_size(iter, stepE, (byte) 4).address();
                long currentF = flecs_h.ecs_field_w_size(iter, stepF, (byte) 5).address();
                long currentG = flecs_h.ecs_field_w_size(iter, stepG, (byte) 6).address();
                long currentH = flecs_h.ecs_field_w_size(iter, stepH, (byte) 7).address();
                long currentI = flecs_h.ecs_field_w_size(iter, stepI, (byte) 8).address();
                // Unlike the overload without the entity, this one has no single-call fallback for
                // a count of 0. An empty iteration makes no calls.
                int count = ecs_iter_t.count(iter);

                boolean isSelfA = (flecs_h.ecs_field_is_self(iter, (byte) 0));
                boolean isSelfB = (flecs_h.ecs_field_is_self(iter, (byte) 1));
                boolean isSelfC = (flecs_h.ecs_field_is_self(iter, (byte) 2));
                boolean isSelfD = (flecs_h.ecs_field_is_self(iter, (byte) 3));
                boolean isSelfE = (flecs_h.ecs_field_is_self(iter, (byte) 4));
                boolean isSelfF = (flecs_h.ecs_field_is_self(iter, (byte) 5));
                boolean isSelfG = (flecs_h.ecs_field_is_self(iter, (byte) 6));
                boolean isSelfH = (flecs_h.ecs_field_is_self(iter, (byte) 7));
                boolean isSelfI = (flecs_h.ecs_field_is_self(iter, (byte) 8));

                long strideA = isSelfA ? stepA : 0;
                long strideB = isSelfB ? stepB : 0;
                long strideC = isSelfC ? stepC : 0;
                long strideD = isSelfD ? stepD : 0;
                long strideE = isSelfE ? stepE : 0;
                long strideF = isSelfF ? stepF : 0;
                long strideG = isSelfG ? stepG : 0;
                long strideH = isSelfH ? stepH : 0;
                long strideI = isSelfI ? stepI : 0;

                long addrA = currentA;
                long addrB = currentB;
                long addrC = currentC;
                long addrD = currentD;
                long addrE = currentE;
                long addrF = currentF;
                long addrG = currentG;
                long addrH = currentH;
                long addrI = currentI;

                if (!isSelfA) viewA.setBaseAddress(currentA);
                if (!isSelfB) viewB.setBaseAddress(currentB);
                if (!isSelfC) viewC.setBaseAddress(currentC);
                if (!isSelfD) viewD.setBaseAddress(currentD);
                if (!isSelfE) viewE.setBaseAddress(currentE);
                if (!isSelfF) viewF.setBaseAddress(currentF);
                if (!isSelfG) viewG.setBaseAddress(currentG);
                if (!isSelfH) viewH.setBaseAddress(currentH);
                if (!isSelfI) viewI.setBaseAddress(currentI);

                for (int i = 0; i < count; i++) {
                    // Index i is the same row whose components the self views point at in this
                    // pass.
                    long entityId = entities.getAtIndex(ValueLayout.JAVA_LONG, i);

                    if (isSelfA) viewA.setBaseAddress(addrA);
                    if (isSelfB) viewB.setBaseAddress(addrB);
                    if (isSelfC) viewC.setBaseAddress(addrC);
                    if (isSelfD) viewD.setBaseAddress(addrD);
                    if (isSelfE) viewE.setBaseAddress(addrE);
                    if (isSelfF) viewF.setBaseAddress(addrF);
                    if (isSelfG) viewG.setBaseAddress(addrG);
                    if (isSelfH) viewH.setBaseAddress(addrH);
                    if (isSelfI) viewI.setBaseAddress(addrI);

                    callback.accept(entityId, viewA, viewB, viewC, viewD, viewE, viewF, viewG, viewH, viewI);

                    // Strides are zero for non-self fields, so only the self views move to the
                    // next row.
                    addrA += strideA;
                    addrB += strideB;
                    addrC += strideC;
                    addrD += strideD;
                    addrE += strideE;
                    addrF += strideF;
                    addrG += strideG;
                    addrH += strideH;
                    addrI += strideI;
                }
            } finally {
                // Runs even when the callback throws, keeping enter and exit balanced for the view
                // cache.
                world.viewCache().exitIteration();
            }
        }, world.arena());

        // Attached before build() so that the created observer uses this callback.
        ecs_observer_desc_t.callback(desc, c_callback);

        return build();
    }
}
