package io.github.meltevan.flecs;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;

// The builder's "each" and "eachView" overloads wrap a user callback in an iteration action
// stub and attach it to the observer descriptor before building the observer.
public abstract class ObserverBuilderBase extends QueryTermBuilder<ObserverBuilder> {
    /**
     * Observer descriptor that each overload fills with its callback right before build. Terms
     * added through the base builder are written into its embedded query descriptor.
     */
    protected final MemorySegment desc;

    protected ObserverBuilderBase(World world, Arena arena, MemorySegment desc) {
        // The base builder writes terms into the query part of desc, so the order of terms added
        // there decides which field index each overload reads.
        super(world, arena, ecs_observer_desc_t.query(desc));
        this.desc = desc;
    }

    /**
     * Called only after the callback has been stored in desc, so the built observer picks up that
     * stub.
     */
    protected abstract Observer build();

    /**
     * Wraps the native iterator for the WithIter callbacks, which receive it together with the row
     * index.
     */
    protected abstract Iter iterFor(MemorySegment iterSegment);

    /**
     * Field 0 is read as classA, so the first query term must be that component. A field with no
     * data (address 0) reaches the callback as null. The stub is allocated in the world's arena,
     * so it stays valid as long as the world, not just this builder.
     */
    public <A> Observer each(Class<A> classA, Component1Callback<A> callback) {
        Component<A> compA = world.componentRegistry().getComponent(classA);
        long sizeA = compA.size();

        MemorySegment cbSeg = ecs_iter_action_t.allocate((it) -> {
            MemorySegment ptrA = flecs_h.ecs_field_w_size(it, sizeA, (byte) 0);

            int count = ecs_iter_t.count(it);
            // Without a table and rows, the callback still runs once
            if (count == 0 && ecs_iter_t.table(it).address() == 0) count = 1;

            boolean selfA = flecs_h.ecs_field_is_self(it, (byte) 0);

            for (int i = 0; i < count; i++) {
                // An owned field is an array indexed by row: with sizeA 8, row 3 reads at offset
                // 24. A field not owned by the entity has one value that every row reads at offset
                // 0.
                A valA = (ptrA.address() == 0) ? null : compA.read(ptrA, (selfA ? i : 0) * sizeA);
                callback.accept(valA);
            }
        }, world.arena());

        // desc has a single callback slot, so a later each call on the same builder replaces this
        // one.
        ecs_observer_desc_t.callback(desc, cbSeg);
        return build();
    }

    /**
     * Unlike the overload without entity, count is not raised for an iteration with no table, so
     * zero rows mean the callback never runs. Each row's entity id is read as one 64-bit value at
     * index i.
     */
    public <A> Observer each(Class<A> classA, Component1WithEntityCallback<A> callback) {
        Component<A> compA = world.componentRegistry().getComponent(classA);
        long sizeA = compA.size();

        MemorySegment cbSeg = ecs_iter_action_t.allocate((it) -> {
            MemorySegment entities = ecs_iter_t.entities(it);
            MemorySegment ptrA = flecs_h.ecs_field_w_size(it, sizeA, (byte) 0);

            int count = ecs_iter_t.count(it);

            boolean selfA = flecs_h.ecs_field_is_self(it, (byte) 0);

            for (int i = 0; i < count; i++) {
                long entity = entities.getAtIndex(ValueLayout.JAVA_LONG, i);
                A valA = (ptrA.address() == 0) ? null : compA.read(ptrA, (selfA ? i : 0) * sizeA);
                callback.accept(entity, valA);
            }
        }, world.arena());

        ecs_observer_desc_t.callback(desc, cbSeg);
        return build();
    }

    public <A> Observer each(Class<A> classA, Component1WithIterCallback<A> callback) {
        Component<A> compA = world.componentRegistry().getComponent(classA);
        long sizeA = compA.size();

        MemorySegment cbSeg = ecs_iter_action_t.allocate((it) -> {
            // Created once per invocation and shared by all rows; the callback tells rows apart by
            // i.
            Iter workingIter = iterFor(it);

            MemorySegment ptrA = flecs_h.ecs_field_w_size(it, sizeA, (byte) 0);

            int count = ecs_iter_t.count(it);

            boolean selfA = flecs_h.ecs_field_is_self(it, (byte) 0);

            for (int i = 0; i < count; i++) {
                A valA = (ptrA.address() == 0) ? null : compA.read(ptrA, (selfA ? i : 0) * sizeA);
                callback.accept(workingIter, i, valA);
            }
        }, world.arena());

        ecs_observer_desc_t.callback(desc, cbSeg);
        return build();
    }

    /**
     * Views come from the world's view cache and are pointed at native memory instead of receiving
     * a read value. The same view object is reused for every row, so a callback must not keep it
     * past its own call. The finally makes exitIteration run even when the callback throws,
     * keeping the cache's enter and exit calls paired.
     */
    public <A, VA extends ComponentView> Observer eachView(Class<A> classA, ComponentView1Callback<VA> callback) {
        Component<?> compA = world.componentRegistry().getComponent(classA);
        long sizeA = compA.size();

        MemorySegment cbSeg = ecs_iter_action_t.allocate((it) -> {
            world.viewCache().enterIteration();
            try {
                VA viewA = (VA) world.viewCache().acquireComponentMutView(classA);

                long ptrA = flecs_h.ecs_field_w_size(it, sizeA, (byte) 0).address();

                int count = ecs_iter_t.count(it);
                // Without a table and rows, the callback still runs once
                if (count == 0 && ecs_iter_t.table(it).address() == 0) count = 1;

                boolean selfA = flecs_h.ecs_field_is_self(it, (byte) 0);

                // Owned fields advance one element per row; a field that is not owned steps by 0
                // and stays on its single value. With sizeA 12 and a base of 0x1000, owned rows
                // sit at 0x1000, 0x100C and 0x1018.
                long addrStepA = (selfA ? sizeA : 0);

                long currentAddrA = ptrA;

                // A field that is not owned is pointed at once here; inside the loop only owned
                // fields are repointed.
                if (!selfA) viewA.setBaseAddress(ptrA);

                for (int i = 0; i < count; i++) {
                    // Repointed before the callback so it sees the current row; the address
                    // advances only after the callback returns.
                    if (selfA) viewA.setBaseAddress(currentAddrA);
                    callback.accept(viewA);
                    currentAddrA += addrStepA;
                }
            } finally {
                world.viewCache().exitIteration();
            }
        }, world.arena());

        ecs_observer_desc_t.callback(desc, cbSeg);
        return build();
    }

    /**
     * Same as the view overload without entity, except count is not raised for an iteration with
     * no table, so zero rows mean no callback.
     */
    public <A, VA extends ComponentView> Observer eachView(Class<A> classA, ComponentView1WithEntityCallback<VA> callback) {
        Component<?> compA = world.componentRegistry().getComponent(classA);
        long sizeA = compA.size();

        MemorySegment cbSeg = ecs_iter_action_t.allocate((it) -> {
            world.viewCache().enterIteration();
            try {
                VA viewA = (VA) world.viewCache().acquireComponentMutView(classA);
                MemorySegment entities = ecs_iter_t.entities(it);

                long ptrA = flecs_h.ecs_field_w_size(it, sizeA, (byte) 0).address();
                int count = ecs_iter_t.count(it);

                boolean selfA = flecs_h.ecs_field_is_self(it, (byte) 0);

                long addrStepA = (selfA ? sizeA : 0);
                long currentAddrA = ptrA;
                if (!selfA) viewA.setBaseAddress(ptrA);

                for (int i = 0; i < count; i++) {
                    long entity = entities.getAtIndex(ValueLayout.JAVA_LONG, i);
                    if (selfA) viewA.setBaseAddress(currentAddrA);

                    callback.accept(entity, viewA);
                    currentAddrA += addrStepA;
                }
            } finally {
                world.viewCache().exitIteration();
            }
        }, world.arena());

        ecs_observer_desc_t.callback(desc, cbSeg);
        return build();
    }

    /**
     * The iterator wrapper and the view are both shared across rows; only the row index and the
     * view address change between calls.
     */
    public <A, VA extends ComponentView> Observer eachView(Class<A> classA, ComponentView1WithIterCallback<VA> callback) {
        Component<?> compA = world.componentRegistry().getComponent(classA);
        long sizeA = compA.size();

        MemorySegment cbSeg = ecs_iter_action_t.allocate((it) -> {
            world.viewCache().enterIteration();
            try {
                VA viewA = (VA) world.viewCache().acquireComponentMutView(classA);
                Iter workingIter = iterFor(it);

                long ptrA = flecs_h.ecs_field_w_size(it, sizeA, (byte) 0).address();
                int count = ecs_iter_t.count(it);

                boolean selfA = flecs_h.ecs_field_is_self(it, (byte) 0);

                long addrStepA = (selfA ? sizeA : 0);
                long currentAddrA = ptrA;
                if (!selfA) viewA.setBaseAddress(ptrA);

                for (int i = 0; i < count; i++) {
                    if (selfA) viewA.setBaseAddress(currentAddrA);
                    callback.accept(workingIter, i, viewA);
                    currentAddrA += addrStepA;
                }
            } finally {
                world.viewCache().exitIteration();
            }
        }, world.arena());

        ecs_observer_desc_t.callback(desc, cbSeg);
        return build();
    }

    /**
     * Fields 0 and 1 are read as classA and classB, so the first two query terms must come in that
     * order. Each field checks ownership separately, so one can step by row while the other stays
     * at offset 0.
     */
    public <A, B> Observer each(Class<A> classA, Class<B> classB, Component2Callback<A, B> callback) {
        Component<A> compA = world.componentRegistry().getComponent(classA);
        Component<B> compB = world.componentRegistry().getComponent(classB);
        long sizeA = compA.size();
        long sizeB = compB.size();

        MemorySegment cbSeg = ecs_iter_action_t.allocate((it) -> {
            MemorySegment ptrA = flecs_h.ecs_field_w_size(it, sizeA, (byte) 0);
            MemorySegment ptrB = flecs_h.ecs_field_w_size(it, sizeB, (byte) 1);

            int count = ecs_iter_t.count(it);
            // Without a table and rows, the callback still runs once
            if (count == 0 && ecs_iter_t.table(it).address() == 0) count = 1;

            boolean selfA = flecs_h.ecs_field_is_self(it, (byte) 0);
            boolean selfB = flecs_h.ecs_field_is_self(it, (byte) 1);

            for (int i = 0; i < count; i++) {
                A valA = (ptrA.address() == 0) ? null : compA.read(ptrA, (selfA ? i : 0) * sizeA);
                B valB = (ptrB.address() == 0) ? null : compB.read(ptrB, (selfB ? i : 0) * sizeB);
                callback.accept(valA, valB);
            }
        }, world.arena());

        ecs_observer_desc_t.callback(desc, cbSeg);
        return build();
    }

    /**
     * Zero rows mean no callback here, since count is not raised when there is no table.
     */
    public <A, B> Observer each(Class<A> classA, Class<B> classB, Component2WithEntityCallback<A, B> callback) {
        Component<A> compA = world.componentRegistry().getComponent(classA);
        Component<B> compB = world.componentRegistry().getComponent(classB);
        long sizeA = compA.size();
        long sizeB = compB.size();

        MemorySegment cbSeg = ecs_iter_action_t.allocate((it) -> {
            MemorySegment entities = ecs_iter_t.entities(it);
            MemorySegment ptrA = flecs_h.ecs_field_w_size(it, sizeA, (byte) 0);
            MemorySegment ptrB = flecs_h.ecs_field_w_size(it, sizeB, (byte) 1);

            int count = ecs_iter_t.count(it);

            boolean selfA = flecs_h.ecs_field_is_self(it, (byte) 0);
            boolean selfB = flecs_h.ecs_field_is_self(it, (byte) 1);

            for (int i = 0; i < count; i++) {
                long entity = entities.getAtIndex(ValueLayout.JAVA_LONG, i);
                A valA = (ptrA.address() == 0) ? null : compA.read(ptrA, (selfA ? i : 0) * sizeA);
                B valB = (ptrB.address() == 0) ? null : compB.read(ptrB, (selfB ? i : 0) * sizeB);
                callback.accept(entity, valA, valB);
            }
        }, world.arena());

        ecs_observer_desc_t.callback(desc, cbSeg);
        return build();
    }

    public <A, B> Observer each(Class<A> classA, Class<B> classB, Component2WithIterCallback<A, B> callback) {
        Component<A> compA = world.componentRegistry().getComponent(classA);
        Component<B> compB = world.componentRegistry().getComponent(classB);
        long sizeA = compA.size();
        long sizeB = compB.size();

        MemorySegment cbSeg = ecs_iter_action_t.allocate((it) -> {
            Iter workingIter = iterFor(it);
            MemorySegment ptrA = flecs_h.ecs_field_w_size(it, sizeA, (byte) 0);
            MemorySegment ptrB = flecs_h.ecs_field_w_size(it, sizeB, (byte) 1);

            int count = ecs_iter_t.count(it);

            boolean selfA = flecs_h.ecs_field_is_self(it, (byte) 0);
            boolean selfB = flecs_h.ecs_field_is_self(it, (byte) 1);

            for (int i = 0; i < count; i++) {
                A valA = (ptrA.address() == 0) ? null : compA.read(ptrA, (selfA ? i : 0) * sizeA);
                B valB = (ptrB.address() == 0) ? null : compB.read(ptrB, (selfB ? i : 0) * sizeB);
                callback.accept(workingIter, i, valA, valB);
            }
        }, world.arena());

        ecs_observer_desc_t.callback(desc, cbSeg);
        return build();
    }

    /**
     * Each view keeps its own base and step, so A can advance per row while B, if not owned, stays
     * on one address.
     */
    public <A, B, VA extends ComponentView, VB extends ComponentView> Observer eachView(Class<A> classA, Class<B> classB, ComponentView2Callback<VA, VB> callback) {
        Component<?> compA = world.componentRegistry().getComponent(classA);
        Component<?> compB = world.componentRegistry().getComponent(classB);

        long sizeA = compA.size();
        long sizeB = compB.size();

        MemorySegment cbSeg = ecs_iter_action_t.allocate((it) -> {
            world.viewCache().enterIteration();
            try {
                VA viewA = (VA) world.viewCache().acquireComponentMutView(classA);
                VB viewB = (VB) world.viewCache().acquireComponentMutView(classB);

                long ptrA = flecs_h.ecs_field_w_size(it, sizeA, (byte) 0).address();
                long ptrB = flecs_h.ecs_field_w_size(it, sizeB, (byte) 1).address();

                int count = ecs_iter_t.count(it);
                // Without a table and rows, the callback still runs once
                if (count == 0 && ecs_iter_t.table(it).address() == 0) count = 1;

                boolean selfA = flecs_h.ecs_field_is_self(it, (byte) 0);
                boolean selfB = flecs_h.ecs_field_is_self(it, (byte) 1);

                long addrStepA = (selfA ? sizeA : 0);
                long currentAddrA = ptrA;
                if (!selfA) viewA.setBaseAddress(ptrA);

                long addrStepB = (selfB ? sizeB : 0);
                long currentAddrB = ptrB;
                if (!selfB) viewB.setBaseAddress(ptrB);

                // Both views are repointed before the callback and advanced after it, so the
                // callback sees A and B for the same row.
                for (int i = 0; i < count; i++) {
                    if (selfA) viewA.setBaseAddress(currentAddrA);
                    if (selfB) viewB.setBaseAddress(currentAddrB);
                    callback.accept(viewA, viewB);
                    currentAddrA += addrStepA;
                    currentAddrB += addrStepB;
                }
            } finally {
                world.viewCache().exitIteration();
            }
        }, world.arena());

        ecs_observer_desc_t.callback(desc, cbSeg);
        return build();
    }

    public <A, B, VA extends ComponentView, VB extends ComponentView> Observer eachView(Class<A> classA, Class<B> classB, ComponentView2WithEntityCallback<VA, VB> callback) {
        Component<?> compA = world.componentRegistry().getComponent(classA);
        Component<?> compB = world.componentRegistry().getComponent(classB);
        long sizeA = compA.size();
        long sizeB = compB.size();

        MemorySegment cbSeg = ecs_iter_action_t.allocate((it) -> {
            world.viewCache().enterIteration();
            try {
                VA viewA = (VA) world.viewCache().acquireComponentMutView(classA);
                VB viewB = (VB) world.viewCache().acquireComponentMutView(classB);
                MemorySegment entities = ecs_iter_t.entities(it);

                long ptrA = flecs_h.ecs_field_w_size(it, sizeA, (byte) 0).address();
                long ptrB = flecs_h.ecs_field_w_size(it, sizeB, (byte) 1).address();
                int count = ecs_iter_t.count(it);

                boolean selfA = flecs_h.ecs_field_is_self(it, (byte) 0);
                boolean selfB = flecs_h.ecs_field_is_self(it, (byte) 1);

                long addrStepA = (selfA ? sizeA : 0);
                long currentAddrA = ptrA;
                if (!selfA) viewA.setBaseAddress(ptrA);

                long addrStepB = (selfB ? sizeB : 0);
                long currentAddrB = ptrB;
                if (!selfB) viewB.setBaseAddress(ptrB);

                for (int i = 0; i < count; i++) {
                    long entity = entities.getAtIndex(ValueLayout.JAVA_LONG, i);
                    if (selfA) viewA.setBaseAddress(currentAddrA);
                    if (selfB) viewB.setBaseAddress(currentAddrB);

                    callback.accept(entity, viewA, viewB);
                    currentAddrA += addrStepA;
                    currentAddrB += addrStepB;
                }
            } finally {
                world.viewCache().exitIteration();
            }
        }, world.arena());

        ecs_observer_desc_t.callback(desc, cbSeg);
        return build();
    }

    public <A, B, VA extends ComponentView, VB extends ComponentView> Observer eachView(Class<A> classA, Class<B> classB, ComponentView2WithIterCallback<VA, VB> callback) {
        Component<?> compA = world.componentRegistry().getComponent(classA);
        Component<?> compB = world.componentRegistry().getComponent(classB);
        long sizeA = compA.size();
        long sizeB = compB.size();

        MemorySegment cbSeg = ecs_iter_action_t.allocate((it) -> {
            world.viewCache().enterIteration();
            try {
                VA viewA = (VA) world.viewCache().acquireComponentMutView(classA);
                VB viewB = (VB) world.viewCache().acquireComponentMutView(classB);
                Iter workingIter = iterFor(it);

                long ptrA = flecs_h.ecs_field_w_size(it, sizeA, (byte) 0).address();
                long ptrB = flecs_h.ecs_field_w_size(it, sizeB, (byte) 1).address();
                int count = ecs_iter_t.count(it);

                boolean selfA = flecs_h.ecs_field_is_self(it, (byte) 0);
                boolean selfB = flecs_h.ecs_field_is_self(it, (byte) 1);

                long addrStepA = (selfA ? sizeA : 0);
                long currentAddrA = ptrA;
                if (!selfA) viewA.setBaseAddress(ptrA);

                long addrStepB = (selfB ? sizeB : 0);
                long currentAddrB = ptrB;
                if (!selfB) viewB.setBaseAddress(ptrB);

                for (int i = 0; i < count; i++) {
                    if (selfA) viewA.setBaseAddress(currentAddrA);
                    if (selfB) viewB.setBaseAddress(currentAddrB);

                    callback.accept(workingIter, i, viewA, viewB);

                    currentAddrA += addrStepA;
                    currentAddrB += addrStepB;
                }
            } finally {
                world.viewCache().exitIteration();
            }
        }, world.arena());

        ecs_observer_desc_t.callback(desc, cbSeg);
        return build();
    }

    /**
     * Fields 0, 1 and 2 map to classA, classB and classC in that order, and any of them without
     * data arrives as null.
     */
    public <A, B, C> Observer each(Class<A> classA, Class<B> classB, Class<C> classC, Component3Callback<A, B, C> callback) {
        Component<A> compA = world.componentRegistry().getComponent(classA);
        Component<B> compB = world.componentRegistry().getComponent(classB);
        Component<C> compC = world.componentRegistry().getComponent(classC);
        long sizeA = compA.size();
        long sizeB = compB.size();
        long sizeC = compC.size();

        MemorySegment cbSeg = ecs_iter_action_t.allocate((it) -> {
            MemorySegment ptrA = flecs_h.ecs_field_w_size(it, sizeA, (byte) 0);
            MemorySegment ptrB = flecs_h.ecs_field_w_size(it, sizeB, (byte) 1);
            MemorySegment ptrC = flecs_h.ecs_field_w_size(it, sizeC, (byte) 2);

            int count = ecs_iter_t.count(it);
            // Without a table and rows, the callback still runs once
            if (count == 0 && ecs_iter_t.table(it).address() == 0) count = 1;

            boolean selfA = flecs_h.ecs_field_is_self(it, (byte) 0);
            boolean selfB = flecs_h.ecs_field_is_self(it, (byte) 1);
            boolean selfC = flecs_h.ecs_field_is_self(it, (byte) 2);

            for (int i = 0; i < count; i++) {
                A valA = (ptrA.address() == 0) ? null : compA.read(ptrA, (selfA ? i : 0) * sizeA);
                B valB = (ptrB.address() == 0) ? null : compB.read(ptrB, (selfB ? i : 0) * sizeB);
                C valC = (ptrC.address() == 0) ? null : compC.read(ptrC, (selfC ? i : 0) * sizeC);

                callback.accept(valA, valB, valC);
            }
        }, world.arena());

        ecs_observer_desc_t.callback(desc, cbSeg);
        return build();
    }

}
