package io.github.meltevan.flecs;

import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;

/**
 * Base for observer builders. Each method here wraps a typed callback in a native iteration stub,
 * stores it in the observer descriptor and then builds. Only one callback per builder takes
 * effect, because each call overwrites the descriptor's callback slot.
 */
public abstract class ObserverBuilderBase extends QueryTermBuilder<ObserverBuilder> {
    /**
     * Native observer descriptor. The methods below write the callback into it, and build() must
     * run after that write.
     */
    protected final MemorySegment desc;
    public <A, B, C, D, E, VA extends ComponentView, VB extends ComponentView, VC extends ComponentView, VD extends ComponentView, VE extends ComponentView> Observer eachView(
        Class<A> classA, Class<B> classB, Class<C> classC, Class<D> classD, Class<E> classE,
        ComponentView5Callback<VA, VB, VC, VD, VE> callback
    ) {
        // Components are resolved and their sizes captured once, when the observer is built. The
        // per-event stub then does no registry lookups.
        Component<?> cA = world.componentRegistry().getComponent(classA);
        Component<?> cB = world.componentRegistry().getComponent(classB);
        Component<?> cC = world.componentRegistry().getComponent(classC);
        Component<?> cD = world.componentRegistry().getComponent(classD);
        Component<?> cE = world.componentRegistry().getComponent(classE);
        long sizeA = cA.size(), sizeB = cB.size(), sizeC = cC.size(), sizeD = cD.size(), sizeE = cE.size();

        // The upcall stub is allocated in the world arena, so it stays callable for as long as
        // that arena lives, not just for this builder.
        MemorySegment stub = ecs_iter_action_t.allocate(iterSeg -> {
            // Every enterIteration is paired with the exitIteration in the finally block. The view
            // cache is therefore restored even if the callback throws.
            world.viewCache().enterIteration();
            try {
                // Views are acquired on each event, inside the iteration scope. Each call returns
                // a view object that is reused for every row of this event.
                @SuppressWarnings("unchecked") VA viewA = (VA) world.viewCache().acquireComponentMutView(classA);
                @SuppressWarnings("unchecked") VB viewB = (VB) world.viewCache().acquireComponentMutView(classB);
                @SuppressWarnings("unchecked") VC viewC = (VC) world.viewCache().acquireComponentMutView(classC);
                @SuppressWarnings("unchecked") VD viewD = (VD) world.viewCache().acquireComponentMutView(classD);
                @SuppressWarnings("unchecked") VE viewE = (VE) world.viewCache().acquireComponentMutView(classE);

                // Field indices 0 to 4 follow the order of the terms in the query. Each size must
                // match the component at that index, or the base address is read with the wrong
                // element size.
                long baseA = flecs_h.ecs_field_w_size(iterSeg, sizeA, (byte) 0).address();
                long baseB = flecs_h.ecs_field_w_size(iterSeg, sizeB, (byte) 1).address();
                long baseC = flecs_h.ecs_field_w_size(iterSeg, sizeC, (byte) 2).address();
                long baseD = flecs_h.ecs_field_w_size(iterSeg, sizeD, (byte) 3).address();
                long baseE = flecs_h.ecs_field_w_size(iterSeg, sizeE, (byte) 4).address();

                int count = ecs_iter_t.count(iterSeg);
                // When an event has no table and no rows, the callback still runs once, using the
                // field base addresses as they are. The entity and iter variants below make no
                // such adjustment, so they skip the callback in that case.
                if (count == 0 && ecs_iter_t.table(iterSeg).address() == 0) count = 1;

                boolean isSelfA = flecs_h.ecs_field_is_self(iterSeg, (byte) 0);
                boolean isSelfB = flecs_h.ecs_field_is_self(iterSeg, (byte) 1);
                boolean isSelfC = flecs_h.ecs_field_is_self(iterSeg, (byte) 2);
                boolean isSelfD = flecs_h.ecs_field_is_self(iterSeg, (byte) 3);
                boolean isSelfE = flecs_h.ecs_field_is_self(iterSeg, (byte) 4);

                // A field that is not self-owned, such as one inherited or taken from another
                // entity, has a single value for all rows. Its stride is 0, and its view is
                // pointed at the value once, before the loop.
                long strideA = isSelfA ? sizeA : 0, cursorA = baseA;
                if (!isSelfA) viewA.setBaseAddress(baseA);
                long strideB = isSelfB ? sizeB : 0, cursorB = baseB;
                if (!isSelfB) viewB.setBaseAddress(baseB);
                long strideC = isSelfC ? sizeC : 0, cursorC = baseC;
                if (!isSelfC) viewC.setBaseAddress(baseC);
                long strideD = isSelfD ? sizeD : 0, cursorD = baseD;
                if (!isSelfD) viewD.setBaseAddress(baseD);
                long strideE = isSelfE ? sizeE : 0, cursorE = baseE;
                if (!isSelfE) viewE.setBaseAddress(baseE);

                for (int i = 0; i < count; i++) {
                    // Self-owned fields are rebased on every row, because the same view instance
                    // is passed to every callback. A callback must not keep a view after it
                    // returns, since the next row moves it.
                    if (isSelfA) viewA.setBaseAddress(cursorA);
                    if (isSelfB) viewB.setBaseAddress(cursorB);
                    if (isSelfC) viewC.setBaseAddress(cursorC);
                    if (isSelfD) viewD.setBaseAddress(cursorD);
                    if (isSelfE) viewE.setBaseAddress(cursorE);
                    callback.accept(viewA, viewB, viewC, viewD, viewE);
                    // Cursors advance by the component size only for self-owned fields. For
                    // example, with sizeA = 12, row 3 reads from baseA + 36, while a shared field
                    // stays at its base.
                    cursorA += strideA;
                    cursorB += strideB;
                    cursorC += strideC;
                    cursorD += strideD;
                    cursorE += strideE;
                }
            } finally {
                world.viewCache().exitIteration();
            }
        }, world.arena());

        // The stub is installed before build() reads the descriptor. Swapping these two steps
        // would build an observer without this callback.
        ecs_observer_desc_t.callback(desc, stub);
        return build();
    }

    public <A, B, C, D, E, VA extends ComponentView, VB extends ComponentView, VC extends ComponentView, VD extends ComponentView, VE extends ComponentView> Observer eachView(
        Class<A> classA, Class<B> classB, Class<C> classC, Class<D> classD, Class<E> classE,
        ComponentView5WithEntityCallback<VA, VB, VC, VD, VE> callback
    ) {
        Component<?> cA = world.componentRegistry().getComponent(classA);
        Component<?> cB = world.componentRegistry().getComponent(classB);
        Component<?> cC = world.componentRegistry().getComponent(classC);
        Component<?> cD = world.componentRegistry().getComponent(classD);
        Component<?> cE = world.componentRegistry().getComponent(classE);
        long sizeA = cA.size(), sizeB = cB.size(), sizeC = cC.size(), sizeD = cD.size(), sizeE = cE.size();

        MemorySegment stub = ecs_iter_action_t.allocate(iterSeg -> {
            world.viewCache().enterIteration();
            try {
                @SuppressWarnings("unchecked") VA viewA = (VA) world.viewCache().acquireComponentMutView(classA);
                @SuppressWarnings("unchecked") VB viewB = (VB) world.viewCache().acquireComponentMutView(classB);
                @SuppressWarnings("unchecked") VC viewC = (VC) world.viewCache().acquireComponentMutView(classC);
                @SuppressWarnings("unchecked") VD viewD = (VD) world.viewCache().acquireComponentMutView(classD);
                @SuppressWarnings("unchecked") VE viewE = (VE) world.viewCache().acquireComponentMutView(classE);

                // The entity array holds one 64-bit id per row, and it is indexed in step with the
                // component rows.
                var entitiesSeg = ecs_iter_t.entities(iterSeg);
                long baseA = flecs_h.ecs_field_w_size(iterSeg, sizeA, (byte) 0).address();
                long baseB = flecs_h.ecs_field_w_size(iterSeg, sizeB, (byte) 1).address();
                long baseC = flecs_h.ecs_field_w_size(iterSeg, sizeC, (byte) 2).address();
                long baseD = flecs_h.ecs_field_w_size(iterSeg, sizeD, (byte) 3).address();
                long baseE = flecs_h.ecs_field_w_size(iterSeg, sizeE, (byte) 4).address();

                int count = ecs_iter_t.count(iterSeg);

                boolean isSelfA = flecs_h.ecs_field_is_self(iterSeg, (byte) 0);
                boolean isSelfB = flecs_h.ecs_field_is_self(iterSeg, (byte) 1);
                boolean isSelfC = flecs_h.ecs_field_is_self(iterSeg, (byte) 2);
                boolean isSelfD = flecs_h.ecs_field_is_self(iterSeg, (byte) 3);
                boolean isSelfE = flecs_h.ecs_field_is_self(iterSeg, (byte) 4);

                long strideA = isSelfA ? sizeA : 0, cursorA = baseA;
                if (!isSelfA) viewA.setBaseAddress(baseA);
                long strideB = isSelfB ? sizeB : 0, cursorB = baseB;
                if (!isSelfB) viewB.setBaseAddress(baseB);
                long strideC = isSelfC ? sizeC : 0, cursorC = baseC;
                if (!isSelfC) viewC.setBaseAddress(baseC);
                long strideD = isSelfD ? sizeD : 0, cursorD = baseD;
                if (!isSelfD) viewD.setBaseAddress(baseD);
                long strideE = isSelfE ? sizeE : 0, cursorE = baseE;
                if (!isSelfE) viewE.setBaseAddress(baseE);

                for (int i = 0; i < count; i++) {
                    // The entity id for row i is read at byte offset i * 8 of the entity array.
                    long entityId = entitiesSeg.getAtIndex(ValueLayout.JAVA_LONG, i);
                    if (isSelfA) viewA.setBaseAddress(cursorA);
                    if (isSelfB) viewB.setBaseAddress(cursorB);
                    if (isSelfC) viewC.setBaseAddress(cursorC);
                    if (isSelfD) viewD.setBaseAddress(cursorD);
                    if (isSelfE) viewE.setBaseAddress(cursorE);
                    callback.accept(entityId, viewA, viewB, viewC, viewD, viewE);
                    cursorA += strideA;
                    cursorB += strideB;
                    cursorC += strideC;
                    cursorD += strideD;
                    cursorE += strideE;
                }
            } finally {
                world.viewCache().exitIteration();
            }
        }, world.arena());

        ecs_observer_desc_t.callback(desc, stub);
        return build();
    }

    public <A, B, C, D, E, VA extends ComponentView, VB extends ComponentView, VC extends ComponentView, VD extends ComponentView, VE extends ComponentView> Observer eachView(
        Class<A> classA, Class<B> classB, Class<C> classC, Class<D> classD, Class<E> classE,
        ComponentView5WithIterCallback<VA, VB, VC, VD, VE> callback
    ) {
        Component<?> cA = world.componentRegistry().getComponent(classA);
        Component<?> cB = world.componentRegistry().getComponent(classB);
        Component<?> cC = world.componentRegistry().getComponent(classC);
        Component<?> cD = world.componentRegistry().getComponent(classD);
        Component<?> cE = world.componentRegistry().getComponent(classE);
        long sizeA = cA.size(), sizeB = cB.size(), sizeC = cC.size(), sizeD = cD.size(), sizeE = cE.size();

        MemorySegment stub = ecs_iter_action_t.allocate(iterSeg -> {
            world.viewCache().enterIteration();
            try {
                @SuppressWarnings("unchecked") VA viewA = (VA) world.viewCache().acquireComponentMutView(classA);
                @SuppressWarnings("unchecked") VB viewB = (VB) world.viewCache().acquireComponentMutView(classB);
                @SuppressWarnings("unchecked") VC viewC = (VC) world.viewCache().acquireComponentMutView(classC);
                @SuppressWarnings("unchecked") VD viewD = (VD) world.viewCache().acquireComponentMutView(classD);
                @SuppressWarnings("unchecked") VE viewE = (VE) world.viewCache().acquireComponentMutView(classE);

                // The iterator wrapper is obtained on each event. The callback receives it
                // together with the row index, so it can look up anything else about the current
                // row.
                var iter = iterFor(iterSeg);
                long baseA = flecs_h.ecs_field_w_size(iterSeg, sizeA, (byte) 0).address();
                long baseB = flecs_h.ecs_field_w_size(iterSeg, sizeB, (byte) 1).address();
                long baseC = flecs_h.ecs_field_w_size(iterSeg, sizeC, (byte) 2).address();
                long baseD = flecs_h.ecs_field_w_size(iterSeg, sizeD, (byte) 3).address();
                long baseE = flecs_h.ecs_field_w_size(iterSeg, sizeE, (byte) 4).address();

                int count = ecs_iter_t.count(iterSeg);

                boolean isSelfA = flecs_h.ecs_field_is_self(iterSeg, (byte) 0);
                boolean isSelfB = flecs_h.ecs_field_is_self(iterSeg, (byte) 1);
                boolean isSelfC = flecs_h.ecs_field_is_self(iterSeg, (byte) 2);
                boolean isSelfD = flecs_h.ecs_field_is_self(iterSeg, (byte) 3);
                boolean isSelfE = flecs_h.ecs_field_is_self(iterSeg, (byte) 4);

                long strideA = isSelfA ? sizeA : 0, cursorA = baseA;
                if (!isSelfA) viewA.setBaseAddress(baseA);
                long strideB = isSelfB ? sizeB : 0, cursorB = baseB;
                if (!isSelfB) viewB.setBaseAddress(baseB);
                long strideC = isSelfC ? sizeC : 0, cursorC = baseC;
                if (!isSelfC) viewC.setBaseAddress(baseC);
                long strideD = isSelfD ? sizeD : 0, cursorD = baseD;
                if (!isSelfD) viewD.setBaseAddress(baseD);
                long strideE = isSelfE ? sizeE : 0, cursorE = baseE;
                if (!isSelfE) viewE.setBaseAddress(baseE);

                for (int i = 0; i < count; i++) {
                    if (isSelfA) viewA.setBaseAddress(cursorA);
                    if (isSelfB) viewB.setBaseAddress(cursorB);
                    if (isSelfC) viewC.setBaseAddress(cursorC);
                    if (isSelfD) viewD.setBaseAddress(cursorD);
                    if (isSelfE) viewE.setBaseAddress(cursorE);
                    callback.accept(iter, i, viewA, viewB, viewC, viewD, viewE);
                    cursorA += strideA;
                    cursorB += strideB;
                    cursorC += strideC;
                    cursorD += strideD;
                    cursorE += strideE;
                }
            } finally {
                world.viewCache().exitIteration();
            }
        }, world.arena());

        ecs_observer_desc_t.callback(desc, stub);
        return build();
    }

    /**
     * This variant passes copies read through Component.read instead of views. It does not use the
     * view cache, so no enter or exit step is needed.
     */
    public <A, B, C, D, E, F> Observer each(
            Class<A> classA, Class<B> classB, Class<C> classC,
            Class<D> classD, Class<E> classE, Class<F> classF,
            Component6Callback<A, B, C, D, E, F> callback
    ) {
        Component<A> cA = world.componentRegistry().getComponent(classA);
        Component<B> cB = world.componentRegistry().getComponent(classB);
        Component<C> cC = world.componentRegistry().getComponent(classC);
        Component<D> cD = world.componentRegistry().getComponent(classD);
        Component<E> cE = world.componentRegistry().getComponent(classE);
        Component<F> cF = world.componentRegistry().getComponent(classF);

        long sizeA = cA.size();
        long sizeB = cB.size();
        long sizeC = cC.size();
        long sizeD = cD.size();
        long sizeE = cE.size();
        long sizeF = cF.size();

        MemorySegment stub = ecs_iter_action_t.allocate(iterSeg -> {
            // Fields are taken as segments here rather than raw addresses, because Component.read
            // reads at an offset within the segment.
            MemorySegment fieldA = flecs_h.ecs_field_w_size(iterSeg, sizeA, (byte) 0);
            MemorySegment fieldB = flecs_h.ecs_field_w_size(iterSeg, sizeB, (byte) 1);
            MemorySegment fieldC = flecs_h.ecs_field_w_size(iterSeg, sizeC, (byte) 2);
            MemorySegment fieldD = flecs_h.ecs_field_w_size(iterSeg, sizeD, (byte) 3);
            MemorySegment fieldE = flecs_h.ecs_field_w_size(iterSeg, sizeE, (byte) 4);
            MemorySegment fieldF = flecs_h.ecs_field_w_size(iterSeg, sizeF, (byte) 5);

            int count = ecs_iter_t.count(iterSeg);
            // As in the first view variant, an event with no table and no rows still invokes the
            // callback once.
            if (count == 0 && ecs_iter_t.table(iterSeg).address() == 0) count = 1;

            boolean isSelfA = flecs_h.ecs_field_is_self(iterSeg, (byte) 0);
            boolean isSelfB = flecs_h.ecs_field_is_self(iterSeg, (byte) 1);
            boolean isSelfC = flecs_h.ecs_field_is_self(iterSeg, (byte) 2);
            boolean isSelfD = flecs_h.ecs_field_is_self(iterSeg, (byte) 3);
            boolean isSelfE = flecs_h.ecs_field_is_self(iterSeg, (byte) 4);
            boolean isSelfF = flecs_h.ecs_field_is_self(iterSeg, (byte) 5);

            for (int i = 0; i < count; i++) {
                // A field whose address is 0 is passed as null. For self-owned fields the read
                // offset is i * size, for example 2 * 16 = 32 for row 2. Shared fields always read
                // offset 0.
                A a = fieldA.address() == 0 ? null : cA.read(fieldA, (isSelfA ? i : 0) * sizeA);
                B b = fieldB.address() == 0 ? null : cB.read(fieldB, (isSelfB ? i : 0) * sizeB);
                C c = fieldC.address() == 0 ? null : cC.read(fieldC, (isSelfC ? i : 0) * sizeC);
                D d = fieldD.address() == 0 ? null : cD.read(fieldD, (isSelfD ? i : 0) * sizeD);
                E e = fieldE.address() == 0 ? null : cE.read(fieldE, (isSelfE ? i : 0) * sizeE);
                F f = fieldF.address() == 0 ? null : cF.read(fieldF, (isSelfF ? i : 0) * sizeF);
                // The values are copies read for this row only, so the callback may keep them
                // after it returns.
                callback.accept(a, b, c, d, e, f);
            }
        }, world.arena());

        ecs_observer_desc_t.callback(desc, stub);
        return build();
    }

    public <A, B, C, D, E, F> Observer each(
            Class<A> classA, Class<B> classB, Class<C> classC,
            Class<D> classD, Class<E> classE, Class<F> classF,
            Component6WithEntityCallback<A, B, C, D, E, F> callback
    ) {
        Component<A> cA = world.componentRegistry().getComponent(classA);
        Component<B> cB = world.componentRegistry().getComponent(classB);
        Component<C> cC = world.componentRegistry().getComponent(classC);
        Component<D> cD = world.componentRegistry().getComponent(classD);
        Component<E> cE = world.componentRegistry().getComponent(classE);
        Component<F> cF = world.componentRegistry().getComponent(classF);

        long sizeA = cA.size();
        long sizeB = cB.size();
        long sizeC = cC.size();
        long sizeD = cD.size();
        long sizeE = cE.size();
        long sizeF = cF.size();

        MemorySegment stub = ecs_iter_action_t.allocate(iterSeg -> {
            // Entity ids are read per row alongside the component values, at the same index i.
            var entitiesSeg = ecs_iter_t.entities(iterSeg);

            MemorySegment fieldA = flecs_h.ecs_field_w_size(iterSeg, sizeA, (byte) 0);
            MemorySegment fieldB = flecs_h.ecs_field_w_size(iterSeg, sizeB, (byte) 1);
            MemorySegment fieldC = flecs_h.ecs_field_w_size(iterSeg, sizeC, (byte) 2);
            MemorySegment fieldD = flecs_h.ecs_field_w_size(iterSeg, sizeD, (byte) 3);
            MemorySegment fieldE = flecs_h.ecs_field_w_size(iterSeg, sizeE, (byte) 4);
            MemorySegment fieldF = flecs_h.ecs_field_w_size(iterSeg, sizeF, (byte) 5);

            int count = ecs_iter_t.count(iterSeg);

            boolean isSelfA = flecs_h.ecs_field_is_self(iterSeg, (byte) 0);
            boolean isSelfB = flecs_h.ecs_field_is_self(iterSeg, (byte) 1);
            boolean isSelfC = flecs_h.ecs_field_is_self(iterSeg, (byte) 2);
            boolean isSelfD = flecs_h.ecs_field_is_self(iterSeg, (byte) 3);
            boolean isSelfE = flecs_h.ecs_field_is_self(iterSeg, (byte) 4);
            boolean isSelfF = flecs_h.ecs_field_is_self(iterSeg, (byte) 5);

            for (int i = 0; i < count; i++) {
                // The entity id for row i is read at byte offset i * 8. With no count adjustment
                // in this variant, an event with zero rows never reaches the callback.
                long entityId = entitiesSeg.getAtIndex(ValueLayout.JAVA_LONG, i);
                A a = fieldA.address() == 0 ? null : cA.read(fieldA, (isSelfA ? i : 0) * sizeA);
                B b = fieldB.address() == 0 ? null : cB.read(fieldB, (isSelfB ? i : 0) * sizeB);
                C c = fieldC.address() == 0 ? null : cC.read(fieldC, (isSelfC ? i : 0) * sizeC);
                D d = fieldD.address() == 0 ? null : cD.read(fieldD, (isSelfD ? i : 0) * sizeD);
                E e = fieldE.address() == 0 ? null : cE.read(fieldE, (isSelfE ? i : 0) * sizeE);
                F f = fieldF.address() == 0 ? null : cF.read(fieldF, (isSelfF ? i : 0) * sizeF);
                callback.accept(entityId, a, b, c, d, e, f);
            }
        }, world.arena());

        ecs_observer_desc_t.callback(desc, stub);
        return build();
    }

}
