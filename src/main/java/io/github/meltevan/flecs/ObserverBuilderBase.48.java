package io.github.meltevan.flecs;

import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;

/**
 * Base for observer builders, adding each overloads that take up to twenty component classes. desc
 * is the native observer descriptor that the callback stub is written into before build() is
 * called.
 */
public abstract class ObserverBuilderBase extends QueryTermBuilder<ObserverBuilder> {
    protected final MemorySegment desc;

    /**
     * Builds an observer whose callback receives twenty components per matched row, in A..T order,
     * with no entity id. Each class is resolved through the world's component registry when this
     * method runs, not when the observer fires.
     */
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T>
    Observer each(Class<A> componentClassA, Class<B> componentClassB,
                  Class<C> componentClassC, Class<D> componentClassD,
                  Class<E> componentClassE, Class<F> componentClassF,
                  Class<G> componentClassG, Class<H> componentClassH,
                  Class<I> componentClassI, Class<J> componentClassJ,
                  Class<K> componentClassK, Class<L> componentClassL,
                  Class<M> componentClassM, Class<N> componentClassN,
                  Class<O> componentClassO, Class<P> componentClassP,
                  Class<Q> componentClassQ, Class<R> componentClassR,
                  Class<S> componentClassS, Class<T> componentClassT,
                  Component20Callback<A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T> callback) {
        Component<A> componentA = world.componentRegistry().getComponent(componentClassA);
        Component<B> componentB = world.componentRegistry().getComponent(componentClassB);
        Component<C> componentC = world.componentRegistry().getComponent(componentClassC);
        Component<D> componentD = world.componentRegistry().getComponent(componentClassD);
        Component<E> componentE = world.componentRegistry().getComponent(componentClassE);
        Component<F> componentF = world.componentRegistry().getComponent(componentClassF);
        Component<G> componentG = world.componentRegistry().getComponent(componentClassG);
        Component<H> componentH = world.componentRegistry().getComponent(componentClassH);
        Component<I> componentI = world.componentRegistry().getComponent(componentClassI);
        Component<J> componentJ = world.componentRegistry().getComponent(componentClassJ);
        Component<K> componentK = world.componentRegistry().getComponent(componentClassK);
        Component<L> componentL = world.componentRegistry().getComponent(componentClassL);
        Component<M> componentM = world.componentRegistry().getComponent(componentClassM);
        Component<N> componentN = world.componentRegistry().getComponent(componentClassN);
        Component<O> componentO = world.componentRegistry().getComponent(componentClassO);
        Component<P> componentP = world.componentRegistry().getComponent(componentClassP);
        Component<Q> componentQ = world.componentRegistry().getComponent(componentClassQ);
        Component<R> componentR = world.componentRegistry().getComponent(componentClassR);
        Component<S> componentS = world.componentRegistry().getComponent(componentClassS);
        Component<T> componentT = world.componentRegistry().getComponent(componentClassT);
        // Sizes are read once here and captured by the native callback, so every invocation reuses
        // them. Each must equal the size used to lay out that component's field.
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
        long sizeN = componentN.size();
        long sizeO = componentO.size();
        long sizeP = componentP.size();
        long sizeQ = componentQ.size();
        long sizeR = componentR.size();
        long sizeS = componentS.size();
        long sizeT = componentT.size();
        // The upcall stub is allocated in the world's arena, so it stays callable only while that
        // arena is open. Closing the arena while the observer can still fire would leave the
        // native side holding a dead function pointer.
        MemorySegment callbackStub = ecs_iter_action_t.allocate(
                (iterSegment) -> {
                    // The byte index must match the position of the corresponding term in this
                    // builder, 0 through 19 in A..T order. The size passed must be the size of the
                    // component read from that index; otherwise reads at i * size land on the
                    // wrong bytes.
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
                    MemorySegment fieldN = flecs_h.ecs_field_w_size(iterSegment, sizeN, (byte) 13);
                    MemorySegment fieldO = flecs_h.ecs_field_w_size(iterSegment, sizeO, (byte) 14);
                    MemorySegment fieldP = flecs_h.ecs_field_w_size(iterSegment, sizeP, (byte) 15);
                    MemorySegment fieldQ = flecs_h.ecs_field_w_size(iterSegment, sizeQ, (byte) 16);
                    MemorySegment fieldR = flecs_h.ecs_field_w_size(iterSegment, sizeR, (byte) 17);
                    MemorySegment fieldS = flecs_h.ecs_field_w_size(iterSegment, sizeS, (byte) 18);
                    MemorySegment fieldT = flecs_h.ecs_field_w_size(iterSegment, sizeT, (byte) 19);

                    // The row count for this invocation bounds the loop. Every self field must
                    // hold at least this many values.
                    int count = ecs_iter_t.count(iterSegment);

                    // When the iterator reports no entities and carries no table, count is forced
                    // to 1 so the callback still runs once with whatever the fields point at. With
                    // count 0 and a non-null table, the loop body never runs.
                    if (count == 0 && ecs_iter_t.table(iterSegment).address() == 0L) {
                        count = 1;
                    }

                    // Whether each field is self is checked once per invocation, not per row. The
                    // answer decides between a per-row stride and a single shared value.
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
                    boolean isSelfN = flecs_h.ecs_field_is_self(iterSegment, (byte) 13);
                    boolean isSelfO = flecs_h.ecs_field_is_self(iterSegment, (byte) 14);
                    boolean isSelfP = flecs_h.ecs_field_is_self(iterSegment, (byte) 15);
                    boolean isSelfQ = flecs_h.ecs_field_is_self(iterSegment, (byte) 16);
                    boolean isSelfR = flecs_h.ecs_field_is_self(iterSegment, (byte) 17);
                    boolean isSelfS = flecs_h.ecs_field_is_self(iterSegment, (byte) 18);
                    boolean isSelfT = flecs_h.ecs_field_is_self(iterSegment, (byte) 19);

                    for (int i = 0; i < count; i++) {
                        // A field whose pointer is address 0 is passed to the callback as null
                        // rather than read. A self field holds one value per row, so row i starts
                        // at i * size: with sizeA = 12 and i = 3 the read starts at byte 36. A
                        // field that is not self holds a single value, read at offset 0 for every
                        // row. Since size is a long, i * size is computed in long and does not
                        // overflow int.
                        A componentInstanceA = fieldA.address() == 0L ? null : componentA.read(fieldA, (isSelfA ? i * sizeA : 0));
                        B componentInstanceB = fieldB.address() == 0L ? null : componentB.read(fieldB, (isSelfB ? i * sizeB : 0));
                        C componentInstanceC = fieldC.address() == 0L ? null : componentC.read(fieldC, (isSelfC ? i * sizeC : 0));
                        D componentInstanceD = fieldD.address() == 0L ? null : componentD.read(fieldD, (isSelfD ? i * sizeD : 0));
                        E componentInstanceE = fieldE.address() == 0L ? null : componentE.read(fieldE, (isSelfE ? i * sizeE : 0));
                        F componentInstanceF = fieldF.address() == 0L ? null : componentF.read(fieldF, (isSelfF ? i * sizeF : 0));
                        G componentInstanceG = fieldG.address() == 0L ? null : componentG.read(fieldG, (isSelfG ? i * sizeG : 0));
                        H componentInstanceH = fieldH.address() == 0L ? null : componentH.read(fieldH, (isSelfH ? i * sizeH : 0));
                        I componentInstanceI = fieldI.address() == 0L ? null : componentI.read(fieldI, (isSelfI ? i * sizeI : 0));
                        J componentInstanceJ = fieldJ.address() == 0L ? null : componentJ.read(fieldJ, (isSelfJ ? i * sizeJ : 0));
                        K componentInstanceK = fieldK.address() == 0L ? null : componentK.read(fieldK, (isSelfK ? i * sizeK : 0));
                        L componentInstanceL = fieldL.address() == 0L ? null : componentL.read(fieldL, (isSelfL ? i * sizeL : 0));
                        M componentInstanceM = fieldM.address() == 0L ? null : componentM.read(fieldM, (isSelfM ? i * sizeM : 0));
                        N componentInstanceN = fieldN.address() == 0L ? null : componentN.read(fieldN, (isSelfN ? i * sizeN : 0));
                        O componentInstanceO = fieldO.address() == 0L ? null : componentO.read(fieldO, (isSelfO ? i * sizeO : 0));
                        P componentInstanceP = fieldP.address() == 0L ? null : componentP.read(fieldP, (isSelfP ? i * sizeP : 0));
                        Q componentInstanceQ = fieldQ.address() == 0L ? null : componentQ.read(fieldQ, (isSelfQ ? i * sizeQ : 0));
                        R componentInstanceR = fieldR.address() == 0L ? null : componentR.read(fieldR, (isSelfR ? i * sizeR : 0));
                        S componentInstanceS = fieldS.address() == 0L ? null : componentS.read(fieldS, (isSelfS ? i * sizeS : 0));
                        T componentInstanceT = fieldT.address() == 0L ? null : componentT.read(fieldT, (isSelfT ? i * sizeT : 0));

                        // Arguments are passed in the same A..T order as the classes given to
                        // each, one call per row.
                        callback.accept(componentInstanceA, componentInstanceB, componentInstanceC, componentInstanceD, componentInstanceE,
                                componentInstanceF, componentInstanceG, componentInstanceH, componentInstanceI, componentInstanceJ, componentInstanceK,
                                componentInstanceL, componentInstanceM, componentInstanceN, componentInstanceO, componentInstanceP, componentInstanceQ,
                                componentInstanceR, componentInstanceS, componentInstanceT);
                    }
                },
                this.world.arena()
        );

        // The stub is stored in desc before build() runs, so the observer that build() returns is
        // created with this callback.
        ecs_observer_desc_t.callback(this.desc, callbackStub);

        return build();
    }

    /**
     * Same as the component-only overload, but each invocation also receives the row's entity id
     * as its first argument.
     */
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T>
    Observer each(Class<A> componentClassA, Class<B> componentClassB,
                  Class<C> componentClassC, Class<D> componentClassD,
                  Class<E> componentClassE, Class<F> componentClassF,
                  Class<G> componentClassG, Class<H> componentClassH,
                  Class<I> componentClassI, Class<J> componentClassJ,
                  Class<K> componentClassK, Class<L> componentClassL,
                  Class<M> componentClassM, Class<N> componentClassN,
                  Class<O> componentClassO, Class<P> componentClassP,
                  Class<Q> componentClassQ, Class<R> componentClassR,
                  Class<S> componentClassS, Class<T> componentClassT,
                  Component20WithEntityCallback<A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T> callback) {
        Component<A> componentA = world.componentRegistry().getComponent(componentClassA);
        Component<B> componentB = world.componentRegistry().getComponent(componentClassB);
        Component<C> componentC = world.componentRegistry().getComponent(componentClassC);
        Component<D> componentD = world.componentRegistry().getComponent(componentClassD);
        Component<E> componentE = world.componentRegistry().getComponent(componentClassE);
        Component<F> componentF = world.componentRegistry().getComponent(componentClassF);
        Component<G> componentG = world.componentRegistry().getComponent(componentClassG);
        Component<H> componentH = world.componentRegistry().getComponent(componentClassH);
        Component<I> componentI = world.componentRegistry().getComponent(componentClassI);
        Component<J> componentJ = world.componentRegistry().getComponent(componentClassJ);
        Component<K> componentK = world.componentRegistry().getComponent(componentClassK);
        Component<L> componentL = world.componentRegistry().getComponent(componentClassL);
        Component<M> componentM = world.componentRegistry().getComponent(componentClassM);
        Component<N> componentN = world.componentRegistry().getComponent(componentClassN);
        Component<O> componentO = world.componentRegistry().getComponent(componentClassO);
        Component<P> componentP = world.componentRegistry().getComponent(componentClassP);
        Component<Q> componentQ = world.componentRegistry().getComponent(componentClassQ);
        Component<R> componentR = world.componentRegistry().getComponent(componentClassR);
        Component<S> componentS = world.componentRegistry().getComponent(componentClassS);
        Component<T> componentT = world.componentRegistry().getComponent(componentClassT);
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
        long sizeN = componentN.size();
        long sizeO = componentO.size();
        long sizeP = componentP.size();
        long sizeQ = componentQ.size();
        long sizeR = componentR.size();
        long sizeS = componentS.size();
        long sizeT = componentT.size();
        // The upcall stub is bound to the world's arena, as in the component-only overload, and is
        // only valid while that arena is open.
        MemorySegment callbackStub = ecs_iter_action_t.allocate((iterSegment) -> {
            // The entities pointer is fetched once per invocation. It is indexed by the same row
            // counter as the component fields.
            MemorySegment entities = ecs_iter_t.entities(iterSegment);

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
            MemorySegment fieldN = flecs_h.ecs_field_w_size(iterSegment, sizeN, (byte) 13);
            MemorySegment fieldO = flecs_h.ecs_field_w_size(iterSegment, sizeO, (byte) 14);
            MemorySegment fieldP = flecs_h.ecs_field_w_size(iterSegment, sizeP, (byte) 15);
            MemorySegment fieldQ = flecs_h.ecs_field_w_size(iterSegment, sizeQ, (byte) 16);
            MemorySegment fieldR = flecs_h.ecs_field_w_size(iterSegment, sizeR, (byte) 17);
            MemorySegment fieldS = flecs_h.ecs_field_w_size(iterSegment, sizeS, (byte) 18);
            MemorySegment fieldT = flecs_h.ecs_field_w_size(iterSegment, sizeT, (byte) 19);

            // The row count bounds the loop and also indexes into entities, so entities must hold
            // at least count ids.
            int count = ecs_iter_t.count(iterSegment);

            // Whether each field is self is checked once per invocation and controls the per-row
            // offset used below.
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
            boolean isSelfN = flecs_h.ecs_field_is_self(iterSegment, (byte) 13);
            boolean isSelfO = flecs_h.ecs_field_is_self(iterSegment, (byte) 14);
            boolean isSelfP = flecs_h.ecs_field_is_self(iterSegment, (byte) 15);
            boolean isSelfQ = flecs_h.ecs_field_is_self(iterSegment, (byte) 16);
            boolean isSelfR = flecs_h.ecs_field_is_self(iterSegment, (byte) 17);
            boolean isSelfS = flecs_h.ecs_field_is_self(iterSegment, (byte) 18);
            boolean isSelfT = flecs_h.ecs_field_is_self(iterSegment, (byte) 19);

            for (int i = 0; i < count; i++) {
                // This variant has no count-of-one fallback, so an iterator with count 0 never
                // invokes the callback. The entity id is read from the iterator's entities array
                // at the same row index used for the component offsets.
                long entityId = entities.getAtIndex(ValueLayout.JAVA_LONG, i);
                A componentInstanceA = fieldA.address() == 0L ? null : componentA.read(fieldA, (isSelfA ? i * sizeA : 0));
                B componentInstanceB = fieldB.address() == 0L ? null : componentB.read(fieldB, (isSelfB ? i * sizeB : 0));
                C componentInstanceC = fieldC.address() == 0L ? null : componentC.read(fieldC, (isSelfC ? i * sizeC : 0));
                D componentInstanceD = fieldD.address() == 0L ? null : componentD.read(fieldD, (isSelfD ? i * sizeD : 0));
                E componentInstanceE = fieldE.address() == 0L ? null : componentE.read(fieldE, (isSelfE ? i * sizeE : 0));
                F componentInstanceF = fieldF.address() == 0L ? null : componentF.read(fieldF, (isSelfF ? i * sizeF : 0));
                G componentInstanceG = fieldG.address() == 0L ? null : componentG.read(fieldG, (isSelfG ? i * sizeG : 0));
                H componentInstanceH = fieldH.address() == 0L ? null : componentH.read(fieldH, (isSelfH ? i * sizeH : 0));
                I componentInstanceI = fieldI.address() == 0L ? null : componentI.read(fieldI, (isSelfI ? i * sizeI : 0));
                J componentInstanceJ = fieldJ.address() == 0L ? null : componentJ.read(fieldJ, (isSelfJ ? i * sizeJ : 0));
                K componentInstanceK = fieldK.address() == 0L ? null : componentK.read(fieldK, (isSelfK ? i * sizeK : 0));
                L componentInstanceL = fieldL.address() == 0L ? null : componentL.read(fieldL, (isSelfL ? i * sizeL : 0));
                M componentInstanceM = fieldM.address() == 0L ? null : componentM.read(fieldM, (isSelfM ? i * sizeM : 0));
                N componentInstanceN = fieldN.address() == 0L ? null : componentN.read(fieldN, (isSelfN ? i * sizeN : 0));
                O componentInstanceO = fieldO.address() == 0L ? null : componentO.read(fieldO, (isSelfO ? i * sizeO : 0));
                P componentInstanceP = fieldP.address() == 0L ? null : componentP.read(fieldP, (isSelfP ? i * sizeP : 0));
                Q componentInstanceQ = fieldQ.address() == 0L ? null : componentQ.read(fieldQ, (isSelfQ ? i * sizeQ : 0));
                R componentInstanceR = fieldR.address() == 0L ? null : componentR.read(fieldR, (isSelfR ? i * sizeR : 0));
                S componentInstanceS = fieldS.address() == 0L ? null : componentS.read(fieldS, (isSelfS ? i * sizeS : 0));
                T componentInstanceT = fieldT.address() == 0L ? null : componentT.read(fieldT, (isSelfT ? i * sizeT : 0));

                // The entity id comes first, followed by the components in A..T order, one call
                // per row.
                callback.accept(entityId, componentInstanceA, componentInstanceB, componentInstanceC, componentInstanceD, componentInstanceE,
                        componentInstanceF, componentInstanceG, componentInstanceH, componentInstanceI, componentInstanceJ, componentInstanceK,
                        componentInstanceL, componentInstanceM, componentInstanceN, componentInstanceO, componentInstanceP, componentInstanceQ,
                        componentInstanceR, componentInstanceS, componentInstanceT);
            }
        }, this.world.arena());
        // As in the component-only overload, the callback is stored in desc before build() is
        // called.
        ecs_observer_desc_t.callback(this.desc, callbackStub);
        return build();
    }

}
