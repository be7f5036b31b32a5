package io.github.meltevan.flecs;

import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;

/**
 * This is the shared base for observer builders. The subclass provides the native descriptor that
 * each() fills in before building.
 */
public abstract class ObserverBuilderBase extends QueryTermBuilder<ObserverBuilder> {
    /**
     * This is the native observer descriptor. Its callback slot is overwritten by each(), so only
     * the last callback set before build() takes effect.
     */
    protected final MemorySegment desc;

    // Builds an observer whose callback receives the entity id and 22 components for every matched row.
    // A component is null when its field is absent; shared (non-self) fields are read from index 0.
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V> Observer each(Class<A> aClass, Class<B> bClass, Class<C> cClass, Class<D> dClass, Class<E> eClass, Class<F> fClass, Class<G> gClass, Class<H> hClass, Class<I> iClass, Class<J> jClass, Class<K> kClass, Class<L> lClass, Class<M> mClass, Class<N> nClass, Class<O> oClass, Class<P> pClass, Class<Q> qClass, Class<R> rClass, Class<S> sClass, Class<T> tClass, Class<U> uClass, Class<V> vClass, Component22WithEntityCallback<A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V> callback) {
        // Components and their sizes are resolved once when the observer is built, not on every
        // event. Each event then needs only native field lookups.
        Component<A> componentA = this.world.componentRegistry().getComponent(aClass);
        Component<B> componentB = this.world.componentRegistry().getComponent(bClass);
        Component<C> componentC = this.world.componentRegistry().getComponent(cClass);
        Component<D> componentD = this.world.componentRegistry().getComponent(dClass);
        Component<E> componentE = this.world.componentRegistry().getComponent(eClass);
        Component<F> componentF = this.world.componentRegistry().getComponent(fClass);
        Component<G> componentG = this.world.componentRegistry().getComponent(gClass);
        Component<H> componentH = this.world.componentRegistry().getComponent(hClass);
        Component<I> componentI = this.world.componentRegistry().getComponent(iClass);
        Component<J> componentJ = this.world.componentRegistry().getComponent(jClass);
        Component<K> componentK = this.world.componentRegistry().getComponent(kClass);
        Component<L> componentL = this.world.componentRegistry().getComponent(lClass);
        Component<M> componentM = this.world.componentRegistry().getComponent(mClass);
        Component<N> componentN = this.world.componentRegistry().getComponent(nClass);
        Component<O> componentO = this.world.componentRegistry().getComponent(oClass);
        Component<P> componentP = this.world.componentRegistry().getComponent(pClass);
        Component<Q> componentQ = this.world.componentRegistry().getComponent(qClass);
        Component<R> componentR = this.world.componentRegistry().getComponent(rClass);
        Component<S> componentS = this.world.componentRegistry().getComponent(sClass);
        Component<T> componentT = this.world.componentRegistry().getComponent(tClass);
        Component<U> componentU = this.world.componentRegistry().getComponent(uClass);
        Component<V> componentV = this.world.componentRegistry().getComponent(vClass);
        // The sizes are copied into locals so the lambda captures plain longs. Each size serves
        // twice: as the expected element size in ecs_field_w_size and as the stride for row
        // offsets.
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
        long sizeU = componentU.size();
        long sizeV = componentV.size();

        // The native callback stub is allocated in the world's arena, so it stays valid for as
        // long as that arena does, not just for the duration of this call. The observer can fire
        // at any later time, so a shorter-lived arena would leave the descriptor pointing at freed
        // code.
        MemorySegment callbackStub = ecs_iter_action_t.allocate((MemorySegment iterSegment) -> {
            MemorySegment entities = ecs_iter_t.entities(iterSegment);
            // Field indexes are positional: A is field 0 through V at field 21. The types passed
            // here must be in the same order as the terms added to this builder, or each component
            // reads another term's memory with the wrong size.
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
            MemorySegment fieldU = flecs_h.ecs_field_w_size(iterSegment, sizeU, (byte) 20);
            MemorySegment fieldV = flecs_h.ecs_field_w_size(iterSegment, sizeV, (byte) 21);
            // The callback is invoked once per row. When count is 0 the loop body never runs and
            // the callback is not called.
            int count = ecs_iter_t.count(iterSegment);

            // Whether a field is owned or shared is fixed for a whole batch, so it is looked up
            // once here instead of once per row.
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
            boolean isSelfU = flecs_h.ecs_field_is_self(iterSegment, (byte) 20);
            boolean isSelfV = flecs_h.ecs_field_is_self(iterSegment, (byte) 21);

            for (int i = 0; i < count; i++) {
                // Entity ids are read as 64-bit values, one per row, in the same order as the
                // component rows.
                long entityId = entities.getAtIndex(ValueLayout.JAVA_LONG, i);
                // Row offsets are the row index times the component size. For example, with sizeA
                // = 16 and an owned field, row 3 reads at byte 48. A shared field always reads
                // offset 0, so every row in the batch gets the value stored at that one location.
                A instanceA = fieldA.address() == 0 ? null : componentA.read(fieldA, (isSelfA ? i : 0L) * sizeA);
                B instanceB = fieldB.address() == 0 ? null : componentB.read(fieldB, (isSelfB ? i : 0L) * sizeB);
                C instanceC = fieldC.address() == 0 ? null : componentC.read(fieldC, (isSelfC ? i : 0L) * sizeC);
                D instanceD = fieldD.address() == 0 ? null : componentD.read(fieldD, (isSelfD ? i : 0L) * sizeD);
                E instanceE = fieldE.address() == 0 ? null : componentE.read(fieldE, (isSelfE ? i : 0L) * sizeE);
                F instanceF = fieldF.address() == 0 ? null : componentF.read(fieldF, (isSelfF ? i : 0L) * sizeF);
                G instanceG = fieldG.address() == 0 ? null : componentG.read(fieldG, (isSelfG ? i : 0L) * sizeG);
                H instanceH = fieldH.address() == 0 ? null : componentH.read(fieldH, (isSelfH ? i : 0L) * sizeH);
                I instanceI = fieldI.address() == 0 ? null : componentI.read(fieldI, (isSelfI ? i : 0L) * sizeI);
                J instanceJ = fieldJ.address() == 0 ? null : componentJ.read(fieldJ, (isSelfJ ? i : 0L) * sizeJ);
                K instanceK = fieldK.address() == 0 ? null : componentK.read(fieldK, (isSelfK ? i : 0L) * sizeK);
                L instanceL = fieldL.address() == 0 ? null : componentL.read(fieldL, (isSelfL ? i : 0L) * sizeL);
                M instanceM = fieldM.address() == 0 ? null : componentM.read(fieldM, (isSelfM ? i : 0L) * sizeM);
                N instanceN = fieldN.address() == 0 ? null : componentN.read(fieldN, (isSelfN ? i : 0L) * sizeN);
                O instanceO = fieldO.address() == 0 ? null : componentO.read(fieldO, (isSelfO ? i : 0L) * sizeO);
                P instanceP = fieldP.address() == 0 ? null : componentP.read(fieldP, (isSelfP ? i : 0L) * sizeP);
                Q instanceQ = fieldQ.address() == 0 ? null : componentQ.read(fieldQ, (isSelfQ ? i : 0L) * sizeQ);
                R instanceR = fieldR.address() == 0 ? null : componentR.read(fieldR, (isSelfR ? i : 0L) * sizeR);
                S instanceS = fieldS.address() == 0 ? null : componentS.read(fieldS, (isSelfS ? i : 0L) * sizeS);
                T instanceT = fieldT.address() == 0 ? null : componentT.read(fieldT, (isSelfT ? i : 0L) * sizeT);
                U instanceU = fieldU.address() == 0 ? null : componentU.read(fieldU, (isSelfU ? i : 0L) * sizeU);
                V instanceV = fieldV.address() == 0 ? null : componentV.read(fieldV, (isSelfV ? i : 0L) * sizeV);
                callback.accept(entityId, instanceA, instanceB, instanceC, instanceD, instanceE, instanceF, instanceG, instanceH, instanceI, instanceJ, instanceK, instanceL, instanceM, instanceN, instanceO, instanceP, instanceQ, instanceR, instanceS, instanceT, instanceU, instanceV);
            }
        }, this.world.arena());

        // The stub must be stored in the descriptor before build() runs, because build() creates
        // the observer from whatever the descriptor holds at that moment.
        ecs_observer_desc_t.callback(this.desc, callbackStub);
        return this.build();
    }
}
