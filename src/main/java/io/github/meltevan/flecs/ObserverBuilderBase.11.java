package io.github.meltevan.flecs;

import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;

/**
 * Observer builders wire a Java callback into the native observer descriptor. Each each or
 * eachView call writes its callback into desc and then builds.
 */
public abstract class ObserverBuilderBase extends QueryTermBuilder<ObserverBuilder> {
    protected final MemorySegment desc;

    /**
     * Registers an observer that calls the callback once per matched row with ten component values
     * in argument order. A value is null when its field has no data.
     */
    public <
            A, B, C, D, E, F, G, H, I, J
            > Observer each(
            final Class<A> clsA, final Class<B> clsB, final Class<C> clsC,
            final Class<D> clsD, final Class<E> clsE, final Class<F> clsF,
            final Class<G> clsG, final Class<H> clsH, final Class<I> clsI,
            final Class<J> clsJ,
            final Component10Callback<A, B, C, D, E, F, G, H, I, J> callback) {

        // Component lookups happen once, when the observer is built, not on each upcall.
        final Component<A> compA = this.world.componentRegistry().getComponent(clsA);
        final Component<B> compB = this.world.componentRegistry().getComponent(clsB);
        final Component<C> compC = this.world.componentRegistry().getComponent(clsC);
        final Component<D> compD = this.world.componentRegistry().getComponent(clsD);
        final Component<E> compE = this.world.componentRegistry().getComponent(clsE);
        final Component<F> compF = this.world.componentRegistry().getComponent(clsF);
        final Component<G> compG = this.world.componentRegistry().getComponent(clsG);
        final Component<H> compH = this.world.componentRegistry().getComponent(clsH);
        final Component<I> compI = this.world.componentRegistry().getComponent(clsI);
        final Component<J> compJ = this.world.componentRegistry().getComponent(clsJ);

        // Sizes are captured as plain longs so the upcall does not query the components for every
        // field.
        final long sizeA = compA.size();
        final long sizeB = compB.size();
        final long sizeC = compC.size();
        final long sizeD = compD.size();
        final long sizeE = compE.size();
        final long sizeF = compF.size();
        final long sizeG = compG.size();
        final long sizeH = compH.size();
        final long sizeI = compI.size();
        final long sizeJ = compJ.size();

        // The upcall stub is allocated in the world's arena, so it lives as long as that arena and
        // not as long as this builder. Every call to each allocates a new stub.
        final MemorySegment callbackStub = ecs_iter_action_t.allocate((iterSeg) -> {
            // The byte passed here is the field index. Indices 0 to 9 must follow the order of the
            // class arguments, so the terms have to be declared in that same order.
            final MemorySegment fieldA = flecs_h.ecs_field_w_size(iterSeg, sizeA, (byte)0);
            final MemorySegment fieldB = flecs_h.ecs_field_w_size(iterSeg, sizeB, (byte)1);
            final MemorySegment fieldC = flecs_h.ecs_field_w_size(iterSeg, sizeC, (byte)2);
            final MemorySegment fieldD = flecs_h.ecs_field_w_size(iterSeg, sizeD, (byte)3);
            final MemorySegment fieldE = flecs_h.ecs_field_w_size(iterSeg, sizeE, (byte)4);
            final MemorySegment fieldF = flecs_h.ecs_field_w_size(iterSeg, sizeF, (byte)5);
            final MemorySegment fieldG = flecs_h.ecs_field_w_size(iterSeg, sizeG, (byte)6);
            final MemorySegment fieldH = flecs_h.ecs_field_w_size(iterSeg, sizeH, (byte)7);
            final MemorySegment fieldI = flecs_h.ecs_field_w_size(iterSeg, sizeI, (byte)8);
            final MemorySegment fieldJ = flecs_h.ecs_field_w_size(iterSeg, sizeJ, (byte)9);

            // The row count is read from the iterator before the existing empty-result rule below
            // may raise it.
            int count = ecs_iter_t.count(iterSeg);
            // An empty result without a table still runs the callback once.
            if (count == 0 && ecs_iter_t.table(iterSeg).address() == 0) count = 1;

            // A self field holds one value per row. Any other field holds a single shared value at
            // offset 0. This choice is read once per callback, not once per row.
            final boolean isSelfA = flecs_h.ecs_field_is_self(iterSeg, (byte)0);
            final boolean isSelfB = flecs_h.ecs_field_is_self(iterSeg, (byte)1);
            final boolean isSelfC = flecs_h.ecs_field_is_self(iterSeg, (byte)2);
            final boolean isSelfD = flecs_h.ecs_field_is_self(iterSeg, (byte)3);
            final boolean isSelfE = flecs_h.ecs_field_is_self(iterSeg, (byte)4);
            final boolean isSelfF = flecs_h.ecs_field_is_self(iterSeg, (byte)5);
            final boolean isSelfG = flecs_h.ecs_field_is_self(iterSeg, (byte)6);
            final boolean isSelfH = flecs_h.ecs_field_is_self(iterSeg, (byte)7);
            final boolean isSelfI = flecs_h.ecs_field_is_self(iterSeg, (byte)8);
            final boolean isSelfJ = flecs_h.ecs_field_is_self(iterSeg, (byte)9);

            for (int i = 0; i < count; i++) {
                // A zero field address gives null instead of a read. For a self field the offset
                // is row times size: with sizeA 12, row 3 reads at offset 36. For a shared field
                // every row reads offset 0.
                final A a = fieldA.address() == 0 ? null : compA.read(fieldA, (isSelfA ? i : 0) * sizeA);
                final B b = fieldB.address() == 0 ? null : compB.read(fieldB, (isSelfB ? i : 0) * sizeB);
                final C c = fieldC.address() == 0 ? null : compC.read(fieldC, (isSelfC ? i : 0) * sizeC);
                final D d = fieldD.address() == 0 ? null : compD.read(fieldD, (isSelfD ? i : 0) * sizeD);
                final E e = fieldE.address() == 0 ? null : compE.read(fieldE, (isSelfE ? i : 0) * sizeE);
                final F f = fieldF.address() == 0 ? null : compF.read(fieldF, (isSelfF ? i : 0) * sizeF);
                final G g = fieldG.address() == 0 ? null : compG.read(fieldG, (isSelfG ? i : 0) * sizeG);
                final H h = fieldH.address() == 0 ? null : compH.read(fieldH, (isSelfH ? i : 0) * sizeH);
                final I instI = fieldI.address() == 0 ? null : compI.read(fieldI, (isSelfI ? i : 0) * sizeI);
                final J j = fieldJ.address() == 0 ? null : compJ.read(fieldJ, (isSelfJ ? i : 0) * sizeJ);
                callback.accept(a, b, c, d, e, f, g, h, instI, j);
            }
        }, this.world.arena());

        // The stub is written into the descriptor before build, because build reads the callback
        // from the descriptor.
        ecs_observer_desc_t.callback(this.desc, callbackStub);
        return this.build();
    }

    /**
     * Works like the plain ten-component each, but also passes the id of the entity on each row as
     * the first argument.
     */
    public <A, B, C, D, E, F, G, H, I, J> Observer each(
            final Class<A> clsA, final Class<B> clsB, final Class<C> clsC,
            final Class<D> clsD, final Class<E> clsE, final Class<F> clsF,
            final Class<G> clsG, final Class<H> clsH, final Class<I> clsI,
            final Class<J> clsJ,
            final Component10WithEntityCallback<A, B, C, D, E, F, G, H, I, J> callback) {

        final Component<A> compA = this.world.componentRegistry().getComponent(clsA);
        final Component<B> compB = this.world.componentRegistry().getComponent(clsB);
        final Component<C> compC = this.world.componentRegistry().getComponent(clsC);
        final Component<D> compD = this.world.componentRegistry().getComponent(clsD);
        final Component<E> compE = this.world.componentRegistry().getComponent(clsE);
        final Component<F> compF = this.world.componentRegistry().getComponent(clsF);
        final Component<G> compG = this.world.componentRegistry().getComponent(clsG);
        final Component<H> compH = this.world.componentRegistry().getComponent(clsH);
        final Component<I> compI = this.world.componentRegistry().getComponent(clsI);
        final Component<J> compJ = this.world.componentRegistry().getComponent(clsJ);

        final long sizeA = compA.size();
        final long sizeB = compB.size();
        final long sizeC = compC.size();
        final long sizeD = compD.size();
        final long sizeE = compE.size();
        final long sizeF = compF.size();
        final long sizeG = compG.size();
        final long sizeH = compH.size();
        final long sizeI = compI.size();
        final long sizeJ = compJ.size();

        final MemorySegment callbackStub = ecs_iter_action_t.allocate((iterSeg) -> {
            // The entities array holds one id per row of this callback.
            final MemorySegment entities = ecs_iter_t.entities(iterSeg);

            final MemorySegment fieldA = flecs_h.ecs_field_w_size(iterSeg, sizeA, (byte)0);
            final MemorySegment fieldB = flecs_h.ecs_field_w_size(iterSeg, sizeB, (byte)1);
            final MemorySegment fieldC = flecs_h.ecs_field_w_size(iterSeg, sizeC, (byte)2);
            final MemorySegment fieldD = flecs_h.ecs_field_w_size(iterSeg, sizeD, (byte)3);
            final MemorySegment fieldE = flecs_h.ecs_field_w_size(iterSeg, sizeE, (byte)4);
            final MemorySegment fieldF = flecs_h.ecs_field_w_size(iterSeg, sizeF, (byte)5);
            final MemorySegment fieldG = flecs_h.ecs_field_w_size(iterSeg, sizeG, (byte)6);
            final MemorySegment fieldH = flecs_h.ecs_field_w_size(iterSeg, sizeH, (byte)7);
            final MemorySegment fieldI = flecs_h.ecs_field_w_size(iterSeg, sizeI, (byte)8);
            final MemorySegment fieldJ = flecs_h.ecs_field_w_size(iterSeg, sizeJ, (byte)9);

            // The count is used as the iterator reports it. When it is zero, no entity id is read
            // and the callback never runs.
            final int count = ecs_iter_t.count(iterSeg);

            final boolean isSelfA = flecs_h.ecs_field_is_self(iterSeg, (byte)0);
            final boolean isSelfB = flecs_h.ecs_field_is_self(iterSeg, (byte)1);
            final boolean isSelfC = flecs_h.ecs_field_is_self(iterSeg, (byte)2);
            final boolean isSelfD = flecs_h.ecs_field_is_self(iterSeg, (byte)3);
            final boolean isSelfE = flecs_h.ecs_field_is_self(iterSeg, (byte)4);
            final boolean isSelfF = flecs_h.ecs_field_is_self(iterSeg, (byte)5);
            final boolean isSelfG = flecs_h.ecs_field_is_self(iterSeg, (byte)6);
            final boolean isSelfH = flecs_h.ecs_field_is_self(iterSeg, (byte)7);
            final boolean isSelfI = flecs_h.ecs_field_is_self(iterSeg, (byte)8);
            final boolean isSelfJ = flecs_h.ecs_field_is_self(iterSeg, (byte)9);

            for (int i = 0; i < count; i++) {
                // Entity ids are 8-byte values, so row i sits at byte offset i times 8.
                final long entityId = entities.getAtIndex(ValueLayout.JAVA_LONG, i);

                final A a = fieldA.address() == 0 ? null : compA.read(fieldA, (isSelfA ? i : 0) * sizeA);
                final B b = fieldB.address() == 0 ? null : compB.read(fieldB, (isSelfB ? i : 0) * sizeB);
                final C c = fieldC.address() == 0 ? null : compC.read(fieldC, (isSelfC ? i : 0) * sizeC);
                final D d = fieldD.address() == 0 ? null : compD.read(fieldD, (isSelfD ? i : 0) * sizeD);
                final E e = fieldE.address() == 0 ? null : compE.read(fieldE, (isSelfE ? i : 0) * sizeE);
                final F f = fieldF.address() == 0 ? null : compF.read(fieldF, (isSelfF ? i : 0) * sizeF);
                final G g = fieldG.address() == 0 ? null : compG.read(fieldG, (isSelfG ? i : 0) * sizeG);
                final H h = fieldH.address() == 0 ? null : compH.read(fieldH, (isSelfH ? i : 0) * sizeH);
                final I instI = fieldI.address() == 0 ? null : compI.read(fieldI, (isSelfI ? i : 0) * sizeI);
                final J j = fieldJ.address() == 0 ? null : compJ.read(fieldJ, (isSelfJ ? i : 0) * sizeJ);

                callback.accept(entityId, a, b, c, d, e, f, g, h, instI, j);
            }
        }, this.world.arena());

        ecs_observer_desc_t.callback(this.desc, callbackStub);
        return this.build();
    }

    /**
     * Each view is fetched once per callback and then moved to the next row by resetting its base
     * address. A view given to the callback therefore points to a later row once the callback
     * returns, so it must not be kept past that call.
     */
    public <A, B, C, D, E, F, G, H, I, VA extends ComponentView, VB extends ComponentView, VC extends ComponentView,
            VD extends ComponentView, VE extends ComponentView, VF extends ComponentView, VG extends ComponentView,
            VH extends ComponentView, VI extends ComponentView>
    Observer eachView(
            final Class<A> clsA, final Class<B> clsB, final Class<C> clsC,
            final Class<D> clsD, final Class<E> clsE, final Class<F> clsF,
            final Class<G> clsG, final Class<H> clsH, final Class<I> clsI,
            final ComponentView9WithIterCallback<VA, VB, VC, VD, VE, VF, VG, VH, VI> callback) {

        Component<?> compA = this.world.componentRegistry().getComponent(clsA);
        Component<?> compB = this.world.componentRegistry().getComponent(clsB);
        Component<?> compC = this.world.componentRegistry().getComponent(clsC);
        Component<?> compD = this.world.componentRegistry().getComponent(clsD);
        Component<?> compE = this.world.componentRegistry().getComponent(clsE);
        Component<?> compF = this.world.componentRegistry().getComponent(clsF);
        Component<?> compG = this.world.componentRegistry().getComponent(clsG);
        Component<?> compH = this.world.componentRegistry().getComponent(clsH);
        Component<?> compI = this.world.componentRegistry().getComponent(clsI);

        final long sizeA = compA.size();
        final long sizeB = compB.size();
        final long sizeC = compC.size();
        final long sizeD = compD.size();
        final long sizeE = compE.size();
        final long sizeF = compF.size();
        final long sizeG = compG.size();
        final long sizeH = compH.size();
        final long sizeI = compI.size();

        final MemorySegment callbackStub = ecs_iter_action_t.allocate((iterSeg) -> {
            // Entering and leaving iteration are paired in the finally block, so an exception
            // thrown by the callback still leaves the view cache balanced.
            this.world.viewCache().enterIteration();
            try {
                // These casts are unchecked. If a chosen view type does not match the view the
                // cache returns, the error appears only where the callback uses the view.
                VA viewA = (VA) this.world.viewCache().acquireComponentMutView(clsA);
                VB viewB = (VB) this.world.viewCache().acquireComponentMutView(clsB);
                VC viewC = (VC) this.world.viewCache().acquireComponentMutView(clsC);
                VD viewD = (VD) this.world.viewCache().acquireComponentMutView(clsD);
                VE viewE = (VE) this.world.viewCache().acquireComponentMutView(clsE);
                VF viewF = (VF) this.world.viewCache().acquireComponentMutView(clsF);
                VG viewG = (VG) this.world.viewCache().acquireComponentMutView(clsG);
                VH viewH = (VH) this.world.viewCache().acquireComponentMutView(clsH);
                VI viewI = (VI) this.world.viewCache().acquireComponentMutView(clsI);

                // The iterator wrapper is made once per callback and is passed with the row index,
                // so the callback can read data beyond the nine views.
                final Iter iter = this.iterFor(iterSeg);

                // The base addresses are kept as raw longs because the views are positioned by
                // address, not by segment.
                final long baseA = flecs_h.ecs_field_w_size(iterSeg, sizeA, (byte)0).address();
                final long baseB = flecs_h.ecs_field_w_size(iterSeg, sizeB, (byte)1).address();
                final long baseC = flecs_h.ecs_field_w_size(iterSeg, sizeC, (byte)2).address();
                final long baseD = flecs_h.ecs_field_w_size(iterSeg, sizeD, (byte)3).address();
                final long baseE = flecs_h.ecs_field_w_size(iterSeg, sizeE, (byte)4).address();
                final long baseF = flecs_h.ecs_field_w_size(iterSeg, sizeF, (byte)5).address();
                final long baseG = flecs_h.ecs_field_w_size(iterSeg, sizeG, (byte)6).address();
                final long baseH = flecs_h.ecs_field_w_size(iterSeg, sizeH, (byte)7).address();
                final long baseI = flecs_h.ecs_field_w_size(iterSeg, sizeI, (byte)8).address();

                final int count = ecs_iter_t.count(iterSeg);

                final boolean isSelfA = flecs_h.ecs_field_is_self(iterSeg, (byte)0);
                final boolean isSelfB = flecs_h.ecs_field_is_self(iterSeg, (byte)1);
                final boolean isSelfC = flecs_h.ecs_field_is_self(iterSeg, (byte)2);
                final boolean isSelfD = flecs_h.ecs_field_is_self(iterSeg, (byte)3);
                final boolean isSelfE = flecs_h.ecs_field_is_self(iterSeg, (byte)4);
                final boolean isSelfF = flecs_h.ecs_field_is_self(iterSeg, (byte)5);
                final boolean isSelfG = flecs_h.ecs_field_is_self(iterSeg, (byte)6);
                final boolean isSelfH = flecs_h.ecs_field_is_self(iterSeg, (byte)7);
                final boolean isSelfI = flecs_h.ecs_field_is_self(iterSeg, (byte)8);

                // A shared field steps by 0 and has its view placed once here. A self field steps
                // by its size: with sizeA 12, rows 0, 1 and 2 see base, base plus 12 and base plus
                // 24.
                final long stepA = isSelfA ? sizeA : 0;
                long curA = baseA;
                if (!isSelfA) viewA.setBaseAddress(baseA);

                final long stepB = isSelfB ? sizeB : 0;
                long curB = baseB;
                if (!isSelfB) viewB.setBaseAddress(baseB);

                final long stepC = isSelfC ? sizeC : 0;
                long curC = baseC;
                if (!isSelfC) viewC.setBaseAddress(baseC);

                final long stepD = isSelfD ? sizeD : 0;
                long curD = baseD;
                if (!isSelfD) viewD.setBaseAddress(baseD);

                final long stepE = isSelfE ? sizeE : 0;
                long curE = baseE;
                if (!isSelfE) viewE.setBaseAddress(baseE);

                final long stepF = isSelfF ? sizeF : 0;
                long curF = baseF;
                if (!isSelfF) viewF.setBaseAddress(baseF);

                final long stepG = isSelfG ? sizeG : 0;
                long curG = baseG;
                if (!isSelfG) viewG.setBaseAddress(baseG);

                final long stepH = isSelfH ? sizeH : 0;
                long curH = baseH;
                if (!isSelfH) viewH.setBaseAddress(baseH);

                final long stepI = isSelfI ? sizeI : 0;
                long curI = baseI;
                if (!isSelfI) viewI.setBaseAddress(baseI);

                for (int i = 0; i < count; i++) {
                    // Only self fields are moved per row. Shared views keep the address they were
                    // given before the loop.
                    if (isSelfA) viewA.setBaseAddress(curA);
                    if (isSelfB) viewB.setBaseAddress(curB);
                    if (isSelfC) viewC.setBaseAddress(curC);
                    if (isSelfD) viewD.setBaseAddress(curD);
                    if (isSelfE) viewE.setBaseAddress(curE);
                    if (isSelfF) viewF.setBaseAddress(curF);
                    if (isSelfG) viewG.setBaseAddress(curG);
                    if (isSelfH) viewH.setBaseAddress(curH);
                    if (isSelfI) viewI.setBaseAddress(curI);

                    callback.accept(iter, i, viewA, viewB, viewC, viewD, viewE, viewF, viewG, viewH, viewI);

                    // The cursors advance after the callback, so row i always sees base plus i
                    // times step.
                    curA += stepA;
                    curB += stepB;
                    curC += stepC;
                    curD += stepD;
                    curE += stepE;
                    curF += stepF;
                    curG += stepG;
                    curH += stepH;
                    curI += stepI;
                }
            } finally {
                this.world.viewCache().exitIteration();
            }
        }, this.world.arena());

        ecs_observer_desc_t.callback(this.desc, callbackStub);

        return this.build();
    }

}
