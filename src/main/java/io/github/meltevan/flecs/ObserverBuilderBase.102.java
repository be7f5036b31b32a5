package io.github.meltevan.flecs;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;

public abstract class ObserverBuilderBase extends QueryTermBuilder<ObserverBuilder> {
    protected final MemorySegment desc;

    /**
     * Builds an observer whose callback gets the entity id and up to 29 component values per
     * matched entity. Any of the values can be null, as handled in the loop below. The callback
     * runs once for each row of each batch the observer delivers.
     */
    public <A,B,C,D,E,F,G,H,I,J,K,L,M,N,O,P,Q,R,S,T,U,V,W,X,Y,Z,AA,AB,AC> Observer each(
        Class<A> ca,
        Class<B> cb,
        Class<C> cc,
        Class<D> cd,
        Class<E> ce,
        Class<F> cf,
        Class<G> cg,
        Class<H> ch,
        Class<I> ci,
        Class<J> cj,
        Class<K> ck,
        Class<L> cl,
        Class<M> cm,
        Class<N> cn,
        Class<O> co,
        Class<P> cp,
        Class<Q> cq,
        Class<R> cr,
        Class<S> cs,
        Class<T> ct,
        Class<U> cu,
        Class<V> cv,
        Class<W> cw,
        Class<X> cx,
        Class<Y> cy,
        Class<Z> cz,
        Class<AA> caa,
        Class<AB> cab,
        Class<AC> cac, Component29WithEntityCallback<A,B,C,D,E,F,G,H,I,J,K,L,M,N,O,P,Q,R,S,T,U,V,W,X,Y,Z,AA,AB,AC> callback) {

        // Components are resolved from the registry once, when the observer is built, not on each
        // event.
        Component<A> compA = this.world.componentRegistry().getComponent(ca);
        Component<B> compB = this.world.componentRegistry().getComponent(cb);
        Component<C> compC = this.world.componentRegistry().getComponent(cc);
        Component<D> compD = this.world.componentRegistry().getComponent(cd);
        Component<E> compE = this.world.componentRegistry().getComponent(ce);
        Component<F> compF = this.world.componentRegistry().getComponent(cf);
        Component<G> compG = this.world.componentRegistry().getComponent(cg);
        Component<H> compH = this.world.componentRegistry().getComponent(ch);
        Component<I> compI = this.world.componentRegistry().getComponent(ci);
        Component<J> compJ = this.world.componentRegistry().getComponent(cj);
        Component<K> compK = this.world.componentRegistry().getComponent(ck);
        Component<L> compL = this.world.componentRegistry().getComponent(cl);
        Component<M> compM = this.world.componentRegistry().getComponent(cm);
        Component<N> compN = this.world.componentRegistry().getComponent(cn);
        Component<O> compO = this.world.componentRegistry().getComponent(co);
        Component<P> compP = this.world.componentRegistry().getComponent(cp);
        Component<Q> compQ = this.world.componentRegistry().getComponent(cq);
        Component<R> compR = this.world.componentRegistry().getComponent(cr);
        Component<S> compS = this.world.componentRegistry().getComponent(cs);
        Component<T> compT = this.world.componentRegistry().getComponent(ct);
        Component<U> compU = this.world.componentRegistry().getComponent(cu);
        Component<V> compV = this.world.componentRegistry().getComponent(cv);
        Component<W> compW = this.world.componentRegistry().getComponent(cw);
        Component<X> compX = this.world.componentRegistry().getComponent(cx);
        Component<Y> compY = this.world.componentRegistry().getComponent(cy);
        Component<Z> compZ = this.world.componentRegistry().getComponent(cz);
        Component<AA> compAA = this.world.componentRegistry().getComponent(caa);
        Component<AB> compAB = this.world.componentRegistry().getComponent(cab);
        Component<AC> compAC = this.world.componentRegistry().getComponent(cac);

        // Sizes are copied into locals so the callback captures plain longs for its offset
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
        long sizeW = compW.size();
        long sizeX = compX.size();
        long sizeY = compY.size();
        long sizeZ = compZ.size();
        long sizeAA = compAA.size();
        long sizeAB = compAB.size();
        long sizeAC = compAC.size();

        // The native callback is allocated in the world's arena, so it remains callable for as
        // long as that arena is open. It captures the components and sizes resolved above rather
        // than looking them up on every event.
        MemorySegment callbackFuncPtr = ecs_iter_action_t.allocate(it -> {
            MemorySegment entities = ecs_iter_t.entities(it);

            // Field indexes 0 to 28 follow the argument order, so the class arguments must line up
            // with the observer's terms in the same order. The size passed for each field is the
            // registered component size.
            MemorySegment fieldA = flecs_h.ecs_field_w_size(it, sizeA, (byte) 0);
            MemorySegment fieldB = flecs_h.ecs_field_w_size(it, sizeB, (byte) 1);
            MemorySegment fieldC = flecs_h.ecs_field_w_size(it, sizeC, (byte) 2);
            MemorySegment fieldD = flecs_h.ecs_field_w_size(it, sizeD, (byte) 3);
            MemorySegment fieldE = flecs_h.ecs_field_w_size(it, sizeE, (byte) 4);
            MemorySegment fieldF = flecs_h.ecs_field_w_size(it, sizeF, (byte) 5);
            MemorySegment fieldG = flecs_h.ecs_field_w_size(it, sizeG, (byte) 6);
            MemorySegment fieldH = flecs_h.ecs_field_w_size(it, sizeH, (byte) 7);
            MemorySegment fieldI = flecs_h.ecs_field_w_size(it, sizeI, (byte) 8);
            MemorySegment fieldJ = flecs_h.ecs_field_w_size(it, sizeJ, (byte) 9);
            MemorySegment fieldK = flecs_h.ecs_field_w_size(it, sizeK, (byte) 10);
            MemorySegment fieldL = flecs_h.ecs_field_w_size(it, sizeL, (byte) 11);
            MemorySegment fieldM = flecs_h.ecs_field_w_size(it, sizeM, (byte) 12);
            MemorySegment fieldN = flecs_h.ecs_field_w_size(it, sizeN, (byte) 13);
            MemorySegment fieldO = flecs_h.ecs_field_w_size(it, sizeO, (byte) 14);
            MemorySegment fieldP = flecs_h.ecs_field_w_size(it, sizeP, (byte) 15);
            MemorySegment fieldQ = flecs_h.ecs_field_w_size(it, sizeQ, (byte) 16);
            MemorySegment fieldR = flecs_h.ecs_field_w_size(it, sizeR, (byte) 17);
            MemorySegment fieldS = flecs_h.ecs_field_w_size(it, sizeS, (byte) 18);
            MemorySegment fieldT = flecs_h.ecs_field_w_size(it, sizeT, (byte) 19);
            MemorySegment fieldU = flecs_h.ecs_field_w_size(it, sizeU, (byte) 20);
            MemorySegment fieldV = flecs_h.ecs_field_w_size(it, sizeV, (byte) 21);
            MemorySegment fieldW = flecs_h.ecs_field_w_size(it, sizeW, (byte) 22);
            MemorySegment fieldX = flecs_h.ecs_field_w_size(it, sizeX, (byte) 23);
            MemorySegment fieldY = flecs_h.ecs_field_w_size(it, sizeY, (byte) 24);
            MemorySegment fieldZ = flecs_h.ecs_field_w_size(it, sizeZ, (byte) 25);
            MemorySegment fieldAA = flecs_h.ecs_field_w_size(it, sizeAA, (byte) 26);
            MemorySegment fieldAB = flecs_h.ecs_field_w_size(it, sizeAB, (byte) 27);
            MemorySegment fieldAC = flecs_h.ecs_field_w_size(it, sizeAC, (byte) 28);

            // A batch with count 0 runs no iterations, and the callback is then not called.
            int count = ecs_iter_t.count(it);

            // Whether a field is owned or shared holds for the whole batch, so it is checked once
            // per callback invocation rather than once per entity.
            boolean selfA = flecs_h.ecs_field_is_self(it, (byte) 0);
            boolean selfB = flecs_h.ecs_field_is_self(it, (byte) 1);
            boolean selfC = flecs_h.ecs_field_is_self(it, (byte) 2);
            boolean selfD = flecs_h.ecs_field_is_self(it, (byte) 3);
            boolean selfE = flecs_h.ecs_field_is_self(it, (byte) 4);
            boolean selfF = flecs_h.ecs_field_is_self(it, (byte) 5);
            boolean selfG = flecs_h.ecs_field_is_self(it, (byte) 6);
            boolean selfH = flecs_h.ecs_field_is_self(it, (byte) 7);
            boolean selfI = flecs_h.ecs_field_is_self(it, (byte) 8);
            boolean selfJ = flecs_h.ecs_field_is_self(it, (byte) 9);
            boolean selfK = flecs_h.ecs_field_is_self(it, (byte) 10);
            boolean selfL = flecs_h.ecs_field_is_self(it, (byte) 11);
            boolean selfM = flecs_h.ecs_field_is_self(it, (byte) 12);
            boolean selfN = flecs_h.ecs_field_is_self(it, (byte) 13);
            boolean selfO = flecs_h.ecs_field_is_self(it, (byte) 14);
            boolean selfP = flecs_h.ecs_field_is_self(it, (byte) 15);
            boolean selfQ = flecs_h.ecs_field_is_self(it, (byte) 16);
            boolean selfR = flecs_h.ecs_field_is_self(it, (byte) 17);
            boolean selfS = flecs_h.ecs_field_is_self(it, (byte) 18);
            boolean selfT = flecs_h.ecs_field_is_self(it, (byte) 19);
            boolean selfU = flecs_h.ecs_field_is_self(it, (byte) 20);
            boolean selfV = flecs_h.ecs_field_is_self(it, (byte) 21);
            boolean selfW = flecs_h.ecs_field_is_self(it, (byte) 22);
            boolean selfX = flecs_h.ecs_field_is_self(it, (byte) 23);
            boolean selfY = flecs_h.ecs_field_is_self(it, (byte) 24);
            boolean selfZ = flecs_h.ecs_field_is_self(it, (byte) 25);
            boolean selfAA = flecs_h.ecs_field_is_self(it, (byte) 26);
            boolean selfAB = flecs_h.ecs_field_is_self(it, (byte) 27);
            boolean selfAC = flecs_h.ecs_field_is_self(it, (byte) 28);

            for (int i = 0; i < count; i++) {
                // Entity ids are 64-bit values stored contiguously, so row i is the i-th long.
                long entity = entities.getAtIndex(ValueLayout.JAVA_LONG, i);

                // Each value is read at a byte offset into its field. A field owned by the matched
                // entities holds one value per entity, so row i sits at i * size; a field from
                // another source holds a single shared value, so every row reads offset 0. For
                // example, with sizeA = 12 and i = 3, a self field reads at 36 and a shared one at
                // 0. A field whose pointer has address 0 is passed to the callback as null instead
                // of being read.
                A valA = fieldA.address() == 0 ? null : compA.read(fieldA, (selfA ? i : 0) * sizeA);
                B valB = fieldB.address() == 0 ? null : compB.read(fieldB, (selfB ? i : 0) * sizeB);
                C valC = fieldC.address() == 0 ? null : compC.read(fieldC, (selfC ? i : 0) * sizeC);
                D valD = fieldD.address() == 0 ? null : compD.read(fieldD, (selfD ? i : 0) * sizeD);
                E valE = fieldE.address() == 0 ? null : compE.read(fieldE, (selfE ? i : 0) * sizeE);
                F valF = fieldF.address() == 0 ? null : compF.read(fieldF, (selfF ? i : 0) * sizeF);
                G valG = fieldG.address() == 0 ? null : compG.read(fieldG, (selfG ? i : 0) * sizeG);
                H valH = fieldH.address() == 0 ? null : compH.read(fieldH, (selfH ? i : 0) * sizeH);
                I valI = fieldI.address() == 0 ? null : compI.read(fieldI, (selfI ? i : 0) * sizeI);
                J valJ = fieldJ.address() == 0 ? null : compJ.read(fieldJ, (selfJ ? i : 0) * sizeJ);
                K valK = fieldK.address() == 0 ? null : compK.read(fieldK, (selfK ? i : 0) * sizeK);
                L valL = fieldL.address() == 0 ? null : compL.read(fieldL, (selfL ? i : 0) * sizeL);
                M valM = fieldM.address() == 0 ? null : compM.read(fieldM, (selfM ? i : 0) * sizeM);
                N valN = fieldN.address() == 0 ? null : compN.read(fieldN, (selfN ? i : 0) * sizeN);
                O valO = fieldO.address() == 0 ? null : compO.read(fieldO, (selfO ? i : 0) * sizeO);
                P valP = fieldP.address() == 0 ? null : compP.read(fieldP, (selfP ? i : 0) * sizeP);
                Q valQ = fieldQ.address() == 0 ? null : compQ.read(fieldQ, (selfQ ? i : 0) * sizeQ);
                R valR = fieldR.address() == 0 ? null : compR.read(fieldR, (selfR ? i : 0) * sizeR);
                S valS = fieldS.address() == 0 ? null : compS.read(fieldS, (selfS ? i : 0) * sizeS);
                T valT = fieldT.address() == 0 ? null : compT.read(fieldT, (selfT ? i : 0) * sizeT);
                U valU = fieldU.address() == 0 ? null : compU.read(fieldU, (selfU ? i : 0) * sizeU);
                V valV = fieldV.address() == 0 ? null : compV.read(fieldV, (selfV ? i : 0) * sizeV);
                W valW = fieldW.address() == 0 ? null : compW.read(fieldW, (selfW ? i : 0) * sizeW);
                X valX = fieldX.address() == 0 ? null : compX.read(fieldX, (selfX ? i : 0) * sizeX);
                Y valY = fieldY.address() == 0 ? null : compY.read(fieldY, (selfY ? i : 0) * sizeY);
                Z valZ = fieldZ.address() == 0 ? null : compZ.read(fieldZ, (selfZ ? i : 0) * sizeZ);
                AA valAA = fieldAA.address() == 0 ? null : compAA.read(fieldAA, (selfAA ? i : 0) * sizeAA);
                AB valAB = fieldAB.address() == 0 ? null : compAB.read(fieldAB, (selfAB ? i : 0) * sizeAB);
                AC valAC = fieldAC.address() == 0 ? null : compAC.read(fieldAC, (selfAC ? i : 0) * sizeAC);

                // Arguments are passed in the same order as the class parameters, with the entity
                // first.
                callback.accept(
                    entity,
                    valA, valB, valC, valD, valE, valF, valG, valH, valI, valJ,
                    valK, valL, valM, valN, valO, valP, valQ, valR, valS, valT,
                    valU, valV, valW, valX, valY, valZ, valAA, valAB, valAC
                );
            }
        }, this.world.arena());

        // The callback must be stored in the descriptor before build() reads it.
        ecs_observer_desc_t.callback(this.desc, callbackFuncPtr);
        return build();
    }
}
