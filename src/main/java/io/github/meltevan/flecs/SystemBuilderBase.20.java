package io.github.meltevan.flecs;

import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;

/**
 * Shared base for system builders; the typed each overloads here install a native run action into
 * desc and then build the system from it.
 */
public abstract class SystemBuilderBase extends QueryTermBuilder<SystemBuilder> {
    /**
     * Native system descriptor; each overload writes its run action into it before build() is
     * called.
     */
    protected final MemorySegment desc;

    /**
     * Runs callback once per matched entity, passing the entity id and the thirteen component
     * values. The class arguments must follow the same order as the query terms, because class N
     * is read from field index N.
     */
    public <A, B, C, D, E, F, G, H, I, J, K, L, M> FlecsSystem each(Class<A> componentClassA, Class<B> componentClassB, Class<C> componentClassC, Class<D> componentClassD, Class<E> componentClassE, Class<F> componentClassF, Class<G> componentClassG, Class<H> componentClassH, Class<I> componentClassI, Class<J> componentClassJ, Class<K> componentClassK, Class<L> componentClassL, Class<M> componentClassM, Component13WithEntityCallback<A, B, C, D, E, F, G, H, I, J, K, L, M> callback) {
        // Components are resolved once, when the system is built, not on every run, and the lambda
        // below captures them.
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
        // Sizes are read once here so each native field lookup and row offset uses a captured
        // constant.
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
        // The stub is allocated in the world arena, so native code can keep calling it for as long
        // as that arena is open.
        MemorySegment callbackStub = ecs_run_action_t.allocate((iterSegment) -> {
            // As a run action, this code drives the iterator itself; each ecs_iter_next call moves
            // to the next batch of matched entities and returns false when none are left.
            while (flecs_h.ecs_iter_next(iterSegment)) {
                // Entity ids for the current batch, stored as 64-bit values, one per row.
                MemorySegment entities = ecs_iter_t.entities(iterSegment);
                // Field indexes 0 to 12 are the term positions, so each size must belong to the
                // component at that same position.
                MemorySegment fieldA = flecs_h.ecs_field_w_size(iterSegment, sizeA, (byte) 0);
                MemorySegment fieldB = flecs_h.ecs_field_w_size(iterSegment, sizeB, (byte) 1);
                MemorySegment fieldC = flecs_h.ecs_field_w_size(iterSegment, sizeC, (byte) 2);
                MemorySegment fieldD = flecs_h.ecs_field_w_size(iterSegment, sizeD, (byte) 3);
                MemorySegment fieldE = flecs_h.ecs_field_w_size(iterSegment, sizeE, (byte) 4);
                MemorySegment fieldF = flecs_h.ecs_field_w_size(iterSegment, sizeF, (byte) 5);
                MemorySegment fieldG = flecs_h.ecs_field_w_size(iterSegment, sizeG, (byte) 6);
                MemorySegment fieldH = flecs_h.ecs_field_w_size(iterSegment, sizeH, (byte) 7);
                MemorySegment fieldI = flecs_h.ecs_field_w_size(iterSegment, sizeI, (byte) 8);
                MemorySegment fieldJ = flecs_h.ecs_field_w_size(iterSegment, sizeJ, (byte) 9);
                MemorySegment fieldK = flecs_h.ecs_field_w_size(iterSegment, sizeK, (byte) 10);
                MemorySegment fieldL = flecs_h.ecs_field_w_size(iterSegment, sizeL, (byte) 11);
                MemorySegment fieldM = flecs_h.ecs_field_w_size(iterSegment, sizeM, (byte) 12);
                // Number of rows in this batch; it may be zero, in which case the row loop does
                // not run.
                int count = ecs_iter_t.count(iterSegment);
                // A field that is not self is a single shared value rather than one value per row,
                // so every row reads it at offset 0.
                boolean isSelfA = flecs_h.ecs_field_is_self(iterSegment, (byte) 0);
                boolean isSelfB = flecs_h.ecs_field_is_self(iterSegment, (byte) 1);
                boolean isSelfC = flecs_h.ecs_field_is_self(iterSegment, (byte) 2);
                boolean isSelfD = flecs_h.ecs_field_is_self(iterSegment, (byte) 3);
                boolean isSelfE = flecs_h.ecs_field_is_self(iterSegment, (byte) 4);
                boolean isSelfF = flecs_h.ecs_field_is_self(iterSegment, (byte) 5);
                boolean isSelfG = flecs_h.ecs_field_is_self(iterSegment, (byte) 6);
                boolean isSelfH = flecs_h.ecs_field_is_self(iterSegment, (byte) 7);
                boolean isSelfI = flecs_h.ecs_field_is_self(iterSegment, (byte) 8);
                boolean isSelfJ = flecs_h.ecs_field_is_self(iterSegment, (byte) 9);
                boolean isSelfK = flecs_h.ecs_field_is_self(iterSegment, (byte) 10);
                boolean isSelfL = flecs_h.ecs_field_is_self(iterSegment, (byte) 11);
                boolean isSelfM = flecs_h.ecs_field_is_self(iterSegment, (byte) 12);

                // Fields and self flags are fixed for the whole batch, so they are fetched once
                // outside this loop.
                for (int i = 0; i < count; ++i) {
                    // Row i of entities matches row i of every self field.
                    long entityId = entities.getAtIndex(ValueLayout.JAVA_LONG, i);
                    // A null field pointer gives null to the callback instead of a read. The
                    // offset is a byte offset: with a 16-byte component, row 3 reads at 48 when
                    // self and at 0 when shared. Since sizeA is a long, the product is computed in
                    // long arithmetic.
                    A componentInstanceA = fieldA.address() == 0 ? null : componentA.read(fieldA, ((isSelfA ? i : 0) * sizeA));
                    B componentInstanceB = fieldB.address() == 0 ? null : componentB.read(fieldB, ((isSelfB ? i : 0) * sizeB));
                    C componentInstanceC = fieldC.address() == 0 ? null : componentC.read(fieldC, ((isSelfC ? i : 0) * sizeC));
                    D componentInstanceD = fieldD.address() == 0 ? null : componentD.read(fieldD, ((isSelfD ? i : 0) * sizeD));
                    E componentInstanceE = fieldE.address() == 0 ? null : componentE.read(fieldE, ((isSelfE ? i : 0) * sizeE));
                    F componentInstanceF = fieldF.address() == 0 ? null : componentF.read(fieldF, ((isSelfF ? i : 0) * sizeF));
                    G componentInstanceG = fieldG.address() == 0 ? null : componentG.read(fieldG, ((isSelfG ? i : 0) * sizeG));
                    H componentInstanceH = fieldH.address() == 0 ? null : componentH.read(fieldH, ((isSelfH ? i : 0) * sizeH));
                    I componentInstanceI = fieldI.address() == 0 ? null : componentI.read(fieldI, ((isSelfI ? i : 0) * sizeI));
                    J componentInstanceJ = fieldJ.address() == 0 ? null : componentJ.read(fieldJ, ((isSelfJ ? i : 0) * sizeJ));
                    K componentInstanceK = fieldK.address() == 0 ? null : componentK.read(fieldK, ((isSelfK ? i : 0) * sizeK));
                    L componentInstanceL = fieldL.address() == 0 ? null : componentL.read(fieldL, ((isSelfL ? i : 0) * sizeL));
                    M componentInstanceM = fieldM.address() == 0 ? null : componentM.read(fieldM, ((isSelfM ? i : 0) * sizeM));
                    // Called once per row, in row order, within the batch.
                    callback.accept(entityId, componentInstanceA, componentInstanceB, componentInstanceC, componentInstanceD, componentInstanceE, componentInstanceF, componentInstanceG, componentInstanceH, componentInstanceI, componentInstanceJ, componentInstanceK, componentInstanceL, componentInstanceM);
                }
            }
        }, this.world.arena());
        // The run action has to be stored in desc before build(), so the system that gets created
        // carries this stub.
        ecs_system_desc_t.run(desc, callbackStub);
        return this.build();
    }

    /**
     * Same as the entity overload, but the callback receives the batch Iter and the row index in
     * place of the entity id. The class order must still match the term order.
     */
    public <A, B, C, D, E, F, G, H, I, J, K, L, M> FlecsSystem each(Class<A> componentClassA, Class<B> componentClassB, Class<C> componentClassC, Class<D> componentClassD, Class<E> componentClassE, Class<F> componentClassF, Class<G> componentClassG, Class<H> componentClassH, Class<I> componentClassI, Class<J> componentClassJ, Class<K> componentClassK, Class<L> componentClassL, Class<M> componentClassM, Component13WithIterCallback<A, B, C, D, E, F, G, H, I, J, K, L, M> callback) {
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
        // This stub follows the same batch loop and arena lifetime as the entity overload.
        MemorySegment callbackStub = ecs_run_action_t.allocate((iterSegment) -> {
            while (flecs_h.ecs_iter_next(iterSegment)) {
                // One Iter is made per batch and shared by every row of that batch, so callbacks
                // should not keep it past the current batch.
                Iter iter = this.iterFor(iterSegment);
                MemorySegment fieldA = flecs_h.ecs_field_w_size(iterSegment, sizeA, (byte) 0);
                MemorySegment fieldB = flecs_h.ecs_field_w_size(iterSegment, sizeB, (byte) 1);
                MemorySegment fieldC = flecs_h.ecs_field_w_size(iterSegment, sizeC, (byte) 2);
                MemorySegment fieldD = flecs_h.ecs_field_w_size(iterSegment, sizeD, (byte) 3);
                MemorySegment fieldE = flecs_h.ecs_field_w_size(iterSegment, sizeE, (byte) 4);
                MemorySegment fieldF = flecs_h.ecs_field_w_size(iterSegment, sizeF, (byte) 5);
                MemorySegment fieldG = flecs_h.ecs_field_w_size(iterSegment, sizeG, (byte) 6);
                MemorySegment fieldH = flecs_h.ecs_field_w_size(iterSegment, sizeH, (byte) 7);
                MemorySegment fieldI = flecs_h.ecs_field_w_size(iterSegment, sizeI, (byte) 8);
                MemorySegment fieldJ = flecs_h.ecs_field_w_size(iterSegment, sizeJ, (byte) 9);
                MemorySegment fieldK = flecs_h.ecs_field_w_size(iterSegment, sizeK, (byte) 10);
                MemorySegment fieldL = flecs_h.ecs_field_w_size(iterSegment, sizeL, (byte) 11);
                MemorySegment fieldM = flecs_h.ecs_field_w_size(iterSegment, sizeM, (byte) 12);
                int count = ecs_iter_t.count(iterSegment);
                boolean isSelfA = flecs_h.ecs_field_is_self(iterSegment, (byte) 0);
                boolean isSelfB = flecs_h.ecs_field_is_self(iterSegment, (byte) 1);
                boolean isSelfC = flecs_h.ecs_field_is_self(iterSegment, (byte) 2);
                boolean isSelfD = flecs_h.ecs_field_is_self(iterSegment, (byte) 3);
                boolean isSelfE = flecs_h.ecs_field_is_self(iterSegment, (byte) 4);
                boolean isSelfF = flecs_h.ecs_field_is_self(iterSegment, (byte) 5);
                boolean isSelfG = flecs_h.ecs_field_is_self(iterSegment, (byte) 6);
                boolean isSelfH = flecs_h.ecs_field_is_self(iterSegment, (byte) 7);
                boolean isSelfI = flecs_h.ecs_field_is_self(iterSegment, (byte) 8);
                boolean isSelfJ = flecs_h.ecs_field_is_self(iterSegment, (byte) 9);
                boolean isSelfK = flecs_h.ecs_field_is_self(iterSegment, (byte) 10);
                boolean isSelfL = flecs_h.ecs_field_is_self(iterSegment, (byte) 11);
                boolean isSelfM = flecs_h.ecs_field_is_self(iterSegment, (byte) 12);

                // Here i is also passed to the callback, so the callback can index into the same
                // batch through iter.
                for (int i = 0; i < count; ++i) {
                    // Same null and offset rules as the entity overload: a null field gives null,
                    // and a shared field always reads at offset 0.
                    A componentInstanceA = fieldA.address() == 0 ? null : componentA.read(fieldA, ((isSelfA ? i : 0) * sizeA));
                    B componentInstanceB = fieldB.address() == 0 ? null : componentB.read(fieldB, ((isSelfB ? i : 0) * sizeB));
                    C componentInstanceC = fieldC.address() == 0 ? null : componentC.read(fieldC, ((isSelfC ? i : 0) * sizeC));
                    D componentInstanceD = fieldD.address() == 0 ? null : componentD.read(fieldD, ((isSelfD ? i : 0) * sizeD));
                    E componentInstanceE = fieldE.address() == 0 ? null : componentE.read(fieldE, ((isSelfE ? i : 0) * sizeE));
                    F componentInstanceF = fieldF.address() == 0 ? null : componentF.read(fieldF, ((isSelfF ? i : 0) * sizeF));
                    G componentInstanceG = fieldG.address() == 0 ? null : componentG.read(fieldG, ((isSelfG ? i : 0) * sizeG));
                    H componentInstanceH = fieldH.address() == 0 ? null : componentH.read(fieldH, ((isSelfH ? i : 0) * sizeH));
                    I componentInstanceI = fieldI.address() == 0 ? null : componentI.read(fieldI, ((isSelfI ? i : 0) * sizeI));
                    J componentInstanceJ = fieldJ.address() == 0 ? null : componentJ.read(fieldJ, ((isSelfJ ? i : 0) * sizeJ));
                    K componentInstanceK = fieldK.address() == 0 ? null : componentK.read(fieldK, ((isSelfK ? i : 0) * sizeK));
                    L componentInstanceL = fieldL.address() == 0 ? null : componentL.read(fieldL, ((isSelfL ? i : 0) * sizeL));
                    M componentInstanceM = fieldM.address() == 0 ? null : componentM.read(fieldM, ((isSelfM ? i : 0) * sizeM));

                    // The callback gets iter and i instead of an entity id; the id is available
                    // through iter at row i.
                    callback.accept(iter, i, componentInstanceA, componentInstanceB, componentInstanceC, componentInstanceD, componentInstanceE, componentInstanceF, componentInstanceG, componentInstanceH, componentInstanceI, componentInstanceJ, componentInstanceK, componentInstanceL, componentInstanceM);
                }
            }
        }, this.world.arena());
        // As above, the run action must be set before build().
        ecs_system_desc_t.run(desc, callbackStub);
        return this.build();
    }

}
