package io.github.meltevan.flecs;

import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;

/**
 * Base for system builders that adds typed each() entry points on top of the query term building.
 */
public abstract class SystemBuilderBase extends QueryTermBuilder<SystemBuilder> {
    /**
     * Native system descriptor that each() fills in before the system is built.
     */
    protected final MemorySegment desc;

    /*
     * Runs the system over twenty-two components, reading each component's field for the current
     * batch and passing the entity id and the values to the callback. A field with no data is
     * passed as null; a field that is not owned by the entity itself is read from its first element.
     */
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V> FlecsSystem each(Class<A> classA, Class<B> classB, Class<C> classC, Class<D> classD, Class<E> classE, Class<F> classF, Class<G> classG, Class<H> classH, Class<I> classI, Class<J> classJ, Class<K> classK, Class<L> classL, Class<M> classM, Class<N> classN, Class<O> classO, Class<P> classP, Class<Q> classQ, Class<R> classR, Class<S> classS, Class<T> classT, Class<U> classU, Class<V> classV, Component22WithEntityCallback<A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V> callback) {
        Component<A> compA = this.world.componentRegistry().getComponent(classA);
        Component<B> compB = this.world.componentRegistry().getComponent(classB);
        Component<C> compC = this.world.componentRegistry().getComponent(classC);
        Component<D> compD = this.world.componentRegistry().getComponent(classD);
        Component<E> compE = this.world.componentRegistry().getComponent(classE);
        Component<F> compF = this.world.componentRegistry().getComponent(classF);
        Component<G> compG = this.world.componentRegistry().getComponent(classG);
        Component<H> compH = this.world.componentRegistry().getComponent(classH);
        Component<I> compI = this.world.componentRegistry().getComponent(classI);
        Component<J> compJ = this.world.componentRegistry().getComponent(classJ);
        Component<K> compK = this.world.componentRegistry().getComponent(classK);
        Component<L> compL = this.world.componentRegistry().getComponent(classL);
        Component<M> compM = this.world.componentRegistry().getComponent(classM);
        Component<N> compN = this.world.componentRegistry().getComponent(classN);
        Component<O> compO = this.world.componentRegistry().getComponent(classO);
        Component<P> compP = this.world.componentRegistry().getComponent(classP);
        Component<Q> compQ = this.world.componentRegistry().getComponent(classQ);
        Component<R> compR = this.world.componentRegistry().getComponent(classR);
        Component<S> compS = this.world.componentRegistry().getComponent(classS);
        Component<T> compT = this.world.componentRegistry().getComponent(classT);
        Component<U> compU = this.world.componentRegistry().getComponent(classU);
        Component<V> compV = this.world.componentRegistry().getComponent(classV);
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
        long sizeM = compM.size();
        long sizeN = compN.size();
        long sizeO = compO.size();
        long sizeP = compP.size();
        long sizeQ = compQ.size();
        long sizeR = compR.size();
        long sizeS = compS.size();
        long sizeT = compT.size();
        long sizeU = compU.size();
        long sizeV = compV.size();
        // The action is allocated in the world's arena, so it stays valid for the world's lifetime
        // rather than this call's. The components and sizes above are resolved once here and
        // captured, so no registry lookup happens per batch or per entity.
        MemorySegment runSegment = ecs_run_action_t.allocate((itSegment) -> {
            // Each pass of this loop is one batch of matching entities. The loop runs until
            // ecs_iter_next returns false, so every batch is visited before the action returns.
            while (flecs_h.ecs_iter_next(itSegment)) {
                MemorySegment entities = ecs_iter_t.entities(itSegment);
                // Field indices 0 to 21 are positional: classA is read as field 0 and classV as
                // field 21. The order of the class arguments must therefore match the order of the
                // query's terms, or bytes are read with the wrong component's size and layout.
                MemorySegment dataA = flecs_h.ecs_field_w_size(itSegment, sizeA, (byte) 0);
                MemorySegment dataB = flecs_h.ecs_field_w_size(itSegment, sizeB, (byte) 1);
                MemorySegment dataC = flecs_h.ecs_field_w_size(itSegment, sizeC, (byte) 2);
                MemorySegment dataD = flecs_h.ecs_field_w_size(itSegment, sizeD, (byte) 3);
                MemorySegment dataE = flecs_h.ecs_field_w_size(itSegment, sizeE, (byte) 4);
                MemorySegment dataF = flecs_h.ecs_field_w_size(itSegment, sizeF, (byte) 5);
                MemorySegment dataG = flecs_h.ecs_field_w_size(itSegment, sizeG, (byte) 6);
                MemorySegment dataH = flecs_h.ecs_field_w_size(itSegment, sizeH, (byte) 7);
                MemorySegment dataI = flecs_h.ecs_field_w_size(itSegment, sizeI, (byte) 8);
                MemorySegment dataJ = flecs_h.ecs_field_w_size(itSegment, sizeJ, (byte) 9);
                MemorySegment dataK = flecs_h.ecs_field_w_size(itSegment, sizeK, (byte) 10);
                MemorySegment dataL = flecs_h.ecs_field_w_size(itSegment, sizeL, (byte) 11);
                MemorySegment dataM = flecs_h.ecs_field_w_size(itSegment, sizeM, (byte) 12);
                MemorySegment dataN = flecs_h.ecs_field_w_size(itSegment, sizeN, (byte) 13);
                MemorySegment dataO = flecs_h.ecs_field_w_size(itSegment, sizeO, (byte) 14);
                MemorySegment dataP = flecs_h.ecs_field_w_size(itSegment, sizeP, (byte) 15);
                MemorySegment dataQ = flecs_h.ecs_field_w_size(itSegment, sizeQ, (byte) 16);
                MemorySegment dataR = flecs_h.ecs_field_w_size(itSegment, sizeR, (byte) 17);
                MemorySegment dataS = flecs_h.ecs_field_w_size(itSegment, sizeS, (byte) 18);
                MemorySegment dataT = flecs_h.ecs_field_w_size(itSegment, sizeT, (byte) 19);
                MemorySegment dataU = flecs_h.ecs_field_w_size(itSegment, sizeU, (byte) 20);
                MemorySegment dataV = flecs_h.ecs_field_w_size(itSegment, sizeV, (byte) 21);
                // The entity count and the field pointers are only valid for the current batch, so
                // they are fetched again on every pass.
                int count = ecs_iter_t.count(itSegment);
                // Whether a field is owned is a per-batch property, so it is checked once here
                // instead of inside the entity loop.
                boolean isSelfA = flecs_h.ecs_field_is_self(itSegment, (byte) 0);
                boolean isSelfB = flecs_h.ecs_field_is_self(itSegment, (byte) 1);
                boolean isSelfC = flecs_h.ecs_field_is_self(itSegment, (byte) 2);
                boolean isSelfD = flecs_h.ecs_field_is_self(itSegment, (byte) 3);
                boolean isSelfE = flecs_h.ecs_field_is_self(itSegment, (byte) 4);
                boolean isSelfF = flecs_h.ecs_field_is_self(itSegment, (byte) 5);
                boolean isSelfG = flecs_h.ecs_field_is_self(itSegment, (byte) 6);
                boolean isSelfH = flecs_h.ecs_field_is_self(itSegment, (byte) 7);
                boolean isSelfI = flecs_h.ecs_field_is_self(itSegment, (byte) 8);
                boolean isSelfJ = flecs_h.ecs_field_is_self(itSegment, (byte) 9);
                boolean isSelfK = flecs_h.ecs_field_is_self(itSegment, (byte) 10);
                boolean isSelfL = flecs_h.ecs_field_is_self(itSegment, (byte) 11);
                boolean isSelfM = flecs_h.ecs_field_is_self(itSegment, (byte) 12);
                boolean isSelfN = flecs_h.ecs_field_is_self(itSegment, (byte) 13);
                boolean isSelfO = flecs_h.ecs_field_is_self(itSegment, (byte) 14);
                boolean isSelfP = flecs_h.ecs_field_is_self(itSegment, (byte) 15);
                boolean isSelfQ = flecs_h.ecs_field_is_self(itSegment, (byte) 16);
                boolean isSelfR = flecs_h.ecs_field_is_self(itSegment, (byte) 17);
                boolean isSelfS = flecs_h.ecs_field_is_self(itSegment, (byte) 18);
                boolean isSelfT = flecs_h.ecs_field_is_self(itSegment, (byte) 19);
                boolean isSelfU = flecs_h.ecs_field_is_self(itSegment, (byte) 20);
                boolean isSelfV = flecs_h.ecs_field_is_self(itSegment, (byte) 21);
                for (int i = 0; i < count; i++) {
                    // Entity ids are 64-bit values; row i of entities lines up with row i of each
                    // owned field.
                    long entity = entities.getAtIndex(ValueLayout.JAVA_LONG, i);
                    // A zero address means the field has no data for this batch, and the callback
                    // receives null. An owned field is indexed by row: with sizeA 12 and i 3 the
                    // offset is 36. A field that is not owned holds one value shared by the whole
                    // batch, so its offset is always 0. Since sizeA is a long, the product is
                    // computed in long arithmetic.
                    A compInstanceA = dataA.address() == 0 ? null : compA.read(dataA, (isSelfA ? i : 0) * sizeA);
                    B compInstanceB = dataB.address() == 0 ? null : compB.read(dataB, (isSelfB ? i : 0) * sizeB);
                    C compInstanceC = dataC.address() == 0 ? null : compC.read(dataC, (isSelfC ? i : 0) * sizeC);
                    D compInstanceD = dataD.address() == 0 ? null : compD.read(dataD, (isSelfD ? i : 0) * sizeD);
                    E compInstanceE = dataE.address() == 0 ? null : compE.read(dataE, (isSelfE ? i : 0) * sizeE);
                    F compInstanceF = dataF.address() == 0 ? null : compF.read(dataF, (isSelfF ? i : 0) * sizeF);
                    G compInstanceG = dataG.address() == 0 ? null : compG.read(dataG, (isSelfG ? i : 0) * sizeG);
                    H compInstanceH = dataH.address() == 0 ? null : compH.read(dataH, (isSelfH ? i : 0) * sizeH);
                    I compInstanceI = dataI.address() == 0 ? null : compI.read(dataI, (isSelfI ? i : 0) * sizeI);
                    J compInstanceJ = dataJ.address() == 0 ? null : compJ.read(dataJ, (isSelfJ ? i : 0) * sizeJ);
                    K compInstanceK = dataK.address() == 0 ? null : compK.read(dataK, (isSelfK ? i : 0) * sizeK);
                    L compInstanceL = dataL.address() == 0 ? null : compL.read(dataL, (isSelfL ? i : 0) * sizeL);
                    M compInstanceM = dataM.address() == 0 ? null : compM.read(dataM, (isSelfM ? i : 0) * sizeM);
                    N compInstanceN = dataN.address() == 0 ? null : compN.read(dataN, (isSelfN ? i : 0) * sizeN);
                    O compInstanceO = dataO.address() == 0 ? null : compO.read(dataO, (isSelfO ? i : 0) * sizeO);
                    P compInstanceP = dataP.address() == 0 ? null : compP.read(dataP, (isSelfP ? i : 0) * sizeP);
                    Q compInstanceQ = dataQ.address() == 0 ? null : compQ.read(dataQ, (isSelfQ ? i : 0) * sizeQ);
                    R compInstanceR = dataR.address() == 0 ? null : compR.read(dataR, (isSelfR ? i : 0) * sizeR);
                    S compInstanceS = dataS.address() == 0 ? null : compS.read(dataS, (isSelfS ? i : 0) * sizeS);
                    T compInstanceT = dataT.address() == 0 ? null : compT.read(dataT, (isSelfT ? i : 0) * sizeT);
                    U compInstanceU = dataU.address() == 0 ? null : compU.read(dataU, (isSelfU ? i : 0) * sizeU);
                    V compInstanceV = dataV.address() == 0 ? null : compV.read(dataV, (isSelfV ? i : 0) * sizeV);
                    // A new set of instances is read for every entity. Values passed to the
                    // callback are what read produced at this offset.
                    callback.accept(entity, compInstanceA, compInstanceB, compInstanceC, compInstanceD, compInstanceE, compInstanceF, compInstanceG, compInstanceH, compInstanceI, compInstanceJ, compInstanceK, compInstanceL, compInstanceM, compInstanceN, compInstanceO, compInstanceP, compInstanceQ, compInstanceR, compInstanceS, compInstanceT, compInstanceU, compInstanceV);
                }
            }
        }, this.world.arena());
        // The run action is written into the descriptor before build(), so the system is built
        // with this callback.
        ecs_system_desc_t.run(this.desc, runSegment);
        return this.build();
    }
}
