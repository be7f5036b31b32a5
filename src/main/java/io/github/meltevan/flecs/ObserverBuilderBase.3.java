package io.github.meltevan.flecs;

import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;

/**
 * Shared base for observer builders. Each eachView/each overload installs one native callback in
 * desc and then builds, so the last overload called before build decides what the observer runs.
 */
public abstract class ObserverBuilderBase extends QueryTermBuilder<ObserverBuilder> {

    /**
     * Native observer descriptor. The callback setters below write into it, and build() reads it.
     */
    protected final MemorySegment desc;

    /**
     * Visits rows through reusable views instead of per-row objects. The four classes bind to
     * fields 0 to 3 in order, so they must follow the term order. The casts to VA to VD are
     * unchecked: a view type that doesn't match what the cache returns fails only where the
     * callback uses it.
     */
    public <A, B, C, D, VA extends ComponentView, VB extends ComponentView,
        VC extends ComponentView, VD extends ComponentView> Observer eachView(
        Class<A> componentClassA, Class<B> componentClassB, Class<C> componentClassC,
        Class<D> componentClassD, ComponentView4Callback<VA, VB, VC, VD> callback) {

        // Components and their sizes are resolved once, at registration. Each native invocation
        // then only reads the captured sizes.
        Component<?> compA = world.componentRegistry().getComponent(componentClassA);
        Component<?> compB = world.componentRegistry().getComponent(componentClassB);
        Component<?> compC = world.componentRegistry().getComponent(componentClassC);
        Component<?> compD = world.componentRegistry().getComponent(componentClassD);

        long sizeA = compA.size();
        long sizeB = compB.size();
        long sizeC = compC.size();
        long sizeD = compD.size();

        // The upcall stub is allocated in the world's arena, so it stays callable as long as that
        // arena. The observer holds only the raw stub address.
        MemorySegment trampoline = ecs_iter_action_t.allocate((iter) -> {
            // Always paired with exitIteration in the finally block, even when the callback
            // throws. Without that the cache would stay marked as iterating.
            world.viewCache().enterIteration();
            try {
                // The same four view objects serve every row of this invocation, and only their
                // base address moves. A view kept past accept() ends up pointing at a later row or
                // at stale memory.
                VA viewA = (VA) world.viewCache().acquireComponentMutView(componentClassA);
                VB viewB = (VB) world.viewCache().acquireComponentMutView(componentClassB);
                VC viewC = (VC) world.viewCache().acquireComponentMutView(componentClassC);
                VD viewD = (VD) world.viewCache().acquireComponentMutView(componentClassD);

                // Field indices 0 to 3 must match the term order. The size passed must be the
                // registered component size.
                long basePtrA = flecs_h.ecs_field_w_size(iter, sizeA, (byte) 0).address();
                long basePtrB = flecs_h.ecs_field_w_size(iter, sizeB, (byte) 1).address();
                long basePtrC = flecs_h.ecs_field_w_size(iter, sizeC, (byte) 2).address();
                long basePtrD = flecs_h.ecs_field_w_size(iter, sizeD, (byte) 3).address();

                int count = ecs_iter_t.count(iter);
                // An iterator without a table still yields a single result
                if (count == 0 && ecs_iter_t.table(iter).address() == 0) {
                    count = 1;
                }

                boolean selfA = flecs_h.ecs_field_is_self(iter, (byte) 0);
                boolean selfB = flecs_h.ecs_field_is_self(iter, (byte) 1);
                boolean selfC = flecs_h.ecs_field_is_self(iter, (byte) 2);
                boolean selfD = flecs_h.ecs_field_is_self(iter, (byte) 3);

                // Fields not owned by the entity keep one fixed address for every row
                long strideA = selfA ? sizeA : 0;
                long strideB = selfB ? sizeB : 0;
                long strideC = selfC ? sizeC : 0;
                long strideD = selfD ? sizeD : 0;

                // A shared field's address never changes across rows, so it is set once here and
                // skipped inside the loop.
                if (!selfA) viewA.setBaseAddress(basePtrA);
                if (!selfB) viewB.setBaseAddress(basePtrB);
                if (!selfC) viewC.setBaseAddress(basePtrC);
                if (!selfD) viewD.setBaseAddress(basePtrD);

                // A cursor advances by its stride per row. With sizeA = 12, row 3 of an owned
                // field starts at basePtrA + 36, while a shared field stays at basePtrA.
                long cursorA = basePtrA;
                long cursorB = basePtrB;
                long cursorC = basePtrC;
                long cursorD = basePtrD;

                // Views are repositioned before accept(), and cursors advance after it. The
                // callback therefore always sees row i.
                for (int i = 0; i < count; i++) {
                    if (selfA) viewA.setBaseAddress(cursorA);
                    if (selfB) viewB.setBaseAddress(cursorB);
                    if (selfC) viewC.setBaseAddress(cursorC);
                    if (selfD) viewD.setBaseAddress(cursorD);
                    callback.accept(viewA, viewB, viewC, viewD);
                    cursorA += strideA;
                    cursorB += strideB;
                    cursorC += strideC;
                    cursorD += strideD;
                }
            } finally {
                world.viewCache().exitIteration();
            }
        }, world.arena());

        // The callback must be in the descriptor before build() reads it.
        ecs_observer_desc_t.callback(desc, trampoline);
        return this.build();
    }

    /**
     * Same as the overload above, but also passes each row's entity id. The count is used as
     * reported, so a zero count runs no rows here.
     */
    public <A, B, C, D, VA extends ComponentView, VB extends ComponentView,
        VC extends ComponentView, VD extends ComponentView> Observer eachView(
        Class<A> componentClassA, Class<B> componentClassB, Class<C> componentClassC,
        Class<D> componentClassD, ComponentView4WithEntityCallback<VA, VB, VC, VD> callback) {

        Component<?> compA = world.componentRegistry().getComponent(componentClassA);
        Component<?> compB = world.componentRegistry().getComponent(componentClassB);
        Component<?> compC = world.componentRegistry().getComponent(componentClassC);
        Component<?> compD = world.componentRegistry().getComponent(componentClassD);

        long sizeA = compA.size();
        long sizeB = compB.size();
        long sizeC = compC.size();
        long sizeD = compD.size();

        MemorySegment trampoline = ecs_iter_action_t.allocate((iter) -> {
            world.viewCache().enterIteration();
            try {
                VA viewA = (VA) world.viewCache().acquireComponentMutView(componentClassA);
                VB viewB = (VB) world.viewCache().acquireComponentMutView(componentClassB);
                VC viewC = (VC) world.viewCache().acquireComponentMutView(componentClassC);
                VD viewD = (VD) world.viewCache().acquireComponentMutView(componentClassD);

                // Row i pairs with entities[i]. Ids are read as 64-bit values.
                MemorySegment entities = ecs_iter_t.entities(iter);

                long basePtrA = flecs_h.ecs_field_w_size(iter, sizeA, (byte) 0).address();
                long basePtrB = flecs_h.ecs_field_w_size(iter, sizeB, (byte) 1).address();
                long basePtrC = flecs_h.ecs_field_w_size(iter, sizeC, (byte) 2).address();
                long basePtrD = flecs_h.ecs_field_w_size(iter, sizeD, (byte) 3).address();

                int count = ecs_iter_t.count(iter);

                boolean selfA = flecs_h.ecs_field_is_self(iter, (byte) 0);
                boolean selfB = flecs_h.ecs_field_is_self(iter, (byte) 1);
                boolean selfC = flecs_h.ecs_field_is_self(iter, (byte) 2);
                boolean selfD = flecs_h.ecs_field_is_self(iter, (byte) 3);

                long strideA = selfA ? sizeA : 0;
                long strideB = selfB ? sizeB : 0;
                long strideC = selfC ? sizeC : 0;
                long strideD = selfD ? sizeD : 0;

                if (!selfA) viewA.setBaseAddress(basePtrA);
                if (!selfB) viewB.setBaseAddress(basePtrB);
                if (!selfC) viewC.setBaseAddress(basePtrC);
                if (!selfD) viewD.setBaseAddress(basePtrD);

                long cursorA = basePtrA;
                long cursorB = basePtrB;
                long cursorC = basePtrC;
                long cursorD = basePtrD;

                for (int i = 0; i < count; i++) {
                    long entity = entities.getAtIndex(ValueLayout.JAVA_LONG, i);
                    if (selfA) viewA.setBaseAddress(cursorA);
                    if (selfB) viewB.setBaseAddress(cursorB);
                    if (selfC) viewC.setBaseAddress(cursorC);
                    if (selfD) viewD.setBaseAddress(cursorD);
                    callback.accept(entity, viewA, viewB, viewC, viewD);
                    cursorA += strideA;
                    cursorB += strideB;
                    cursorC += strideC;
                    cursorD += strideD;
                }
            } finally {
                world.viewCache().exitIteration();
            }
        }, world.arena());

        ecs_observer_desc_t.callback(desc, trampoline);
        return this.build();
    }

    /**
     * Same as the first overload, but passes the iterator wrapper and row index. The count is used
     * as reported.
     */
    public <A, B, C, D, VA extends ComponentView, VB extends ComponentView,
        VC extends ComponentView, VD extends ComponentView> Observer eachView(
        Class<A> componentClassA, Class<B> componentClassB, Class<C> componentClassC,
        Class<D> componentClassD, ComponentView4WithIterCallback<VA, VB, VC, VD> callback) {

        Component<?> compA = world.componentRegistry().getComponent(componentClassA);
        Component<?> compB = world.componentRegistry().getComponent(componentClassB);
        Component<?> compC = world.componentRegistry().getComponent(componentClassC);
        Component<?> compD = world.componentRegistry().getComponent(componentClassD);

        long sizeA = compA.size();
        long sizeB = compB.size();
        long sizeC = compC.size();
        long sizeD = compD.size();

        MemorySegment trampoline = ecs_iter_action_t.allocate((segment) -> {
            world.viewCache().enterIteration();
            try {
                VA viewA = (VA) world.viewCache().acquireComponentMutView(componentClassA);
                VB viewB = (VB) world.viewCache().acquireComponentMutView(componentClassB);
                VC viewC = (VC) world.viewCache().acquireComponentMutView(componentClassC);
                VD viewD = (VD) world.viewCache().acquireComponentMutView(componentClassD);

                // One wrapper serves the whole invocation. Callbacks tell rows apart only by the
                // index argument.
                Iter iter = this.iterFor(segment);

                long basePtrA = flecs_h.ecs_field_w_size(segment, sizeA, (byte) 0).address();
                long basePtrB = flecs_h.ecs_field_w_size(segment, sizeB, (byte) 1).address();
                long basePtrC = flecs_h.ecs_field_w_size(segment, sizeC, (byte) 2).address();
                long basePtrD = flecs_h.ecs_field_w_size(segment, sizeD, (byte) 3).address();

                int count = ecs_iter_t.count(segment);

                boolean selfA = flecs_h.ecs_field_is_self(segment, (byte) 0);
                boolean selfB = flecs_h.ecs_field_is_self(segment, (byte) 1);
                boolean selfC = flecs_h.ecs_field_is_self(segment, (byte) 2);
                boolean selfD = flecs_h.ecs_field_is_self(segment, (byte) 3);

                long strideA = selfA ? sizeA : 0;
                long strideB = selfB ? sizeB : 0;
                long strideC = selfC ? sizeC : 0;
                long strideD = selfD ? sizeD : 0;

                if (!selfA) viewA.setBaseAddress(basePtrA);
                if (!selfB) viewB.setBaseAddress(basePtrB);
                if (!selfC) viewC.setBaseAddress(basePtrC);
                if (!selfD) viewD.setBaseAddress(basePtrD);

                long cursorA = basePtrA;
                long cursorB = basePtrB;
                long cursorC = basePtrC;
                long cursorD = basePtrD;

                for (int i = 0; i < count; i++) {
                    if (selfA) viewA.setBaseAddress(cursorA);
                    if (selfB) viewB.setBaseAddress(cursorB);
                    if (selfC) viewC.setBaseAddress(cursorC);
                    if (selfD) viewD.setBaseAddress(cursorD);
                    callback.accept(iter, i, viewA, viewB, viewC, viewD);
                    cursorA += strideA;
                    cursorB += strideB;
                    cursorC += strideC;
                    cursorD += strideD;
                }
            } finally {
                world.viewCache().exitIteration();
            }
        }, world.arena());

        ecs_observer_desc_t.callback(desc, trampoline);
        return this.build();
    }

    /**
     * Registers a callback over five components by unpacking them from each field.
     *
     * @param <A>  component class bound to terms[0]
     * @param <B>  component class bound to terms[1]
     * @param <C>  component class bound to terms[2]
     * @param <D>  component class bound to terms[3]
     * @param <E>  component class bound to terms[4]
     * @param callback  lambda receiving the unpacked components
     * @return the built observer
     */
    public <A, B, C, D, E> Observer each(Class<A> componentClassA, Class<B> componentClassB,
                                         Class<C> componentClassC, Class<D> componentClassD,
                                         Class<E> componentClassE, Component5Callback<A, B, C, D, E> callback) {
        // Unlike eachView, each row's values come from compA.read etc. rather than a repositioned
        // view, so nothing is shared between rows here.
        Component<A> compA = world.componentRegistry().getComponent(componentClassA);
        Component<B> compB = world.componentRegistry().getComponent(componentClassB);
        Component<C> compC = world.componentRegistry().getComponent(componentClassC);
        Component<D> compD = world.componentRegistry().getComponent(componentClassD);
        Component<E> compE = world.componentRegistry().getComponent(componentClassE);

        long sizeA = compA.size();
        long sizeB = compB.size();
        long sizeC = compC.size();
        long sizeD = compD.size();
        long sizeE = compE.size();

        // This trampoline does no enter/exit bookkeeping on the view cache. Only the view-based
        // overloads touch it.
        MemorySegment trampoline = ecs_iter_action_t.allocate((iter) -> {
            MemorySegment fieldPointerA = flecs_h.ecs_field_w_size(iter, sizeA, (byte) 0);
            MemorySegment fieldPointerB = flecs_h.ecs_field_w_size(iter, sizeB, (byte) 1);
            MemorySegment fieldPointerC = flecs_h.ecs_field_w_size(iter, sizeC, (byte) 2);
            MemorySegment fieldPointerD = flecs_h.ecs_field_w_size(iter, sizeD, (byte) 3);
            MemorySegment fieldPointerE = flecs_h.ecs_field_w_size(iter, sizeE, (byte) 4);

            int iteratorCount = ecs_iter_t.count(iter);
            // An iterator without a table still yields a single result
            if (iteratorCount == 0 && ecs_iter_t.table(iter).address() == 0) {
                iteratorCount = 1;
            }

            // For a field not owned by the matched entity, every row reads the same single value
            // at offset 0.
            boolean isSelf0 = flecs_h.ecs_field_is_self(iter, (byte) 0);
            boolean isSelf1 = flecs_h.ecs_field_is_self(iter, (byte) 1);
            boolean isSelf2 = flecs_h.ecs_field_is_self(iter, (byte) 2);
            boolean isSelf3 = flecs_h.ecs_field_is_self(iter, (byte) 3);
            boolean isSelf4 = flecs_h.ecs_field_is_self(iter, (byte) 4);

            for (int index = 0; index < iteratorCount; index++) {
                // A null field pointer yields a null argument rather than a read. Otherwise the
                // offset is index * size for owned fields: index 3, sizeA 12 gives offset 36.
                // Shared fields always use offset 0.
                A componentA = (fieldPointerA.address() == 0) ? null : compA.read(fieldPointerA, (isSelf0 ? index : 0) * sizeA);
                B componentB = (fieldPointerB.address() == 0) ? null : compB.read(fieldPointerB, (isSelf1 ? index : 0) * sizeB);
                C componentC = (fieldPointerC.address() == 0) ? null : compC.read(fieldPointerC, (isSelf2 ? index : 0) * sizeC);
                D componentD = (fieldPointerD.address() == 0) ? null : compD.read(fieldPointerD, (isSelf3 ? index : 0) * sizeD);
                E componentE = (fieldPointerE.address() == 0) ? null : compE.read(fieldPointerE, (isSelf4 ? index : 0) * sizeE);
                // Argument order follows the class parameters, which follow terms 0 to 4.
                callback.accept(componentA, componentB, componentC, componentD, componentE);
            }
        }, world.arena());

        ecs_observer_desc_t.callback(desc, trampoline);
        return this.build();
    }

    /**
     * Registers a callback over five components, reporting the entity id first.
     *
     * @param <A>  component class bound to terms[0]
     * @param <B>  component class bound to terms[1]
     * @param <C>  component class bound to terms[2]
     * @param <D>  component class bound to terms[3]
     * @param <E>  component class bound to terms[4]
     * @param callback  lambda receiving the entity id and unpacked components
     * @return the built observer
     */
    public <A, B, C, D, E> Observer each(Class<A> componentClassA, Class<B> componentClassB,
                                         Class<C> componentClassC, Class<D> componentClassD,
                                         Class<E> componentClassE, Component5WithEntityCallback<A, B, C, D, E> callback) {
        Component<A> compA = world.componentRegistry().getComponent(componentClassA);
        Component<B> compB = world.componentRegistry().getComponent(componentClassB);
        Component<C> compC = world.componentRegistry().getComponent(componentClassC);
        Component<D> compD = world.componentRegistry().getComponent(componentClassD);
        Component<E> compE = world.componentRegistry().getComponent(componentClassE);

        long sizeA = compA.size();
        long sizeB = compB.size();
        long sizeC = compC.size();
        long sizeD = compD.size();
        long sizeE = compE.size();

        MemorySegment trampoline = ecs_iter_action_t.allocate((iter) -> {
            // Entity ids line up with rows. entitiesPointer[index] belongs to the same row as the
            // component values read at that index.
            MemorySegment entitiesPointer = ecs_iter_t.entities(iter);
            MemorySegment fieldPointerA = flecs_h.ecs_field_w_size(iter, sizeA, (byte) 0);
            MemorySegment fieldPointerB = flecs_h.ecs_field_w_size(iter, sizeB, (byte) 1);
            MemorySegment fieldPointerC = flecs_h.ecs_field_w_size(iter, sizeC, (byte) 2);
            MemorySegment fieldPointerD = flecs_h.ecs_field_w_size(iter, sizeD, (byte) 3);
            MemorySegment fieldPointerE = flecs_h.ecs_field_w_size(iter, sizeE, (byte) 4);

            // No single-result fallback here: a zero count means the callback is not invoked.
            int iteratorCount = ecs_iter_t.count(iter);

            boolean isSelf0 = flecs_h.ecs_field_is_self(iter, (byte) 0);
            boolean isSelf1 = flecs_h.ecs_field_is_self(iter, (byte) 1);
            boolean isSelf2 = flecs_h.ecs_field_is_self(iter, (byte) 2);
            boolean isSelf3 = flecs_h.ecs_field_is_self(iter, (byte) 3);
            boolean isSelf4 = flecs_h.ecs_field_is_self(iter, (byte) 4);

            for (int index = 0; index < iteratorCount; index++) {
                long entity = entitiesPointer.getAtIndex(ValueLayout.JAVA_LONG, index);
                A componentA = (fieldPointerA.address() == 0) ? null : compA.read(fieldPointerA, (isSelf0 ? index : 0) * sizeA);
                B componentB = (fieldPointerB.address() == 0) ? null : compB.read(fieldPointerB, (isSelf1 ? index : 0) * sizeB);
                C componentC = (fieldPointerC.address() == 0) ? null : compC.read(fieldPointerC, (isSelf2 ? index : 0) * sizeC);
                D componentD = (fieldPointerD.address() == 0) ? null : compD.read(fieldPointerD, (isSelf3 ? index : 0) * sizeD);
                E componentE = (fieldPointerE.address() == 0) ? null : compE.read(fieldPointerE, (isSelf4 ? index : 0) * sizeE);
                callback.accept(entity, componentA, componentB, componentC, componentD, componentE);
            }
        }, world.arena());

        ecs_observer_desc_t.callback(desc, trampoline);
        return this.build();
    }

    /**
     * Registers a callback over five components, exposing the iterator and row index.
     *
     * @param <A>  component class bound to terms[0]
     * @param <B>  component class bound to terms[1]
     * @param <C>  component class bound to terms[2]
     * @param <D>  component class bound to terms[3]
     * @param <E>  component class bound to terms[4]
     * @param callback  lambda receiving the iterator, row index and unpacked components
     * @return the built observer
     */
    public <A, B, C, D, E> Observer each(Class<A> componentClassA, Class<B> componentClassB,
                                         Class<C> componentClassC, Class<D> componentClassD,
                                         Class<E> componentClassE, Component5WithIterCallback<A, B, C, D, E> callback) {
        Component<A> compA = world.componentRegistry().getComponent(componentClassA);
        Component<B> compB = world.componentRegistry().getComponent(componentClassB);
        Component<C> compC = world.componentRegistry().getComponent(componentClassC);
        Component<D> compD = world.componentRegistry().getComponent(componentClassD);
        Component<E> compE = world.componentRegistry().getComponent(componentClassE);

        long sizeA = compA.size();
        long sizeB = compB.size();
        long sizeC = compC.size();
        long sizeD = compD.size();
        long sizeE = compE.size();

        MemorySegment trampoline = ecs_iter_action_t.allocate((segment) -> {
            // One wrapper per invocation, passed unchanged to every row together with that row's
            // index.
            Iter iter = this.iterFor(segment);
            MemorySegment fieldPointerA = flecs_h.ecs_field_w_size(segment, sizeA, (byte) 0);
            MemorySegment fieldPointerB = flecs_h.ecs_field_w_size(segment, sizeB, (byte) 1);
            MemorySegment fieldPointerC = flecs_h.ecs_field_w_size(segment, sizeC, (byte) 2);
            MemorySegment fieldPointerD = flecs_h.ecs_field_w_size(segment, sizeD, (byte) 3);
            MemorySegment fieldPointerE = flecs_h.ecs_field_w_size(segment, sizeE, (byte) 4);

            // The count is used as reported, so a zero count runs no rows.
            int iteratorCount = ecs_iter_t.count(segment);

            boolean isSelf0 = flecs_h.ecs_field_is_self(segment, (byte) 0);
            boolean isSelf1 = flecs_h.ecs_field_is_self(segment, (byte) 1);
            boolean isSelf2 = flecs_h.ecs_field_is_self(segment, (byte) 2);
            boolean isSelf3 = flecs_h.ecs_field_is_self(segment, (byte) 3);
            boolean isSelf4 = flecs_h.ecs_field_is_self(segment, (byte) 4);

            for (int index = 0; index < iteratorCount; index++) {
                A componentA = (fieldPointerA.address() == 0) ? null : compA.read(fieldPointerA, (isSelf0 ? index : 0) * sizeA);
                B componentB = (fieldPointerB.address() == 0) ? null : compB.read(fieldPointerB, (isSelf1 ? index : 0) * sizeB);
                C componentC = (fieldPointerC.address() == 0) ? null : compC.read(fieldPointerC, (isSelf2 ? index : 0) * sizeC);
                D componentD = (fieldPointerD.address() == 0) ? null : compD.read(fieldPointerD, (isSelf3 ? index : 0) * sizeD);
                E componentE = (fieldPointerE.address() == 0) ? null : compE.read(fieldPointerE, (isSelf4 ? index : 0) * sizeE);
                callback.accept(iter, index, componentA, componentB, componentC, componentD, componentE);
            }
        }, world.arena());

        ecs_observer_desc_t.callback(desc, trampoline);
        return this.build();
    }

}
