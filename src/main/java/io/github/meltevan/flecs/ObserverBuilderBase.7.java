package io.github.meltevan.flecs;

import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;

/**
 * The casts from acquireComponentMutView to VA through VG are unchecked. The caller must choose
 * view types that match each component class, or a ClassCastException appears where the view is
 * used.
 */
@SuppressWarnings("unchecked")
public abstract class ObserverBuilderBase extends QueryTermBuilder<ObserverBuilder> {
    /**
     * This is the native observer descriptor that every each and eachView overload writes its
     * callback into.
     */
    protected final MemorySegment desc;

    /**
     * This variant exposes mutable views over the native columns, so writes through a view change
     * component data in place.
     */
    public <A, B, C, D, E, F, G, VA extends ComponentView, VB extends ComponentView, VC extends ComponentView,
            VD extends ComponentView, VE extends ComponentView, VF extends ComponentView, VG extends ComponentView>
    Observer eachView(
            Class<A> componentClassA,
            Class<B> componentClassB,
            Class<C> componentClassC,
            Class<D> componentClassD,
            Class<E> componentClassE,
            Class<F> componentClassF,
            Class<G> componentClassG,
            ComponentView7WithEntityCallback<VA, VB, VC, VD, VE, VF, VG> callback) {
        Component<?> componentA = world.componentRegistry().getComponent(componentClassA);
        Component<?> componentB = world.componentRegistry().getComponent(componentClassB);
        Component<?> componentC = world.componentRegistry().getComponent(componentClassC);
        Component<?> componentD = world.componentRegistry().getComponent(componentClassD);
        Component<?> componentE = world.componentRegistry().getComponent(componentClassE);
        Component<?> componentF = world.componentRegistry().getComponent(componentClassF);
        Component<?> componentG = world.componentRegistry().getComponent(componentClassG);

        long sizeA = componentA.size();
        long sizeB = componentB.size();
        long sizeC = componentC.size();
        long sizeD = componentD.size();
        long sizeE = componentE.size();
        long sizeF = componentF.size();
        long sizeG = componentG.size();

        // The upcall stub is allocated in the world's arena, so it stays valid as long as that
        // arena does. Each call to this method allocates a new stub.
        MemorySegment callbackStub = ecs_iter_action_t.allocate(iter -> {
            // Iteration is entered before any view is acquired. The matching exit sits in finally,
            // so it still runs if the callback or a native call throws.
            world.viewCache().enterIteration();
            try {
                VA vA = (VA) world.viewCache().acquireComponentMutView(componentClassA);
                VB vB = (VB) world.viewCache().acquireComponentMutView(componentClassB);
                VC vC = (VC) world.viewCache().acquireComponentMutView(componentClassC);
                VD vD = (VD) world.viewCache().acquireComponentMutView(componentClassD);
                VE vE = (VE) world.viewCache().acquireComponentMutView(componentClassE);
                VF vF = (VF) world.viewCache().acquireComponentMutView(componentClassF);
                VG vG = (VG) world.viewCache().acquireComponentMutView(componentClassG);

                MemorySegment entities = ecs_iter_t.entities(iter);

                // Hoist field pointers and self flags out of the row loop
                long baseA = flecs_h.ecs_field_w_size(iter, sizeA, (byte) 0).address();
                long baseB = flecs_h.ecs_field_w_size(iter, sizeB, (byte) 1).address();
                long baseC = flecs_h.ecs_field_w_size(iter, sizeC, (byte) 2).address();
                long baseD = flecs_h.ecs_field_w_size(iter, sizeD, (byte) 3).address();
                long baseE = flecs_h.ecs_field_w_size(iter, sizeE, (byte) 4).address();
                long baseF = flecs_h.ecs_field_w_size(iter, sizeF, (byte) 5).address();
                long baseG = flecs_h.ecs_field_w_size(iter, sizeG, (byte) 6).address();
                int count = ecs_iter_t.count(iter);

                final boolean selfA = flecs_h.ecs_field_is_self(iter, (byte) 0);
                final boolean selfB = flecs_h.ecs_field_is_self(iter, (byte) 1);
                final boolean selfC = flecs_h.ecs_field_is_self(iter, (byte) 2);
                final boolean selfD = flecs_h.ecs_field_is_self(iter, (byte) 3);
                final boolean selfE = flecs_h.ecs_field_is_self(iter, (byte) 4);
                final boolean selfF = flecs_h.ecs_field_is_self(iter, (byte) 5);
                final boolean selfG = flecs_h.ecs_field_is_self(iter, (byte) 6);

                // A stride of 0 keeps a shared field's cursor on the same address for every row. A
                // self field of size 8 moves through base, base + 8 and base + 16 for rows 0, 1
                // and 2.
                final long strideA = selfA ? sizeA : 0L;
                final long strideB = selfB ? sizeB : 0L;
                final long strideC = selfC ? sizeC : 0L;
                final long strideD = selfD ? sizeD : 0L;
                final long strideE = selfE ? sizeE : 0L;
                final long strideF = selfF ? sizeF : 0L;
                final long strideG = selfG ? sizeG : 0L;

                // Shared fields keep one address for every row, so set them once
                long cursorA = baseA; if (!selfA) vA.setBaseAddress(baseA);
                long cursorB = baseB; if (!selfB) vB.setBaseAddress(baseB);
                long cursorC = baseC; if (!selfC) vC.setBaseAddress(baseC);
                long cursorD = baseD; if (!selfD) vD.setBaseAddress(baseD);
                long cursorE = baseE; if (!selfE) vE.setBaseAddress(baseE);
                long cursorF = baseF; if (!selfF) vF.setBaseAddress(baseF);
                long cursorG = baseG; if (!selfG) vG.setBaseAddress(baseG);

                // When count is 0 the callback is never invoked, and only enter and exit of
                // iteration happen.
                for (int i = 0; i < count; i++) {
                    long entityId = entities.getAtIndex(ValueLayout.JAVA_LONG, i);

                    // Only self fields are moved per row. Shared fields were set once before the
                    // loop.
                    if (selfA) vA.setBaseAddress(cursorA);
                    if (selfB) vB.setBaseAddress(cursorB);
                    if (selfC) vC.setBaseAddress(cursorC);
                    if (selfD) vD.setBaseAddress(cursorD);
                    if (selfE) vE.setBaseAddress(cursorE);
                    if (selfF) vF.setBaseAddress(cursorF);
                    if (selfG) vG.setBaseAddress(cursorG);

                    // The same view objects are reused for every row, and only their base address
                    // changes. A view kept after accept returns points at whatever row the loop
                    // moves to next.
                    callback.accept(entityId, vA, vB, vC, vD, vE, vF, vG);

                    // Cursors advance after the callback, so row i always sees base + i × stride.
                    cursorA += strideA; cursorB += strideB; cursorC += strideC; cursorD += strideD;
                    cursorE += strideE; cursorF += strideF; cursorG += strideG;
                }
            } finally {
                // The exit is always paired with the enter above, even when count is 0 and the
                // loop never runs.
                world.viewCache().exitIteration();
            }
        }, world.arena());
        // The stub becomes the descriptor's callback just before build(). Calling another each or
        // eachView on the same builder replaces it.
        ecs_observer_desc_t.callback(desc, callbackStub);
        return build();
    }

    /**
     * This is the same as the entity variant, but the callback gets the Iter wrapper and the row
     * index.
     */
    public <A, B, C, D, E, F, G, VA extends ComponentView, VB extends ComponentView, VC extends ComponentView,
            VD extends ComponentView, VE extends ComponentView, VF extends ComponentView, VG extends ComponentView>
    Observer eachView(
            Class<A> componentClassA,
            Class<B> componentClassB,
            Class<C> componentClassC,
            Class<D> componentClassD,
            Class<E> componentClassE,
            Class<F> componentClassF,
            Class<G> componentClassG,
            ComponentView7WithIterCallback<VA, VB, VC, VD, VE, VF, VG> callback) {
        Component<?> componentA = world.componentRegistry().getComponent(componentClassA);
        Component<?> componentB = world.componentRegistry().getComponent(componentClassB);
        Component<?> componentC = world.componentRegistry().getComponent(componentClassC);
        Component<?> componentD = world.componentRegistry().getComponent(componentClassD);
        Component<?> componentE = world.componentRegistry().getComponent(componentClassE);
        Component<?> componentF = world.componentRegistry().getComponent(componentClassF);
        Component<?> componentG = world.componentRegistry().getComponent(componentClassG);

        long sizeA = componentA.size();
        long sizeB = componentB.size();
        long sizeC = componentC.size();
        long sizeD = componentD.size();
        long sizeE = componentE.size();
        long sizeF = componentF.size();
        long sizeG = componentG.size();

        MemorySegment callbackStub = ecs_iter_action_t.allocate(iter -> {
            world.viewCache().enterIteration();
            try {
                VA vA = (VA) world.viewCache().acquireComponentMutView(componentClassA);
                VB vB = (VB) world.viewCache().acquireComponentMutView(componentClassB);
                VC vC = (VC) world.viewCache().acquireComponentMutView(componentClassC);
                VD vD = (VD) world.viewCache().acquireComponentMutView(componentClassD);
                VE vE = (VE) world.viewCache().acquireComponentMutView(componentClassE);
                VF vF = (VF) world.viewCache().acquireComponentMutView(componentClassF);
                VG vG = (VG) world.viewCache().acquireComponentMutView(componentClassG);

                // One Iter wrapper is built per invocation and shared by every row. The row index
                // i is passed with it.
                Iter iterObj = iterFor(iter);

                long baseA = flecs_h.ecs_field_w_size(iter, sizeA, (byte) 0).address();
                long baseB = flecs_h.ecs_field_w_size(iter, sizeB, (byte) 1).address();
                long baseC = flecs_h.ecs_field_w_size(iter, sizeC, (byte) 2).address();
                long baseD = flecs_h.ecs_field_w_size(iter, sizeD, (byte) 3).address();
                long baseE = flecs_h.ecs_field_w_size(iter, sizeE, (byte) 4).address();
                long baseF = flecs_h.ecs_field_w_size(iter, sizeF, (byte) 5).address();
                long baseG = flecs_h.ecs_field_w_size(iter, sizeG, (byte) 6).address();
                int count = ecs_iter_t.count(iter);

                final boolean selfA = flecs_h.ecs_field_is_self(iter, (byte) 0);
                final boolean selfB = flecs_h.ecs_field_is_self(iter, (byte) 1);
                final boolean selfC = flecs_h.ecs_field_is_self(iter, (byte) 2);
                final boolean selfD = flecs_h.ecs_field_is_self(iter, (byte) 3);
                final boolean selfE = flecs_h.ecs_field_is_self(iter, (byte) 4);
                final boolean selfF = flecs_h.ecs_field_is_self(iter, (byte) 5);
                final boolean selfG = flecs_h.ecs_field_is_self(iter, (byte) 6);

                final long strideA = selfA ? sizeA : 0L;
                final long strideB = selfB ? sizeB : 0L;
                final long strideC = selfC ? sizeC : 0L;
                final long strideD = selfD ? sizeD : 0L;
                final long strideE = selfE ? sizeE : 0L;
                final long strideF = selfF ? sizeF : 0L;
                final long strideG = selfG ? sizeG : 0L;

                long cursorA = baseA; if (!selfA) vA.setBaseAddress(baseA);
                long cursorB = baseB; if (!selfB) vB.setBaseAddress(baseB);
                long cursorC = baseC; if (!selfC) vC.setBaseAddress(baseC);
                long cursorD = baseD; if (!selfD) vD.setBaseAddress(baseD);
                long cursorE = baseE; if (!selfE) vE.setBaseAddress(baseE);
                long cursorF = baseF; if (!selfF) vF.setBaseAddress(baseF);
                long cursorG = baseG; if (!selfG) vG.setBaseAddress(baseG);

                for (int i = 0; i < count; i++) {
                    if (selfA) vA.setBaseAddress(cursorA);
                    if (selfB) vB.setBaseAddress(cursorB);
                    if (selfC) vC.setBaseAddress(cursorC);
                    if (selfD) vD.setBaseAddress(cursorD);
                    if (selfE) vE.setBaseAddress(cursorE);
                    if (selfF) vF.setBaseAddress(cursorF);
                    if (selfG) vG.setBaseAddress(cursorG);

                    // The callback receives the iterator and the row index instead of an entity
                    // id, so the entities array is not read here.
                    callback.accept(iterObj, i, vA, vB, vC, vD, vE, vF, vG);

                    cursorA += strideA; cursorB += strideB; cursorC += strideC; cursorD += strideD;
                    cursorE += strideE; cursorF += strideF; cursorG += strideG;
                }
            } finally {
                world.viewCache().exitIteration();
            }
        }, world.arena());
        ecs_observer_desc_t.callback(desc, callbackStub);
        return build();
    }

    /**
     * This overload copies each component value with Component.read for every row instead of
     * handing out views. Fields with no data arrive as null.
     */
    public <A, B, C, D, E, F, G, H> Observer each(
            Class<A> componentClassA,
            Class<B> componentClassB,
            Class<C> componentClassC,
            Class<D> componentClassD,
            Class<E> componentClassE,
            Class<F> componentClassF,
            Class<G> componentClassG,
            Class<H> componentClassH,
            Component8Callback<A, B, C, D, E, F, G, H> callback) {
        Component<A> componentA = world.componentRegistry().getComponent(componentClassA);
        Component<B> componentB = world.componentRegistry().getComponent(componentClassB);
        Component<C> componentC = world.componentRegistry().getComponent(componentClassC);
        Component<D> componentD = world.componentRegistry().getComponent(componentClassD);
        Component<E> componentE = world.componentRegistry().getComponent(componentClassE);
        Component<F> componentF = world.componentRegistry().getComponent(componentClassF);
        Component<G> componentG = world.componentRegistry().getComponent(componentClassG);
        Component<H> componentH = world.componentRegistry().getComponent(componentClassH);

        long sizeA = componentA.size();
        long sizeB = componentB.size();
        long sizeC = componentC.size();
        long sizeD = componentD.size();
        long sizeE = componentE.size();
        long sizeF = componentF.size();
        long sizeG = componentG.size();
        long sizeH = componentH.size();

        MemorySegment callbackStub = ecs_iter_action_t.allocate(iter -> {
            // Field indexes 0 to 7 follow the order of the class arguments A to H.
            MemorySegment fieldA = flecs_h.ecs_field_w_size(iter, sizeA, (byte) 0);
            MemorySegment fieldB = flecs_h.ecs_field_w_size(iter, sizeB, (byte) 1);
            MemorySegment fieldC = flecs_h.ecs_field_w_size(iter, sizeC, (byte) 2);
            MemorySegment fieldD = flecs_h.ecs_field_w_size(iter, sizeD, (byte) 3);
            MemorySegment fieldE = flecs_h.ecs_field_w_size(iter, sizeE, (byte) 4);
            MemorySegment fieldF = flecs_h.ecs_field_w_size(iter, sizeF, (byte) 5);
            MemorySegment fieldG = flecs_h.ecs_field_w_size(iter, sizeG, (byte) 6);
            MemorySegment fieldH = flecs_h.ecs_field_w_size(iter, sizeH, (byte) 7);
            int count = ecs_iter_t.count(iter);
            // Without a table there are no rows, but the callback still runs once
            if (count == 0 && ecs_iter_t.table(iter).address() == 0) {
                // Forcing one pass means the reads below use offset 0 or null and never index past
                // an empty field.
                count = 1;
            }

            // A non-self field, such as one matched on another entity, holds a single value that
            // is shared by all rows.
            final boolean selfA = flecs_h.ecs_field_is_self(iter, (byte) 0);
            final boolean selfB = flecs_h.ecs_field_is_self(iter, (byte) 1);
            final boolean selfC = flecs_h.ecs_field_is_self(iter, (byte) 2);
            final boolean selfD = flecs_h.ecs_field_is_self(iter, (byte) 3);
            final boolean selfE = flecs_h.ecs_field_is_self(iter, (byte) 4);
            final boolean selfF = flecs_h.ecs_field_is_self(iter, (byte) 5);
            final boolean selfG = flecs_h.ecs_field_is_self(iter, (byte) 6);
            final boolean selfH = flecs_h.ecs_field_is_self(iter, (byte) 7);

            for (int i = 0; i < count; i++) {
                // A zero field address, such as an optional term with no match, gives null to the
                // callback instead of a read. The byte offset is i times the size only for
                // self-owned fields, for example row 3 of a 12-byte component reads at 36, while a
                // shared field always reads at offset 0.
                A instA = fieldA.address() == 0 ? null : componentA.read(fieldA, (selfA ? i : 0) * sizeA);
                B instB = fieldB.address() == 0 ? null : componentB.read(fieldB, (selfB ? i : 0) * sizeB);
                C instC = fieldC.address() == 0 ? null : componentC.read(fieldC, (selfC ? i : 0) * sizeC);
                D instD = fieldD.address() == 0 ? null : componentD.read(fieldD, (selfD ? i : 0) * sizeD);
                E instE = fieldE.address() == 0 ? null : componentE.read(fieldE, (selfE ? i : 0) * sizeE);
                F instF = fieldF.address() == 0 ? null : componentF.read(fieldF, (selfF ? i : 0) * sizeF);
                G instG = fieldG.address() == 0 ? null : componentG.read(fieldG, (selfG ? i : 0) * sizeG);
                H instH = fieldH.address() == 0 ? null : componentH.read(fieldH, (selfH ? i : 0) * sizeH);
                // The instances are fresh reads, so callback arguments are values for the current
                // row and not live references into the table.
                callback.accept(instA, instB, instC, instD, instE, instF, instG, instH);
            }
        }, world.arena());
        ecs_observer_desc_t.callback(desc, callbackStub);
        return build();
    }

    /**
     * This is the same as the entity-less overload, except that each row also passes its entity id
     * from the iterator's entities array.
     */
    public <A, B, C, D, E, F, G, H> Observer each(
            Class<A> componentClassA,
            Class<B> componentClassB,
            Class<C> componentClassC,
            Class<D> componentClassD,
            Class<E> componentClassE,
            Class<F> componentClassF,
            Class<G> componentClassG,
            Class<H> componentClassH,
            Component8WithEntityCallback<A, B, C, D, E, F, G, H> callback) {
        Component<A> componentA = world.componentRegistry().getComponent(componentClassA);
        Component<B> componentB = world.componentRegistry().getComponent(componentClassB);
        Component<C> componentC = world.componentRegistry().getComponent(componentClassC);
        Component<D> componentD = world.componentRegistry().getComponent(componentClassD);
        Component<E> componentE = world.componentRegistry().getComponent(componentClassE);
        Component<F> componentF = world.componentRegistry().getComponent(componentClassF);
        Component<G> componentG = world.componentRegistry().getComponent(componentClassG);
        Component<H> componentH = world.componentRegistry().getComponent(componentClassH);

        long sizeA = componentA.size();
        long sizeB = componentB.size();
        long sizeC = componentC.size();
        long sizeD = componentD.size();
        long sizeE = componentE.size();
        long sizeF = componentF.size();
        long sizeG = componentG.size();
        long sizeH = componentH.size();

        MemorySegment callbackStub = ecs_iter_action_t.allocate(iter -> {
            MemorySegment entities = ecs_iter_t.entities(iter);
            MemorySegment fieldA = flecs_h.ecs_field_w_size(iter, sizeA, (byte) 0);
            MemorySegment fieldB = flecs_h.ecs_field_w_size(iter, sizeB, (byte) 1);
            MemorySegment fieldC = flecs_h.ecs_field_w_size(iter, sizeC, (byte) 2);
            MemorySegment fieldD = flecs_h.ecs_field_w_size(iter, sizeD, (byte) 3);
            MemorySegment fieldE = flecs_h.ecs_field_w_size(iter, sizeE, (byte) 4);
            MemorySegment fieldF = flecs_h.ecs_field_w_size(iter, sizeF, (byte) 5);
            MemorySegment fieldG = flecs_h.ecs_field_w_size(iter, sizeG, (byte) 6);
            MemorySegment fieldH = flecs_h.ecs_field_w_size(iter, sizeH, (byte) 7);
            // This overload has no single-pass fallback, because the entity id is read from the
            // entities array for each row. When count is 0 the callback is not called.
            int count = ecs_iter_t.count(iter);

            final boolean selfA = flecs_h.ecs_field_is_self(iter, (byte) 0);
            final boolean selfB = flecs_h.ecs_field_is_self(iter, (byte) 1);
            final boolean selfC = flecs_h.ecs_field_is_self(iter, (byte) 2);
            final boolean selfD = flecs_h.ecs_field_is_self(iter, (byte) 3);
            final boolean selfE = flecs_h.ecs_field_is_self(iter, (byte) 4);
            final boolean selfF = flecs_h.ecs_field_is_self(iter, (byte) 5);
            final boolean selfG = flecs_h.ecs_field_is_self(iter, (byte) 6);
            final boolean selfH = flecs_h.ecs_field_is_self(iter, (byte) 7);

            for (int i = 0; i < count; i++) {
                // This read needs a real table row, so it depends on count coming directly from
                // the iterator.
                long entityId = entities.getAtIndex(ValueLayout.JAVA_LONG, i);
                A instA = fieldA.address() == 0 ? null : componentA.read(fieldA, (selfA ? i : 0) * sizeA);
                B instB = fieldB.address() == 0 ? null : componentB.read(fieldB, (selfB ? i : 0) * sizeB);
                C instC = fieldC.address() == 0 ? null : componentC.read(fieldC, (selfC ? i : 0) * sizeC);
                D instD = fieldD.address() == 0 ? null : componentD.read(fieldD, (selfD ? i : 0) * sizeD);
                E instE = fieldE.address() == 0 ? null : componentE.read(fieldE, (selfE ? i : 0) * sizeE);
                F instF = fieldF.address() == 0 ? null : componentF.read(fieldF, (selfF ? i : 0) * sizeF);
                G instG = fieldG.address() == 0 ? null : componentG.read(fieldG, (selfG ? i : 0) * sizeG);
                H instH = fieldH.address() == 0 ? null : componentH.read(fieldH, (selfH ? i : 0) * sizeH);
                callback.accept(entityId, instA, instB, instC, instD, instE, instF, instG, instH);
            }
        }, world.arena());
        ecs_observer_desc_t.callback(desc, callbackStub);
        return build();
    }
}
