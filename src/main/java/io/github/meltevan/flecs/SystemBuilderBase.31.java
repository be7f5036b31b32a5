package io.github.meltevan.flecs;

import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;

/**
 * Shared base for system builders: the each overloads turn typed component callbacks into a native
 * run action stored in desc. Each overload then builds the system from that descriptor.
 */
public abstract class SystemBuilderBase extends QueryTermBuilder<SystemBuilder> {
    /**
     * Native system descriptor that the each overloads fill with the run action before build() is
     * called.
     */
    protected final MemorySegment desc;

    // ==================== EACH OVERLOADS (16 components) ====================

    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P> FlecsSystem each(
            Class<A> aClass, Class<B> bClass, Class<C> cClass, Class<D> dClass,
            Class<E> eClass, Class<F> fClass, Class<G> gClass, Class<H> hClass,
            Class<I> iClass, Class<J> jClass, Class<K> kClass, Class<L> lClass,
            Class<M> mClass, Class<N> nClass, Class<O> oClass, Class<P> pClass,
            Component16WithEntityCallback<A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P> callback) {

        // Components are resolved once, when the system is built. The callback then does no
        // registry lookups per row.
        Component<A> cA = this.world.componentRegistry().getComponent(aClass);
        Component<B> cB = this.world.componentRegistry().getComponent(bClass);
        Component<C> cC = this.world.componentRegistry().getComponent(cClass);
        Component<D> cD = this.world.componentRegistry().getComponent(dClass);
        Component<E> cE = this.world.componentRegistry().getComponent(eClass);
        Component<F> cF = this.world.componentRegistry().getComponent(fClass);
        Component<G> cG = this.world.componentRegistry().getComponent(gClass);
        Component<H> cH = this.world.componentRegistry().getComponent(hClass);
        Component<I> cI = this.world.componentRegistry().getComponent(iClass);
        Component<J> cJ = this.world.componentRegistry().getComponent(jClass);
        Component<K> cK = this.world.componentRegistry().getComponent(kClass);
        Component<L> cL = this.world.componentRegistry().getComponent(lClass);
        Component<M> cM = this.world.componentRegistry().getComponent(mClass);
        Component<N> cN = this.world.componentRegistry().getComponent(nClass);
        Component<O> cO = this.world.componentRegistry().getComponent(oClass);
        Component<P> cP = this.world.componentRegistry().getComponent(pClass);

        // Sizes are copied into final locals so the upcall lambda can capture them. They give both
        // the stride passed to ecs_field_w_size and the byte offset of each row.
        final long sizeA = cA.size();
        final long sizeB = cB.size();
        final long sizeC = cC.size();
        final long sizeD = cD.size();
        final long sizeE = cE.size();
        final long sizeF = cF.size();
        final long sizeG = cG.size();
        final long sizeH = cH.size();
        final long sizeI = cI.size();
        final long sizeJ = cJ.size();
        final long sizeK = cK.size();
        final long sizeL = cL.size();
        final long sizeM = cM.size();
        final long sizeN = cN.size();
        final long sizeO = cO.size();
        final long sizeP = cP.size();

        // The stub lives in the world arena, so it stays valid for as long as the world can run
        // the system. A shorter-lived arena would leave the native side calling freed code.
        MemorySegment runStub = ecs_run_action_t.allocate(it -> {
            // A run action drives iteration itself. Each ecs_iter_next call moves to the next
            // matched table batch, and the loop ends when it returns false.
            while (flecs_h.ecs_iter_next(it)) {
                MemorySegment entities = ecs_iter_t.entities(it);
                // Field indices are positional. The Nth class argument is read from the Nth query
                // term, so terms must be declared in that same order.
                MemorySegment mA = flecs_h.ecs_field_w_size(it, sizeA, (byte) 0);
                MemorySegment mB = flecs_h.ecs_field_w_size(it, sizeB, (byte) 1);
                MemorySegment mC = flecs_h.ecs_field_w_size(it, sizeC, (byte) 2);
                MemorySegment mD = flecs_h.ecs_field_w_size(it, sizeD, (byte) 3);
                MemorySegment mE = flecs_h.ecs_field_w_size(it, sizeE, (byte) 4);
                MemorySegment mF = flecs_h.ecs_field_w_size(it, sizeF, (byte) 5);
                MemorySegment mG = flecs_h.ecs_field_w_size(it, sizeG, (byte) 6);
                MemorySegment mH = flecs_h.ecs_field_w_size(it, sizeH, (byte) 7);
                MemorySegment mI = flecs_h.ecs_field_w_size(it, sizeI, (byte) 8);
                MemorySegment mJ = flecs_h.ecs_field_w_size(it, sizeJ, (byte) 9);
                MemorySegment mK = flecs_h.ecs_field_w_size(it, sizeK, (byte) 10);
                MemorySegment mL = flecs_h.ecs_field_w_size(it, sizeL, (byte) 11);
                MemorySegment mM = flecs_h.ecs_field_w_size(it, sizeM, (byte) 12);
                MemorySegment mN = flecs_h.ecs_field_w_size(it, sizeN, (byte) 13);
                MemorySegment mO = flecs_h.ecs_field_w_size(it, sizeO, (byte) 14);
                MemorySegment mP = flecs_h.ecs_field_w_size(it, sizeP, (byte) 15);

                // Read once per batch; a batch with count 0 makes no callback calls.
                int count = ecs_iter_t.count(it);

                // A field that is not self (for example, one matched on another entity) points at
                // a single value. Every row must then read offset 0 instead of stepping by i.
                boolean sA = flecs_h.ecs_field_is_self(it, (byte) 0);
                boolean sB = flecs_h.ecs_field_is_self(it, (byte) 1);
                boolean sC = flecs_h.ecs_field_is_self(it, (byte) 2);
                boolean sD = flecs_h.ecs_field_is_self(it, (byte) 3);
                boolean sE = flecs_h.ecs_field_is_self(it, (byte) 4);
                boolean sF = flecs_h.ecs_field_is_self(it, (byte) 5);
                boolean sG = flecs_h.ecs_field_is_self(it, (byte) 6);
                boolean sH = flecs_h.ecs_field_is_self(it, (byte) 7);
                boolean sI = flecs_h.ecs_field_is_self(it, (byte) 8);
                boolean sJ = flecs_h.ecs_field_is_self(it, (byte) 9);
                boolean sK = flecs_h.ecs_field_is_self(it, (byte) 10);
                boolean sL = flecs_h.ecs_field_is_self(it, (byte) 11);
                boolean sM = flecs_h.ecs_field_is_self(it, (byte) 12);
                boolean sN = flecs_h.ecs_field_is_self(it, (byte) 13);
                boolean sO = flecs_h.ecs_field_is_self(it, (byte) 14);
                boolean sP = flecs_h.ecs_field_is_self(it, (byte) 15);

                for (int i = 0; i < count; i++) {
                    // Entity ids are 64-bit, so the entity array is read with a long layout at
                    // index i.
                    long entity = entities.getAtIndex(ValueLayout.JAVA_LONG, i);
                    // A zero address means the field has no data in this batch, as with an
                    // unmatched optional term, and the callback receives null. Offset example:
                    // sizeA = 12 and i = 3 gives 36 when self, and 0 when not self. The int index
                    // is widened to long before multiplying.
                    A vA = (mA.address() != 0) ? cA.read(mA, (sA ? i : 0) * sizeA) : null;
                    B vB = (mB.address() != 0) ? cB.read(mB, (sB ? i : 0) * sizeB) : null;
                    C vC = (mC.address() != 0) ? cC.read(mC, (sC ? i : 0) * sizeC) : null;
                    D vD = (mD.address() != 0) ? cD.read(mD, (sD ? i : 0) * sizeD) : null;
                    E vE = (mE.address() != 0) ? cE.read(mE, (sE ? i : 0) * sizeE) : null;
                    F vF = (mF.address() != 0) ? cF.read(mF, (sF ? i : 0) * sizeF) : null;
                    G vG = (mG.address() != 0) ? cG.read(mG, (sG ? i : 0) * sizeG) : null;
                    H vH = (mH.address() != 0) ? cH.read(mH, (sH ? i : 0) * sizeH) : null;
                    I vI = (mI.address() != 0) ? cI.read(mI, (sI ? i : 0) * sizeI) : null;
                    J vJ = (mJ.address() != 0) ? cJ.read(mJ, (sJ ? i : 0) * sizeJ) : null;
                    K vK = (mK.address() != 0) ? cK.read(mK, (sK ? i : 0) * sizeK) : null;
                    L vL = (mL.address() != 0) ? cL.read(mL, (sL ? i : 0) * sizeL) : null;
                    M vM = (mM.address() != 0) ? cM.read(mM, (sM ? i : 0) * sizeM) : null;
                    N vN = (mN.address() != 0) ? cN.read(mN, (sN ? i : 0) * sizeN) : null;
                    O vO = (mO.address() != 0) ? cO.read(mO, (sO ? i : 0) * sizeO) : null;
                    P vP = (mP.address() != 0) ? cP.read(mP, (sP ? i : 0) * sizeP) : null;

                    // Arguments follow the class order, with the entity id first.
                    callback.accept(entity, vA, vB, vC, vD, vE, vF, vG, vH, vI, vJ, vK, vL, vM, vN, vO, vP);
                }
            }
        }, this.world.arena());

        // The run action must be set on the descriptor before build(), or the system is created
        // without it.
        ecs_system_desc_t.run(this.desc, runStub);
        // The built system is returned; the builder is not reset here.
        return this.build();
    }

    /**
     * Same as the entity overload, except the callback gets the batch Iter and row index instead
     * of the entity id.
     */
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P> FlecsSystem each(
            Class<A> aClass, Class<B> bClass, Class<C> cClass, Class<D> dClass,
            Class<E> eClass, Class<F> fClass, Class<G> gClass, Class<H> hClass,
            Class<I> iClass, Class<J> jClass, Class<K> kClass, Class<L> lClass,
            Class<M> mClass, Class<N> nClass, Class<O> oClass, Class<P> pClass,
            Component16WithIterCallback<A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P> callback) {

        Component<A> cA = this.world.componentRegistry().getComponent(aClass);
        Component<B> cB = this.world.componentRegistry().getComponent(bClass);
        Component<C> cC = this.world.componentRegistry().getComponent(cClass);
        Component<D> cD = this.world.componentRegistry().getComponent(dClass);
        Component<E> cE = this.world.componentRegistry().getComponent(eClass);
        Component<F> cF = this.world.componentRegistry().getComponent(fClass);
        Component<G> cG = this.world.componentRegistry().getComponent(gClass);
        Component<H> cH = this.world.componentRegistry().getComponent(hClass);
        Component<I> cI = this.world.componentRegistry().getComponent(iClass);
        Component<J> cJ = this.world.componentRegistry().getComponent(jClass);
        Component<K> cK = this.world.componentRegistry().getComponent(kClass);
        Component<L> cL = this.world.componentRegistry().getComponent(lClass);
        Component<M> cM = this.world.componentRegistry().getComponent(mClass);
        Component<N> cN = this.world.componentRegistry().getComponent(nClass);
        Component<O> cO = this.world.componentRegistry().getComponent(oClass);
        Component<P> cP = this.world.componentRegistry().getComponent(pClass);

        final long sizeA = cA.size();
        final long sizeB = cB.size();
        final long sizeC = cC.size();
        final long sizeD = cD.size();
        final long sizeE = cE.size();
        final long sizeF = cF.size();
        final long sizeG = cG.size();
        final long sizeH = cH.size();
        final long sizeI = cI.size();
        final long sizeJ = cJ.size();
        final long sizeK = cK.size();
        final long sizeL = cL.size();
        final long sizeM = cM.size();
        final long sizeN = cN.size();
        final long sizeO = cO.size();
        final long sizeP = cP.size();

        MemorySegment runStub = ecs_run_action_t.allocate(it -> {
            while (flecs_h.ecs_iter_next(it)) {
                // One Iter per batch is shared by all rows of that batch. The row index passed
                // with it identifies the entity.
                Iter iter = this.iterFor(it);
                MemorySegment mA = flecs_h.ecs_field_w_size(it, sizeA, (byte) 0);
                MemorySegment mB = flecs_h.ecs_field_w_size(it, sizeB, (byte) 1);
                MemorySegment mC = flecs_h.ecs_field_w_size(it, sizeC, (byte) 2);
                MemorySegment mD = flecs_h.ecs_field_w_size(it, sizeD, (byte) 3);
                MemorySegment mE = flecs_h.ecs_field_w_size(it, sizeE, (byte) 4);
                MemorySegment mF = flecs_h.ecs_field_w_size(it, sizeF, (byte) 5);
                MemorySegment mG = flecs_h.ecs_field_w_size(it, sizeG, (byte) 6);
                MemorySegment mH = flecs_h.ecs_field_w_size(it, sizeH, (byte) 7);
                MemorySegment mI = flecs_h.ecs_field_w_size(it, sizeI, (byte) 8);
                MemorySegment mJ = flecs_h.ecs_field_w_size(it, sizeJ, (byte) 9);
                MemorySegment mK = flecs_h.ecs_field_w_size(it, sizeK, (byte) 10);
                MemorySegment mL = flecs_h.ecs_field_w_size(it, sizeL, (byte) 11);
                MemorySegment mM = flecs_h.ecs_field_w_size(it, sizeM, (byte) 12);
                MemorySegment mN = flecs_h.ecs_field_w_size(it, sizeN, (byte) 13);
                MemorySegment mO = flecs_h.ecs_field_w_size(it, sizeO, (byte) 14);
                MemorySegment mP = flecs_h.ecs_field_w_size(it, sizeP, (byte) 15);

                int count = ecs_iter_t.count(it);

                boolean sA = flecs_h.ecs_field_is_self(it, (byte) 0);
                boolean sB = flecs_h.ecs_field_is_self(it, (byte) 1);
                boolean sC = flecs_h.ecs_field_is_self(it, (byte) 2);
                boolean sD = flecs_h.ecs_field_is_self(it, (byte) 3);
                boolean sE = flecs_h.ecs_field_is_self(it, (byte) 4);
                boolean sF = flecs_h.ecs_field_is_self(it, (byte) 5);
                boolean sG = flecs_h.ecs_field_is_self(it, (byte) 6);
                boolean sH = flecs_h.ecs_field_is_self(it, (byte) 7);
                boolean sI = flecs_h.ecs_field_is_self(it, (byte) 8);
                boolean sJ = flecs_h.ecs_field_is_self(it, (byte) 9);
                boolean sK = flecs_h.ecs_field_is_self(it, (byte) 10);
                boolean sL = flecs_h.ecs_field_is_self(it, (byte) 11);
                boolean sM = flecs_h.ecs_field_is_self(it, (byte) 12);
                boolean sN = flecs_h.ecs_field_is_self(it, (byte) 13);
                boolean sO = flecs_h.ecs_field_is_self(it, (byte) 14);
                boolean sP = flecs_h.ecs_field_is_self(it, (byte) 15);

                for (int i = 0; i < count; i++) {
                    // Same null and offset rules as the entity overload: zero address gives null,
                    // and a non-self field always reads offset 0.
                    A vA = (mA.address() != 0) ? cA.read(mA, (sA ? i : 0) * sizeA) : null;
                    B vB = (mB.address() != 0) ? cB.read(mB, (sB ? i : 0) * sizeB) : null;
                    C vC = (mC.address() != 0) ? cC.read(mC, (sC ? i : 0) * sizeC) : null;
                    D vD = (mD.address() != 0) ? cD.read(mD, (sD ? i : 0) * sizeD) : null;
                    E vE = (mE.address() != 0) ? cE.read(mE, (sE ? i : 0) * sizeE) : null;
                    F vF = (mF.address() != 0) ? cF.read(mF, (sF ? i : 0) * sizeF) : null;
                    G vG = (mG.address() != 0) ? cG.read(mG, (sG ? i : 0) * sizeG) : null;
                    H vH = (mH.address() != 0) ? cH.read(mH, (sH ? i : 0) * sizeH) : null;
                    I vI = (mI.address() != 0) ? cI.read(mI, (sI ? i : 0) * sizeI) : null;
                    J vJ = (mJ.address() != 0) ? cJ.read(mJ, (sJ ? i : 0) * sizeJ) : null;
                    K vK = (mK.address() != 0) ? cK.read(mK, (sK ? i : 0) * sizeK) : null;
                    L vL = (mL.address() != 0) ? cL.read(mL, (sL ? i : 0) * sizeL) : null;
                    M vM = (mM.address() != 0) ? cM.read(mM, (sM ? i : 0) * sizeM) : null;
                    N vN = (mN.address() != 0) ? cN.read(mN, (sN ? i : 0) * sizeN) : null;
                    O vO = (mO.address() != 0) ? cO.read(mO, (sO ? i : 0) * sizeO) : null;
                    P vP = (mP.address() != 0) ? cP.read(mP, (sP ? i : 0) * sizeP) : null;

                    // The row index i is local to the current batch and restarts at 0 for each
                    // one.
                    callback.accept(iter, i, vA, vB, vC, vD, vE, vF, vG, vH, vI, vJ, vK, vL, vM, vN, vO, vP);
                }
            }
        }, this.world.arena());

        // Stored before build() for the same reason as in the entity overload.
        ecs_system_desc_t.run(this.desc, runStub);
        return this.build();
    }
}
