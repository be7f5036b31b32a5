package io.github.meltevan.flecs;

import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;

/**
 * Base for system builders that adds the twelve-component each overloads. Each overload installs a
 * run action on desc and then builds the system.
 */
public abstract class SystemBuilderBase extends QueryTermBuilder<SystemBuilder> {

    /**
     * Native system descriptor that these overloads fill before build().
     */
    protected final MemorySegment desc;

    /**
     * Registers a system callback for twelve components with access to the entity ID, then builds.
     *
     * @param compClassA  component class A
     * @param compClassB  component class B
     * @param compClassC  component class C
     * @param compClassD  component class D
     * @param compClassE  component class E
     * @param compClassF  component class F
     * @param compClassG  component class G
     * @param compClassH  component class H
     * @param compClassI  component class I
     * @param compClassJ  component class J
     * @param compClassK  component class K
     * @param compClassL  component class L
     * @param callback    the system callback with entity ID
     * @return the created system
     */
    public <A, B, C, D, E, F, G, H, I, J, K, L> FlecsSystem each(
        Class<A> compClassA, Class<B> compClassB, Class<C> compClassC,
        Class<D> compClassD, Class<E> compClassE, Class<F> compClassF,
        Class<G> compClassG, Class<H> compClassH, Class<I> compClassI,
        Class<J> compClassJ, Class<K> compClassK, Class<L> compClassL,
        Component12WithEntityCallback<A, B, C, D, E, F, G, H, I, J, K, L> callback
    ) {
        // Components are resolved once, when the system is built, not on each run. A class that
        // the registry cannot resolve therefore fails here and not inside the native callback.
        Component<A> compA = this.world.componentRegistry().getComponent(compClassA);
        Component<B> compB = this.world.componentRegistry().getComponent(compClassB);
        Component<C> compC = this.world.componentRegistry().getComponent(compClassC);
        Component<D> compD = this.world.componentRegistry().getComponent(compClassD);
        Component<E> compE = this.world.componentRegistry().getComponent(compClassE);
        Component<F> compF = this.world.componentRegistry().getComponent(compClassF);
        Component<G> compG = this.world.componentRegistry().getComponent(compClassG);
        Component<H> compH = this.world.componentRegistry().getComponent(compClassH);
        Component<I> compI = this.world.componentRegistry().getComponent(compClassI);
        Component<J> compJ = this.world.componentRegistry().getComponent(compClassJ);
        Component<K> compK = this.world.componentRegistry().getComponent(compClassK);
        Component<L> compL = this.world.componentRegistry().getComponent(compClassL);
        // Sizes are captured in locals so the stub uses fixed values for field lookup and offset
        // arithmetic.
        long sizeA = compA.size();
        long sizeB = compB.size();
        long sizeC = compC.size();
        long sizeD = compD.size();
        long sizeE = compE.size();
        long sizeF = compF.size();
        long sizeG = compG.size();
        long sizeH = compH.size();
        long sizeI = compI.size();
        long sizeJ = compJ.size();
        long sizeK = compK.size();
        long sizeL = compL.size();

        // The stub is a run action, so it must drive iteration itself through ecs_iter_next. It
        // lives in the world arena, which must stay open for as long as the system can run.
        MemorySegment callbackStub = ecs_run_action_t.allocate(iterSegment -> {
            // Each successful ecs_iter_next moves to the next batch of matched entities. Field
            // pointers, count and self flags are fetched again inside the loop because they change
            // from batch to batch.
            while (flecs_h.ecs_iter_next(iterSegment)) {
                MemorySegment entitiesPtr = ecs_iter_t.entities(iterSegment);
                // Field indexes 0 to 11 follow the order of the query terms. compClassA to
                // compClassL must therefore be given in the same order as those terms, or each
                // size and read is applied to the wrong column.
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
                int count = ecs_iter_t.count(iterSegment);
                // When this is false the field comes from some source other than the matched
                // entity. One value then serves every row of the batch.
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

                for (int iIndex = 0; iIndex < count; iIndex++) {
                    // Entity ids are 64-bit values stored one per row, in the same row order as
                    // the self fields.
                    long entityId = entitiesPtr.getAtIndex(ValueLayout.JAVA_LONG, iIndex);
                    // A zero field address means the term has no data in this batch, so the
                    // callback receives null instead of a read from address zero. A self field is
                    // indexed per row, so with sizeA 12 row 3 reads at offset 36. A shared field
                    // always reads offset 0, so every row gets the same value.
                    A valueA = fieldA.address() == 0L ? null : compA.read(fieldA, (isSelfA ? iIndex : 0) * sizeA);
                    B valueB = fieldB.address() == 0L ? null : compB.read(fieldB, (isSelfB ? iIndex : 0) * sizeB);
                    C valueC = fieldC.address() == 0L ? null : compC.read(fieldC, (isSelfC ? iIndex : 0) * sizeC);
                    D valueD = fieldD.address() == 0L ? null : compD.read(fieldD, (isSelfD ? iIndex : 0) * sizeD);
                    E valueE = fieldE.address() == 0L ? null : compE.read(fieldE, (isSelfE ? iIndex : 0) * sizeE);
                    F valueF = fieldF.address() == 0L ? null : compF.read(fieldF, (isSelfF ? iIndex : 0) * sizeF);
                    G valueG = fieldG.address() == 0L ? null : compG.read(fieldG, (isSelfG ? iIndex : 0) * sizeG);
                    H valueH = fieldH.address() == 0L ? null : compH.read(fieldH, (isSelfH ? iIndex : 0) * sizeH);
                    I valueI = fieldI.address() == 0L ? null : compI.read(fieldI, (isSelfI ? iIndex : 0) * sizeI);
                    J valueJ = fieldJ.address() == 0L ? null : compJ.read(fieldJ, (isSelfJ ? iIndex : 0) * sizeJ);
                    K valueK = fieldK.address() == 0L ? null : compK.read(fieldK, (isSelfK ? iIndex : 0) * sizeK);
                    L valueL = fieldL.address() == 0L ? null : compL.read(fieldL, (isSelfL ? iIndex : 0) * sizeL);
                    callback.accept(entityId, valueA, valueB, valueC, valueD, valueE, valueF, valueG, valueH, valueI, valueJ, valueK, valueL);
                }
            }
        }, this.world.arena());

        // The run action must be stored in the descriptor before build(), which reads desc to
        // create the system.
        ecs_system_desc_t.run(this.desc, callbackStub);

        return this.build();
    }

    /**
     * Registers a system callback for twelve components with iterator access, then builds.
     *
     * @param compClassA  component class A
     * @param compClassB  component class B
     * @param compClassC  component class C
     * @param compClassD  component class D
     * @param compClassE  component class E
     * @param compClassF  component class F
     * @param compClassG  component class G
     * @param compClassH  component class H
     * @param compClassI  component class I
     * @param compClassJ  component class J
     * @param compClassK  component class K
     * @param compClassL  component class L
     * @param callback    the system callback with Iter
     * @return the created system
     */
    public <A, B, C, D, E, F, G, H, I, J, K, L> FlecsSystem each(
        Class<A> compClassA, Class<B> compClassB, Class<C> compClassC,
        Class<D> compClassD, Class<E> compClassE, Class<F> compClassF,
        Class<G> compClassG, Class<H> compClassH, Class<I> compClassI,
        Class<J> compClassJ, Class<K> compClassK, Class<L> compClassL,
        Component12WithIterCallback<A, B, C, D, E, F, G, H, I, J, K, L> callback
    ) {
        Component<A> compA = this.world.componentRegistry().getComponent(compClassA);
        Component<B> compB = this.world.componentRegistry().getComponent(compClassB);
        Component<C> compC = this.world.componentRegistry().getComponent(compClassC);
        Component<D> compD = this.world.componentRegistry().getComponent(compClassD);
        Component<E> compE = this.world.componentRegistry().getComponent(compClassE);
        Component<F> compF = this.world.componentRegistry().getComponent(compClassF);
        Component<G> compG = this.world.componentRegistry().getComponent(compClassG);
        Component<H> compH = this.world.componentRegistry().getComponent(compClassH);
        Component<I> compI = this.world.componentRegistry().getComponent(compClassI);
        Component<J> compJ = this.world.componentRegistry().getComponent(compClassJ);
        Component<K> compK = this.world.componentRegistry().getComponent(compClassK);
        Component<L> compL = this.world.componentRegistry().getComponent(compClassL);
        long sizeA = compA.size(); long sizeB = compB.size(); long sizeC = compC.size();
        long sizeD = compD.size(); long sizeE = compE.size(); long sizeF = compF.size();
        long sizeG = compG.size(); long sizeH = compH.size(); long sizeI = compI.size();
        long sizeJ = compJ.size(); long sizeK = compK.size(); long sizeL = compL.size();

        MemorySegment callbackStub = ecs_run_action_t.allocate(iterSegment -> {
            while (flecs_h.ecs_iter_next(iterSegment)) {
                // One Iter is created per batch and passed to every row of it. iIndex gives the
                // row position within that batch only.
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

                for (int iIndex = 0; iIndex < count; iIndex++) {
                    // The same zero-address and self/shared offset rules as the entity-id overload
                    // apply here.
                    A valueA = fieldA.address() == 0L ? null : compA.read(fieldA, (isSelfA ? iIndex : 0)*sizeA);
                    B valueB = fieldB.address() == 0L ? null : compB.read(fieldB, (isSelfB ? iIndex : 0)*sizeB);
                    C valueC = fieldC.address() == 0L ? null : compC.read(fieldC, (isSelfC ? iIndex : 0)*sizeC);
                    D valueD = fieldD.address() == 0L ? null : compD.read(fieldD, (isSelfD ? iIndex : 0)*sizeD);
                    E valueE = fieldE.address() == 0L ? null : compE.read(fieldE, (isSelfE ? iIndex : 0)*sizeE);
                    F valueF = fieldF.address() == 0L ? null : compF.read(fieldF, (isSelfF ? iIndex : 0)*sizeF);
                    G valueG = fieldG.address() == 0L ? null : compG.read(fieldG, (isSelfG ? iIndex : 0)*sizeG);
                    H valueH = fieldH.address() == 0L ? null : compH.read(fieldH, (isSelfH ? iIndex : 0)*sizeH);
                    I valueI = fieldI.address() == 0L ? null : compI.read(fieldI, (isSelfI ? iIndex : 0)*sizeI);
                    J valueJ = fieldJ.address() == 0L ? null : compJ.read(fieldJ, (isSelfJ ? iIndex : 0)*sizeJ);
                    K valueK = fieldK.address() == 0L ? null : compK.read(fieldK, (isSelfK ? iIndex : 0)*sizeK);
                    L valueL = fieldL.address() == 0L ? null : compL.read(fieldL, (isSelfL ? iIndex : 0)*sizeL);
                    // The callback receives iIndex as the row within the current batch, not a
                    // count across all batches.
                    callback.accept(iter, iIndex, valueA, valueB, valueC, valueD, valueE, valueF, valueG, valueH, valueI, valueJ, valueK, valueL);
                }
            }
        }, this.world.arena());

        // The run action has to be in desc before build() reads it.
        ecs_system_desc_t.run(this.desc, callbackStub);
        return this.build();
    }
}
