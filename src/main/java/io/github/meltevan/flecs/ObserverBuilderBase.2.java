package io.github.meltevan.flecs;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;

/**
 * Terminal builder methods that register a typed observer callback for three or four terms and
 * then build the observer. Each one writes its callback into desc and calls build(), so each one
 * finishes the builder.
 */
public abstract class ObserverBuilderBase extends QueryTermBuilder<ObserverBuilder> {

    /**
     * Native observer descriptor. Each method stores its callback here before build() reads it.
     */
    protected final MemorySegment desc;

    /**
     * Calls the callback once per matched row with the entity id and three component values.
     * Fields 0, 1 and 2 are read with the sizes of classA, classB and classC, so the classes must
     * be given in the same order as the query terms.
     */
    public <A, B, C> Observer each(Class<A> classA, Class<B> classB, Class<C> classC, Component3WithEntityCallback<A, B, C> callback) {
        final Component<A> compA = world.componentRegistry().getComponent(classA);
        final Component<B> compB = world.componentRegistry().getComponent(classB);
        final Component<C> compC = world.componentRegistry().getComponent(classC);

        // Sizes are read once, when the observer is built, and the native callback captures them
        // instead of looking them up on every event.
        final long sizeA = compA.size();
        final long sizeB = compB.size();
        final long sizeC = compC.size();

        // The upcall stub is allocated in the world arena, so it stays valid only while that arena
        // is open. The registered observer calls through it for its whole life.
        final MemorySegment callbackStub = ecs_iter_action_t.allocate(iterSegment -> {

            final MemorySegment entities = ecs_iter_t.entities(iterSegment);
            // An unset field, such as an optional term that did not match, comes back with address
            // 0. It is then passed to the callback as null.
            final MemorySegment ptrA = flecs_h.ecs_field_w_size(iterSegment, sizeA, (byte) 0);
            final MemorySegment ptrB = flecs_h.ecs_field_w_size(iterSegment, sizeB, (byte) 1);
            final MemorySegment ptrC = flecs_h.ecs_field_w_size(iterSegment, sizeC, (byte) 2);
            final int count = ecs_iter_t.count(iterSegment);
            final boolean isSelfA = flecs_h.ecs_field_is_self(iterSegment, (byte) 0);
            final boolean isSelfB = flecs_h.ecs_field_is_self(iterSegment, (byte) 1);
            final boolean isSelfC = flecs_h.ecs_field_is_self(iterSegment, (byte) 2);

            for (int i = 0; i < count; i++) {
                // Entity ids are 64-bit values, one per row, in the same order as the field rows.
                final long entityId = entities.getAtIndex(ValueLayout.JAVA_LONG, i);
                // A self field holds one value per row, so row i starts at i * size. For example,
                // row 3 of a 12-byte component is at offset 36. A field from another source holds
                // a single value, so every row reads offset 0.
                final A a = (ptrA.address() == 0L) ? null : compA.read(ptrA, (isSelfA ? i : 0) * sizeA);
                final B b = (ptrB.address() == 0L) ? null : compB.read(ptrB, (isSelfB ? i : 0) * sizeB);
                final C c = (ptrC.address() == 0L) ? null : compC.read(ptrC, (isSelfC ? i : 0) * sizeC);

                callback.accept(entityId, a, b, c);
            }
        }, world.arena());

        // The callback must be stored in desc before build() reads the descriptor.
        ecs_observer_desc_t.callback(this.desc, callbackStub);
        return build();
    }

    public <A, B, C> Observer each(Class<A> classA, Class<B> classB, Class<C> classC, Component3WithIterCallback<A, B, C> callback) {
        final Component<A> compA = world.componentRegistry().getComponent(classA);
        final Component<B> compB = world.componentRegistry().getComponent(classB);
        final Component<C> compC = world.componentRegistry().getComponent(classC);

        final long sizeA = compA.size();
        final long sizeB = compB.size();
        final long sizeC = compC.size();

        final MemorySegment callbackStub = ecs_iter_action_t.allocate(iterSegment -> {
            // One Iter wrapper is made per event and shared by every row. The row index i is
            // passed alongside it to say which row the values belong to.
            Iter iterWrapper = iterFor(iterSegment);
            final MemorySegment ptrA = flecs_h.ecs_field_w_size(iterSegment, sizeA, (byte) 0);
            final MemorySegment ptrB = flecs_h.ecs_field_w_size(iterSegment, sizeB, (byte) 1);
            final MemorySegment ptrC = flecs_h.ecs_field_w_size(iterSegment, sizeC, (byte) 2);
            final int count = ecs_iter_t.count(iterSegment);
            final boolean isSelfA = flecs_h.ecs_field_is_self(iterSegment, (byte) 0);
            final boolean isSelfB = flecs_h.ecs_field_is_self(iterSegment, (byte) 1);
            final boolean isSelfC = flecs_h.ecs_field_is_self(iterSegment, (byte) 2);

            for (int i = 0; i < count; i++) {
                final A a = (ptrA.address() == 0L) ? null : compA.read(ptrA, (isSelfA ? i : 0) * sizeA);
                final B b = (ptrB.address() == 0L) ? null : compB.read(ptrB, (isSelfB ? i : 0) * sizeB);
                final C c = (ptrC.address() == 0L) ? null : compC.read(ptrC, (isSelfC ? i : 0) * sizeC);

                callback.accept(iterWrapper, i, a, b, c);
            }
        }, world.arena());

        ecs_observer_desc_t.callback(this.desc, callbackStub);
        return build();
    }

    /**
     * Passes reusable component views instead of copied values. The same three view objects are
     * moved from row to row, so a view is only valid during the callback that receives it.
     */
    public <A, B, C, VA extends ComponentView, VB extends ComponentView, VC extends ComponentView> Observer eachView(
            Class<A> classA, Class<B> classB, Class<C> classC,
            ComponentView3Callback<VA, VB, VC> callback) {

        final Component<?> compA = world.componentRegistry().getComponent(classA);
        final Component<?> compB = world.componentRegistry().getComponent(classB);
        final Component<?> compC = world.componentRegistry().getComponent(classC);

        final long sizeA = compA.size();
        final long sizeB = compB.size();
        final long sizeC = compC.size();

        final MemorySegment callbackStub = ecs_iter_action_t.allocate(iterSegment -> {
            // Views are acquired after enterIteration, and exitIteration runs in finally. This
            // keeps the two calls paired even if acquiring a view or the callback throws.
            world.viewCache().enterIteration();
            try {
                final VA viewA = (VA) world.viewCache().acquireComponentMutView(classA);
                final VB viewB = (VB) world.viewCache().acquireComponentMutView(classB);
                final VC viewC = (VC) world.viewCache().acquireComponentMutView(classC);

                final long fieldBaseA = flecs_h.ecs_field_w_size(iterSegment, sizeA, (byte) 0).address();
                final long fieldBaseB = flecs_h.ecs_field_w_size(iterSegment, sizeB, (byte) 1).address();
                final long fieldBaseC = flecs_h.ecs_field_w_size(iterSegment, sizeC, (byte) 2).address();

                final int count = ecs_iter_t.count(iterSegment);
                final long matchedTable = ecs_iter_t.table(iterSegment).address();
                // no entities and no table: the callback still runs once
                final int iterCount = count == 0 && matchedTable == 0L ? 1 : count;

                final boolean isSelfA = flecs_h.ecs_field_is_self(iterSegment, (byte) 0);
                final boolean isSelfB = flecs_h.ecs_field_is_self(iterSegment, (byte) 1);
                final boolean isSelfC = flecs_h.ecs_field_is_self(iterSegment, (byte) 2);

                // For a self field the cursor moves one component size per row. For a field from
                // another source the stride is 0, and the view is pointed at its single value
                // once, before the loop.
                final long selfStrideA = isSelfA ? sizeA : 0L;
                long selfCursorA = fieldBaseA;
                if (!isSelfA) viewA.setBaseAddress(fieldBaseA);

                final long selfStrideB = isSelfB ? sizeB : 0L;
                long selfCursorB = fieldBaseB;
                if (!isSelfB) viewB.setBaseAddress(fieldBaseB);

                final long selfStrideC = isSelfC ? sizeC : 0L;
                long selfCursorC = fieldBaseC;
                if (!isSelfC) viewC.setBaseAddress(fieldBaseC);

                for (int i = 0; i < iterCount; i++) {
                    // Self views are pointed again before every call because the previous row left
                    // them on the previous value.
                    if (isSelfA) viewA.setBaseAddress(selfCursorA);
                    if (isSelfB) viewB.setBaseAddress(selfCursorB);
                    if (isSelfC) viewC.setBaseAddress(selfCursorC);

                    callback.accept(viewA, viewB, viewC);

                    selfCursorA += selfStrideA;
                    selfCursorB += selfStrideB;
                    selfCursorC += selfStrideC;
                }
            } finally {
                world.viewCache().exitIteration();
            }
        }, world.arena());

        ecs_observer_desc_t.callback(this.desc, callbackStub);
        return build();
    }

    /**
     * View variant that also passes the entity id of each row.
     */
    public <A, B, C, VA extends ComponentView, VB extends ComponentView, VC extends ComponentView> Observer eachView(
            Class<A> classA, Class<B> classB, Class<C> classC,
            ComponentView3WithEntityCallback<VA, VB, VC> callback) {

        final Component<?> compA = world.componentRegistry().getComponent(classA);
        final Component<?> compB = world.componentRegistry().getComponent(classB);
        final Component<?> compC = world.componentRegistry().getComponent(classC);

        final long sizeA = compA.size();
        final long sizeB = compB.size();
        final long sizeC = compC.size();

        final MemorySegment callbackStub = ecs_iter_action_t.allocate(iterSegment -> {
            world.viewCache().enterIteration();
            try {
                final VA viewA = (VA) world.viewCache().acquireComponentMutView(classA);
                final VB viewB = (VB) world.viewCache().acquireComponentMutView(classB);
                final VC viewC = (VC) world.viewCache().acquireComponentMutView(classC);

                final MemorySegment entities = ecs_iter_t.entities(iterSegment);

                final long fieldBaseA = flecs_h.ecs_field_w_size(iterSegment, sizeA, (byte) 0).address();
                final long fieldBaseB = flecs_h.ecs_field_w_size(iterSegment, sizeB, (byte) 1).address();
                final long fieldBaseC = flecs_h.ecs_field_w_size(iterSegment, sizeC, (byte) 2).address();

                final int count = ecs_iter_t.count(iterSegment);
                final boolean isSelfA = flecs_h.ecs_field_is_self(iterSegment, (byte) 0);
                final boolean isSelfB = flecs_h.ecs_field_is_self(iterSegment, (byte) 1);
                final boolean isSelfC = flecs_h.ecs_field_is_self(iterSegment, (byte) 2);

                final long selfStrideA = isSelfA ? sizeA : 0L;
                long selfCursorA = fieldBaseA;
                if (!isSelfA) viewA.setBaseAddress(fieldBaseA);

                final long selfStrideB = isSelfB ? sizeB : 0L;
                long selfCursorB = fieldBaseB;
                if (!isSelfB) viewB.setBaseAddress(fieldBaseB);

                final long selfStrideC = isSelfC ? sizeC : 0L;
                long selfCursorC = fieldBaseC;
                if (!isSelfC) viewC.setBaseAddress(fieldBaseC);

                // Loops count times only, so an event with no rows calls nothing here. The view
                // variant without an entity id would still run once when there is also no table.
                for (int i = 0; i < count; i++) {
                    final long entityId = entities.getAtIndex(ValueLayout.JAVA_LONG, i);
                    if (isSelfA) viewA.setBaseAddress(selfCursorA);
                    if (isSelfB) viewB.setBaseAddress(selfCursorB);
                    if (isSelfC) viewC.setBaseAddress(selfCursorC);

                    callback.accept(entityId, viewA, viewB, viewC);

                    selfCursorA += selfStrideA;
                    selfCursorB += selfStrideB;
                    selfCursorC += selfStrideC;
                }
            } finally {
                world.viewCache().exitIteration();
            }
        }, world.arena());

        ecs_observer_desc_t.callback(this.desc, callbackStub);
        return build();
    }

    /**
     * View variant that passes the shared Iter and the row index instead of an entity id.
     */
    public <A, B, C, VA extends ComponentView, VB extends ComponentView, VC extends ComponentView> Observer eachView(
            Class<A> classA, Class<B> classB, Class<C> classC,
            ComponentView3WithIterCallback<VA, VB, VC> callback) {

        final Component<?> compA = world.componentRegistry().getComponent(classA);
        final Component<?> compB = world.componentRegistry().getComponent(classB);
        final Component<?> compC = world.componentRegistry().getComponent(classC);

        final long sizeA = compA.size();
        final long sizeB = compB.size();
        final long sizeC = compC.size();

        final MemorySegment callbackStub = ecs_iter_action_t.allocate(iterSegment -> {
            world.viewCache().enterIteration();
            try {
                final VA viewA = (VA) world.viewCache().acquireComponentMutView(classA);
                final VB viewB = (VB) world.viewCache().acquireComponentMutView(classB);
                final VC viewC = (VC) world.viewCache().acquireComponentMutView(classC);

                // One Iter wrapper is shared by all rows of this event.
                final Iter iterWrapper = iterFor(iterSegment);

                final long fieldBaseA = flecs_h.ecs_field_w_size(iterSegment, sizeA, (byte) 0).address();
                final long fieldBaseB = flecs_h.ecs_field_w_size(iterSegment, sizeB, (byte) 1).address();
                final long fieldBaseC = flecs_h.ecs_field_w_size(iterSegment, sizeC, (byte) 2).address();

                final int count = ecs_iter_t.count(iterSegment);
                final boolean isSelfA = flecs_h.ecs_field_is_self(iterSegment, (byte) 0);
                final boolean isSelfB = flecs_h.ecs_field_is_self(iterSegment, (byte) 1);
                final boolean isSelfC = flecs_h.ecs_field_is_self(iterSegment, (byte) 2);

                final long selfStrideA = isSelfA ? sizeA : 0L;
                long selfCursorA = fieldBaseA;
                if (!isSelfA) viewA.setBaseAddress(fieldBaseA);

                final long selfStrideB = isSelfB ? sizeB : 0L;
                long selfCursorB = fieldBaseB;
                if (!isSelfB) viewB.setBaseAddress(fieldBaseB);

                final long selfStrideC = isSelfC ? sizeC : 0L;
                long selfCursorC = fieldBaseC;
                if (!isSelfC) viewC.setBaseAddress(fieldBaseC);

                for (int i = 0; i < count; i++) {
                    if (isSelfA) viewA.setBaseAddress(selfCursorA);
                    if (isSelfB) viewB.setBaseAddress(selfCursorB);
                    if (isSelfC) viewC.setBaseAddress(selfCursorC);

                    callback.accept(iterWrapper, i, viewA, viewB, viewC);

                    selfCursorA += selfStrideA;
                    selfCursorB += selfStrideB;
                    selfCursorC += selfStrideC;
                }
            } finally {
                world.viewCache().exitIteration();
            }
        }, world.arena());

        ecs_observer_desc_t.callback(this.desc, callbackStub);
        return build();
    }

    /**
     * Passes four component values with no entity id. Unlike the entity and Iter variants, this
     * one also runs once for an event with no rows and no table.
     */
    public <A, B, C, D> Observer each(Class<A> classA, Class<B> classB, Class<C> classC, Class<D> classD, Component4Callback<A, B, C, D> callback) {
        final Component<A> compA = world.componentRegistry().getComponent(classA);
        final Component<B> compB = world.componentRegistry().getComponent(classB);
        final Component<C> compC = world.componentRegistry().getComponent(classC);
        final Component<D> compD = world.componentRegistry().getComponent(classD);

        final long sizeA = compA.size();
        final long sizeB = compB.size();
        final long sizeC = compC.size();
        final long sizeD = compD.size();

        final MemorySegment callbackStub = ecs_iter_action_t.allocate(iterSegment -> {
            final MemorySegment ptrA = flecs_h.ecs_field_w_size(iterSegment, sizeA, (byte) 0);
            final MemorySegment ptrB = flecs_h.ecs_field_w_size(iterSegment, sizeB, (byte) 1);
            final MemorySegment ptrC = flecs_h.ecs_field_w_size(iterSegment, sizeC, (byte) 2);
            final MemorySegment ptrD = flecs_h.ecs_field_w_size(iterSegment, sizeD, (byte) 3);
            final int count = ecs_iter_t.count(iterSegment);
            final long matchedTable = ecs_iter_t.table(iterSegment).address();
            // no entities and no table: the callback still runs once
            final int iterCount = count == 0 && matchedTable == 0L ? 1 : count;
            final boolean isSelfA = flecs_h.ecs_field_is_self(iterSegment, (byte) 0);
            final boolean isSelfB = flecs_h.ecs_field_is_self(iterSegment, (byte) 1);
            final boolean isSelfC = flecs_h.ecs_field_is_self(iterSegment, (byte) 2);
            final boolean isSelfD = flecs_h.ecs_field_is_self(iterSegment, (byte) 3);

            // In that single tableless run i is 0, so every field is read at offset 0 whether or
            // not it is self.
            for (int i = 0; i < iterCount; i++) {
                final A a = (ptrA.address() == 0L) ? null : compA.read(ptrA, (isSelfA ? i : 0) * sizeA);
                final B b = (ptrB.address() == 0L) ? null : compB.read(ptrB, (isSelfB ? i : 0) * sizeB);
                final C c = (ptrC.address() == 0L) ? null : compC.read(ptrC, (isSelfC ? i : 0) * sizeC);
                final D d = (ptrD.address() == 0L) ? null : compD.read(ptrD, (isSelfD ? i : 0) * sizeD);

                callback.accept(a, b, c, d);
            }
        }, world.arena());

        ecs_observer_desc_t.callback(this.desc, callbackStub);
        return build();
    }

    /**
     * Four-value variant that also passes the entity id of each row. It runs only count times.
     */
    public <A, B, C, D> Observer each(Class<A> classA, Class<B> classB, Class<C> classC, Class<D> classD, Component4WithEntityCallback<A, B, C, D> callback) {
        final Component<A> compA = world.componentRegistry().getComponent(classA);
        final Component<B> compB = world.componentRegistry().getComponent(classB);
        final Component<C> compC = world.componentRegistry().getComponent(classC);
        final Component<D> compD = world.componentRegistry().getComponent(classD);

        final long sizeA = compA.size();
        final long sizeB = compB.size();
        final long sizeC = compC.size();
        final long sizeD = compD.size();

        final MemorySegment callbackStub = ecs_iter_action_t.allocate(iterSegment -> {
            final MemorySegment entities = ecs_iter_t.entities(iterSegment);
            final MemorySegment ptrA = flecs_h.ecs_field_w_size(iterSegment, sizeA, (byte) 0);
            final MemorySegment ptrB = flecs_h.ecs_field_w_size(iterSegment, sizeB, (byte) 1);
            final MemorySegment ptrC = flecs_h.ecs_field_w_size(iterSegment, sizeC, (byte) 2);
            final MemorySegment ptrD = flecs_h.ecs_field_w_size(iterSegment, sizeD, (byte) 3);
            final int count = ecs_iter_t.count(iterSegment);
            final boolean isSelfA = flecs_h.ecs_field_is_self(iterSegment, (byte) 0);
            final boolean isSelfB = flecs_h.ecs_field_is_self(iterSegment, (byte) 1);
            final boolean isSelfC = flecs_h.ecs_field_is_self(iterSegment, (byte) 2);
            final boolean isSelfD = flecs_h.ecs_field_is_self(iterSegment, (byte) 3);

            for (int i = 0; i < count; i++) {
                final long entityId = entities.getAtIndex(ValueLayout.JAVA_LONG, i);
                final A a = (ptrA.address() == 0L) ? null : compA.read(ptrA, (isSelfA ? i : 0) * sizeA);
                final B b = (ptrB.address() == 0L) ? null : compB.read(ptrB, (isSelfB ? i : 0) * sizeB);
                final C c = (ptrC.address() == 0L) ? null : compC.read(ptrC, (isSelfC ? i : 0) * sizeC);
                final D d = (ptrD.address() == 0L) ? null : compD.read(ptrD, (isSelfD ? i : 0) * sizeD);

                callback.accept(entityId, a, b, c, d);
            }
        }, world.arena());

        ecs_observer_desc_t.callback(this.desc, callbackStub);
        return build();
    }

    /**
     * Four-value variant that passes the shared Iter and the row index. It runs only count times.
     */
    public <A, B, C, D> Observer each(Class<A> classA, Class<B> classB, Class<C> classC, Class<D> classD, Component4WithIterCallback<A, B, C, D> callback) {
        final Component<A> compA = world.componentRegistry().getComponent(classA);
        final Component<B> compB = world.componentRegistry().getComponent(classB);
        final Component<C> compC = world.componentRegistry().getComponent(classC);
        final Component<D> compD = world.componentRegistry().getComponent(classD);

        final long sizeA = compA.size();
        final long sizeB = compB.size();
        final long sizeC = compC.size();
        final long sizeD = compD.size();

        final MemorySegment callbackStub = ecs_iter_action_t.allocate(iterSegment -> {
            Iter iterWrapper = iterFor(iterSegment);
            final MemorySegment ptrA = flecs_h.ecs_field_w_size(iterSegment, sizeA, (byte) 0);
            final MemorySegment ptrB = flecs_h.ecs_field_w_size(iterSegment, sizeB, (byte) 1);
            final MemorySegment ptrC = flecs_h.ecs_field_w_size(iterSegment, sizeC, (byte) 2);
            final MemorySegment ptrD = flecs_h.ecs_field_w_size(iterSegment, sizeD, (byte) 3);
            final int count = ecs_iter_t.count(iterSegment);
            final boolean isSelfA = flecs_h.ecs_field_is_self(iterSegment, (byte) 0);
            final boolean isSelfB = flecs_h.ecs_field_is_self(iterSegment, (byte) 1);
            final boolean isSelfC = flecs_h.ecs_field_is_self(iterSegment, (byte) 2);
            final boolean isSelfD = flecs_h.ecs_field_is_self(iterSegment, (byte) 3);

            for (int i = 0; i < count; i++) {
                final A a = (ptrA.address() == 0L) ? null : compA.read(ptrA, (isSelfA ? i : 0) * sizeA);
                final B b = (ptrB.address() == 0L) ? null : compB.read(ptrB, (isSelfB ? i : 0) * sizeB);
                final C c = (ptrC.address() == 0L) ? null : compC.read(ptrC, (isSelfC ? i : 0) * sizeC);
                final D d = (ptrD.address() == 0L) ? null : compD.read(ptrD, (isSelfD ? i : 0) * sizeD);

                callback.accept(iterWrapper, i, a, b, c, d);
            }
        }, world.arena());

        ecs_observer_desc_t.callback(this.desc, callbackStub);
        return build();
    }

}
