package io.github.meltevan.flecs;

import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;

/**
 * Holds the native observer descriptor that the each methods fill with a callback before building
 * the observer.
 */
public abstract class ObserverBuilderBase extends QueryTermBuilder<ObserverBuilder> {
    protected final MemorySegment desc;

    // Reads the 25 components of each matched entity from the iterator fields and passes them,
    // with the entity id, to the callback. A component whose field is not set is passed as null.
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X, Y> Observer each(
            Class<A> classA, Class<B> classB, Class<C> classC, Class<D> classD, Class<E> classE,
            Class<F> classF, Class<G> classG, Class<H> classH, Class<I> classI, Class<J> classJ,
            Class<K> classK, Class<L> classL, Class<M> classM, Class<N> classN, Class<O> classO,
            Class<P> classP, Class<Q> classQ, Class<R> classR, Class<S> classS, Class<T> classT,
            Class<U> classU, Class<V> classV, Class<W> classW, Class<X> classX, Class<Y> classY,
            Component25WithEntityCallback<A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X, Y> callback) {
        // Each class is resolved through the world's component registry so that its size and
        // reader are known before any iteration starts.
        final Component<A> componentA = world.componentRegistry().getComponent(classA);
        final Component<B> componentB = world.componentRegistry().getComponent(classB);
        final Component<C> componentC = world.componentRegistry().getComponent(classC);
        final Component<D> componentD = world.componentRegistry().getComponent(classD);
        final Component<E> componentE = world.componentRegistry().getComponent(classE);
        final Component<F> componentF = world.componentRegistry().getComponent(classF);
        final Component<G> componentG = world.componentRegistry().getComponent(classG);
        final Component<H> componentH = world.componentRegistry().getComponent(classH);
        final Component<I> componentI = world.componentRegistry().getComponent(classI);
        final Component<J> componentJ = world.componentRegistry().getComponent(classJ);
        final Component<K> componentK = world.componentRegistry().getComponent(classK);
        final Component<L> componentL = world.componentRegistry().getComponent(classL);
        final Component<M> componentM = world.componentRegistry().getComponent(classM);
        final Component<N> componentN = world.componentRegistry().getComponent(classN);
        final Component<O> componentO = world.componentRegistry().getComponent(classO);
        final Component<P> componentP = world.componentRegistry().getComponent(classP);
        final Component<Q> componentQ = world.componentRegistry().getComponent(classQ);
        final Component<R> componentR = world.componentRegistry().getComponent(classR);
        final Component<S> componentS = world.componentRegistry().getComponent(classS);
        final Component<T> componentT = world.componentRegistry().getComponent(classT);
        final Component<U> componentU = world.componentRegistry().getComponent(classU);
        final Component<V> componentV = world.componentRegistry().getComponent(classV);
        final Component<W> componentW = world.componentRegistry().getComponent(classW);
        final Component<X> componentX = world.componentRegistry().getComponent(classX);
        final Component<Y> componentY = world.componentRegistry().getComponent(classY);

        // Sizes are taken once at build time and captured by the callback. Each size is the stride
        // between entity rows in a field and is also passed to ecs_field_w_size for each field.
        final long sizeA = componentA.size(); final long sizeB = componentB.size();
        final long sizeC = componentC.size(); final long sizeD = componentD.size();
        final long sizeE = componentE.size(); final long sizeF = componentF.size();
        final long sizeG = componentG.size(); final long sizeH = componentH.size();
        final long sizeI = componentI.size(); final long sizeJ = componentJ.size();
        final long sizeK = componentK.size(); final long sizeL = componentL.size();
        final long sizeM = componentM.size(); final long sizeN = componentN.size();
        final long sizeO = componentO.size(); final long sizeP = componentP.size();
        final long sizeQ = componentQ.size(); final long sizeR = componentR.size();
        final long sizeS = componentS.size(); final long sizeT = componentT.size();
        final long sizeU = componentU.size(); final long sizeV = componentV.size();
        final long sizeW = componentW.size(); final long sizeX = componentX.size();
        final long sizeY = componentY.size();

        // The native stub lives in the world's arena. It stays callable for as long as that arena
        // is open, and it keeps the lambda, callback and captured components reachable for that
        // long.
        MemorySegment callbackStub = ecs_iter_action_t.allocate(it -> {
            MemorySegment entitiesSegment = ecs_iter_t.entities(it);
            // Field indexes 0 to 24 follow the order of the terms on this builder, so component A
            // must be the first term, B the second, and so on. The native API takes the index as a
            // byte, hence the casts.
            MemorySegment pA = flecs_h.ecs_field_w_size(it, sizeA, (byte)0); MemorySegment pB = flecs_h.ecs_field_w_size(it, sizeB, (byte)1);
            MemorySegment pC = flecs_h.ecs_field_w_size(it, sizeC, (byte)2); MemorySegment pD = flecs_h.ecs_field_w_size(it, sizeD, (byte)3);
            MemorySegment pE = flecs_h.ecs_field_w_size(it, sizeE, (byte)4); MemorySegment pF = flecs_h.ecs_field_w_size(it, sizeF, (byte)5);
            MemorySegment pG = flecs_h.ecs_field_w_size(it, sizeG, (byte)6); MemorySegment pH = flecs_h.ecs_field_w_size(it, sizeH, (byte)7);
            MemorySegment pI = flecs_h.ecs_field_w_size(it, sizeI, (byte)8); MemorySegment pJ = flecs_h.ecs_field_w_size(it, sizeJ, (byte)9);
            MemorySegment pK = flecs_h.ecs_field_w_size(it, sizeK, (byte)10); MemorySegment pL = flecs_h.ecs_field_w_size(it, sizeL, (byte)11);
            MemorySegment pM = flecs_h.ecs_field_w_size(it, sizeM, (byte)12); MemorySegment pN = flecs_h.ecs_field_w_size(it, sizeN, (byte)13);
            MemorySegment pO = flecs_h.ecs_field_w_size(it, sizeO, (byte)14); MemorySegment pP = flecs_h.ecs_field_w_size(it, sizeP, (byte)15);
            MemorySegment pQ = flecs_h.ecs_field_w_size(it, sizeQ, (byte)16); MemorySegment pR = flecs_h.ecs_field_w_size(it, sizeR, (byte)17);
            MemorySegment pS = flecs_h.ecs_field_w_size(it, sizeS, (byte)18); MemorySegment pT = flecs_h.ecs_field_w_size(it, sizeT, (byte)19);
            MemorySegment pU = flecs_h.ecs_field_w_size(it, sizeU, (byte)20); MemorySegment pV = flecs_h.ecs_field_w_size(it, sizeV, (byte)21);
            MemorySegment pW = flecs_h.ecs_field_w_size(it, sizeW, (byte)22); MemorySegment pX = flecs_h.ecs_field_w_size(it, sizeX, (byte)23);
            MemorySegment pY = flecs_h.ecs_field_w_size(it, sizeY, (byte)24);

            // Count is the number of entities in this batch. When it is zero the loop does not run
            // and the callback is never called.
            final int count = ecs_iter_t.count(it);

            // Whether a field is self-owned is fixed for the whole batch, so it is looked up once
            // here rather than once per entity. The indexes must match the ones used for the field
            // pointers above.
            final boolean sA = flecs_h.ecs_field_is_self(it, (byte)0); final boolean sB = flecs_h.ecs_field_is_self(it, (byte)1);
            final boolean sC = flecs_h.ecs_field_is_self(it, (byte)2); final boolean sD = flecs_h.ecs_field_is_self(it, (byte)3);
            final boolean sE = flecs_h.ecs_field_is_self(it, (byte)4); final boolean sF = flecs_h.ecs_field_is_self(it, (byte)5);
            final boolean sG = flecs_h.ecs_field_is_self(it, (byte)6); final boolean sH = flecs_h.ecs_field_is_self(it, (byte)7);
            final boolean sI = flecs_h.ecs_field_is_self(it, (byte)8); final boolean sJ = flecs_h.ecs_field_is_self(it, (byte)9);
            final boolean sK = flecs_h.ecs_field_is_self(it, (byte)10); final boolean sL = flecs_h.ecs_field_is_self(it, (byte)11);
            final boolean sM = flecs_h.ecs_field_is_self(it, (byte)12); final boolean sN = flecs_h.ecs_field_is_self(it, (byte)13);
            final boolean sO = flecs_h.ecs_field_is_self(it, (byte)14); final boolean sP = flecs_h.ecs_field_is_self(it, (byte)15);
            final boolean sQ = flecs_h.ecs_field_is_self(it, (byte)16); final boolean sR = flecs_h.ecs_field_is_self(it, (byte)17);
            final boolean sS = flecs_h.ecs_field_is_self(it, (byte)18); final boolean sT = flecs_h.ecs_field_is_self(it, (byte)19);
            final boolean sU = flecs_h.ecs_field_is_self(it, (byte)20); final boolean sV = flecs_h.ecs_field_is_self(it, (byte)21);
            final boolean sW = flecs_h.ecs_field_is_self(it, (byte)22); final boolean sX = flecs_h.ecs_field_is_self(it, (byte)23);
            final boolean sY = flecs_h.ecs_field_is_self(it, (byte)24);

            for (int i = 0; i < count; i++) {
                // The entities array holds one 64-bit id per row, in the same row order as the
                // self-owned component fields.
                long entityId = entitiesSegment.getAtIndex(ValueLayout.JAVA_LONG, i);

                // A field matched on the entity itself holds one value per entity, so row i sits
                // at i * size. A field matched elsewhere holds a single shared value, so every row
                // reads offset 0. For example, with a size of 12 and i = 3, a self field reads at
                // 36 and any other field reads at 0. A null address means the term gave no data
                // for this batch, so null is passed instead of reading.
                A compA = pA.address() == 0 ? null : componentA.read(pA, (sA ? i : 0) * sizeA);
                B compB = pB.address() == 0 ? null : componentB.read(pB, (sB ? i : 0) * sizeB);
                C compC = pC.address() == 0 ? null : componentC.read(pC, (sC ? i : 0) * sizeC);
                D compD = pD.address() == 0 ? null : componentD.read(pD, (sD ? i : 0) * sizeD);
                E compE = pE.address() == 0 ? null : componentE.read(pE, (sE ? i : 0) * sizeE);
                F compF = pF.address() == 0 ? null : componentF.read(pF, (sF ? i : 0) * sizeF);
                G compG = pG.address() == 0 ? null : componentG.read(pG, (sG ? i : 0) * sizeG);
                H compH = pH.address() == 0 ? null : componentH.read(pH, (sH ? i : 0) * sizeH);
                I compI = pI.address() == 0 ? null : componentI.read(pI, (sI ? i : 0) * sizeI);
                J compJ = pJ.address() == 0 ? null : componentJ.read(pJ, (sJ ? i : 0) * sizeJ);
                K compK = pK.address() == 0 ? null : componentK.read(pK, (sK ? i : 0) * sizeK);
                L compL = pL.address() == 0 ? null : componentL.read(pL, (sL ? i : 0) * sizeL);
                M compM = pM.address() == 0 ? null : componentM.read(pM, (sM ? i : 0) * sizeM);
                N compN = pN.address() == 0 ? null : componentN.read(pN, (sN ? i : 0) * sizeN);
                O compO = pO.address() == 0 ? null : componentO.read(pO, (sO ? i : 0) * sizeO);
                P compP = pP.address() == 0 ? null : componentP.read(pP, (sP ? i : 0) * sizeP);
                Q compQ = pQ.address() == 0 ? null : componentQ.read(pQ, (sQ ? i : 0) * sizeQ);
                R compR = pR.address() == 0 ? null : componentR.read(pR, (sR ? i : 0) * sizeR);
                S compS = pS.address() == 0 ? null : componentS.read(pS, (sS ? i : 0) * sizeS);
                T compT = pT.address() == 0 ? null : componentT.read(pT, (sT ? i : 0) * sizeT);
                U compU = pU.address() == 0 ? null : componentU.read(pU, (sU ? i : 0) * sizeU);
                V compV = pV.address() == 0 ? null : componentV.read(pV, (sV ? i : 0) * sizeV);
                W compW = pW.address() == 0 ? null : componentW.read(pW, (sW ? i : 0) * sizeW);
                X compX = pX.address() == 0 ? null : componentX.read(pX, (sX ? i : 0) * sizeX);
                Y compY = pY.address() == 0 ? null : componentY.read(pY, (sY ? i : 0) * sizeY);

                // The callback runs once per entity, in row order, after all 25 components for
                // that row have been read.
                callback.accept(entityId, compA, compB, compC, compD, compE, compF, compG, compH, compI, compJ,
                        compK, compL, compM, compN, compO, compP, compQ, compR, compS, compT,
                        compU, compV, compW, compX, compY);
            }
        }, world.arena());

        // The stub must be stored in the descriptor before build() runs, because build() creates
        // the observer from this descriptor.
        ecs_observer_desc_t.callback(desc, callbackStub);
        return build();
    }

}
