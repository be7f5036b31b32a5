package io.github.meltevan.flecs;

import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;

/**
 * Base for observer builders. Adds each(), which binds a per-entity typed callback to the native
 * observer descriptor.
 */
public abstract class ObserverBuilderBase extends QueryTermBuilder<ObserverBuilder> {
    /**
     * Native ecs_observer_desc_t that each() fills in with its callback before the observer is
     * built.
     */
    protected final MemorySegment desc;

    /**
     * Each overload with 27 components. Reads each matched component from the iterator, calls the
     * callback per entity, and then builds the observer.
     */
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X, Y, Z, AA> Observer each(
            Class<A> ca, Class<B> cb, Class<C> cc, Class<D> cd, Class<E> ce, Class<F> cf, Class<G> cg, Class<H> ch, Class<I> ci,
            Class<J> cj, Class<K> ck, Class<L> cl, Class<M> cm, Class<N> cn, Class<O> co, Class<P> cp, Class<Q> cq, Class<R> cr,
            Class<S> cs, Class<T> ct, Class<U> cu, Class<V> cv, Class<W> cw, Class<X> cx, Class<Y> cy, Class<Z> cz, Class<AA> caa,
            Component27WithEntityCallback<A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X, Y, Z, AA> callback) {

        // Each class is looked up in the world's component registry once, when the observer is
        // built, not on each event.
        Component<A> compA = world.componentRegistry().getComponent(ca);
        Component<B> compB = world.componentRegistry().getComponent(cb);
        Component<C> compC = world.componentRegistry().getComponent(cc);
        Component<D> compD = world.componentRegistry().getComponent(cd);
        Component<E> compE = world.componentRegistry().getComponent(ce);
        Component<F> compF = world.componentRegistry().getComponent(cf);
        Component<G> compG = world.componentRegistry().getComponent(cg);
        Component<H> compH = world.componentRegistry().getComponent(ch);
        Component<I> compI = world.componentRegistry().getComponent(ci);
        Component<J> compJ = world.componentRegistry().getComponent(cj);
        Component<K> compK = world.componentRegistry().getComponent(ck);
        Component<L> compL = world.componentRegistry().getComponent(cl);
        Component<M> compM = world.componentRegistry().getComponent(cm);
        Component<N> compN = world.componentRegistry().getComponent(cn);
        Component<O> compO = world.componentRegistry().getComponent(co);
        Component<P> compP = world.componentRegistry().getComponent(cp);
        Component<Q> compQ = world.componentRegistry().getComponent(cq);
        Component<R> compR = world.componentRegistry().getComponent(cr);
        Component<S> compS = world.componentRegistry().getComponent(cs);
        Component<T> compT = world.componentRegistry().getComponent(ct);
        Component<U> compU = world.componentRegistry().getComponent(cu);
        Component<V> compV = world.componentRegistry().getComponent(cv);
        Component<W> compW = world.componentRegistry().getComponent(cw);
        Component<X> compX = world.componentRegistry().getComponent(cx);
        Component<Y> compY = world.componentRegistry().getComponent(cy);
        Component<Z> compZ = world.componentRegistry().getComponent(cz);
        Component<AA> compAA = world.componentRegistry().getComponent(caa);

        // Sizes are read once at build time, so the lambda captures plain longs rather than
        // calling size() on every event.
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

        // The native callback stub is allocated in the world's arena, so it stays callable for as
        // long as that arena is open. The observer must not outlive it.
        MemorySegment action = ecs_iter_action_t.allocate(it -> {
            MemorySegment entities = ecs_iter_t.entities(it);

            // Field index n refers to the nth term of the observer, so ca..caa must be given in
            // the same order as the terms were added. A mismatch reads one component's bytes with
            // another component's size and reader.
            MemorySegment vecA = flecs_h.ecs_field_w_size(it, sizeA, (byte)0);
            MemorySegment vecB = flecs_h.ecs_field_w_size(it, sizeB, (byte)1);
            MemorySegment vecC = flecs_h.ecs_field_w_size(it, sizeC, (byte)2);
            MemorySegment vecD = flecs_h.ecs_field_w_size(it, sizeD, (byte)3);
            MemorySegment vecE = flecs_h.ecs_field_w_size(it, sizeE, (byte)4);
            MemorySegment vecF = flecs_h.ecs_field_w_size(it, sizeF, (byte)5);
            MemorySegment vecG = flecs_h.ecs_field_w_size(it, sizeG, (byte)6);
            MemorySegment vecH = flecs_h.ecs_field_w_size(it, sizeH, (byte)7);
            MemorySegment vecI = flecs_h.ecs_field_w_size(it, sizeI, (byte)8);
            MemorySegment vecJ = flecs_h.ecs_field_w_size(it, sizeJ, (byte)9);
            MemorySegment vecK = flecs_h.ecs_field_w_size(it, sizeK, (byte)10);
            MemorySegment vecL = flecs_h.ecs_field_w_size(it, sizeL, (byte)11);
            MemorySegment vecM = flecs_h.ecs_field_w_size(it, sizeM, (byte)12);
            MemorySegment vecN = flecs_h.ecs_field_w_size(it, sizeN, (byte)13);
            MemorySegment vecO = flecs_h.ecs_field_w_size(it, sizeO, (byte)14);
            MemorySegment vecP = flecs_h.ecs_field_w_size(it, sizeP, (byte)15);
            MemorySegment vecQ = flecs_h.ecs_field_w_size(it, sizeQ, (byte)16);
            MemorySegment vecR = flecs_h.ecs_field_w_size(it, sizeR, (byte)17);
            MemorySegment vecS = flecs_h.ecs_field_w_size(it, sizeS, (byte)18);
            MemorySegment vecT = flecs_h.ecs_field_w_size(it, sizeT, (byte)19);
            MemorySegment vecU = flecs_h.ecs_field_w_size(it, sizeU, (byte)20);
            MemorySegment vecV = flecs_h.ecs_field_w_size(it, sizeV, (byte)21);
            MemorySegment vecW = flecs_h.ecs_field_w_size(it, sizeW, (byte)22);
            MemorySegment vecX = flecs_h.ecs_field_w_size(it, sizeX, (byte)23);
            MemorySegment vecY = flecs_h.ecs_field_w_size(it, sizeY, (byte)24);
            MemorySegment vecZ = flecs_h.ecs_field_w_size(it, sizeZ, (byte)25);
            MemorySegment vecAA = flecs_h.ecs_field_w_size(it, sizeAA, (byte)26);
            // count is the number of rows in this batch only. When it is zero, the loop below
            // makes no callback.
            int count = ecs_iter_t.count(it);

            // Ownership is checked once per batch, not per entity, because every row of one
            // iterator batch shares the same table and so the same source for each field.
            boolean selfA = flecs_h.ecs_field_is_self(it, (byte)0);
            boolean selfB = flecs_h.ecs_field_is_self(it, (byte)1);
            boolean selfC = flecs_h.ecs_field_is_self(it, (byte)2);
            boolean selfD = flecs_h.ecs_field_is_self(it, (byte)3);
            boolean selfE = flecs_h.ecs_field_is_self(it, (byte)4);
            boolean selfF = flecs_h.ecs_field_is_self(it, (byte)5);
            boolean selfG = flecs_h.ecs_field_is_self(it, (byte)6);
            boolean selfH = flecs_h.ecs_field_is_self(it, (byte)7);
            boolean selfI = flecs_h.ecs_field_is_self(it, (byte)8);
            boolean selfJ = flecs_h.ecs_field_is_self(it, (byte)9);
            boolean selfK = flecs_h.ecs_field_is_self(it, (byte)10);
            boolean selfL = flecs_h.ecs_field_is_self(it, (byte)11);
            boolean selfM = flecs_h.ecs_field_is_self(it, (byte)12);
            boolean selfN = flecs_h.ecs_field_is_self(it, (byte)13);
            boolean selfO = flecs_h.ecs_field_is_self(it, (byte)14);
            boolean selfP = flecs_h.ecs_field_is_self(it, (byte)15);
            boolean selfQ = flecs_h.ecs_field_is_self(it, (byte)16);
            boolean selfR = flecs_h.ecs_field_is_self(it, (byte)17);
            boolean selfS = flecs_h.ecs_field_is_self(it, (byte)18);
            boolean selfT = flecs_h.ecs_field_is_self(it, (byte)19);
            boolean selfU = flecs_h.ecs_field_is_self(it, (byte)20);
            boolean selfV = flecs_h.ecs_field_is_self(it, (byte)21);
            boolean selfW = flecs_h.ecs_field_is_self(it, (byte)22);
            boolean selfX = flecs_h.ecs_field_is_self(it, (byte)23);
            boolean selfY = flecs_h.ecs_field_is_self(it, (byte)24);
            boolean selfZ = flecs_h.ecs_field_is_self(it, (byte)25);
            boolean selfAA = flecs_h.ecs_field_is_self(it, (byte)26);
            for (int i = 0; i < count; i++) {
                // Entity ids are 64-bit values in a contiguous array, one per row, in the same
                // order as the owned field arrays.
                long entity = entities.getAtIndex(ValueLayout.JAVA_LONG, i);
                // A zero address means the iterator has no data for this field in the current
                // batch, so the callback gets null instead of a read from address zero. A field
                // the entity owns itself is an array with one value per row; otherwise a single
                // value at offset 0 is shared by every row. For example, with sizeA = 8 and i = 3
                // the offset is 24 if owned, and 0 if not.
                A valA = vecA.address() == 0 ? null : compA.read(vecA, (selfA ? i : 0) * sizeA);
                B valB = vecB.address() == 0 ? null : compB.read(vecB, (selfB ? i : 0) * sizeB);
                C valC = vecC.address() == 0 ? null : compC.read(vecC, (selfC ? i : 0) * sizeC);
                D valD = vecD.address() == 0 ? null : compD.read(vecD, (selfD ? i : 0) * sizeD);
                E valE = vecE.address() == 0 ? null : compE.read(vecE, (selfE ? i : 0) * sizeE);
                F valF = vecF.address() == 0 ? null : compF.read(vecF, (selfF ? i : 0) * sizeF);
                G valG = vecG.address() == 0 ? null : compG.read(vecG, (selfG ? i : 0) * sizeG);
                H valH = vecH.address() == 0 ? null : compH.read(vecH, (selfH ? i : 0) * sizeH);
                I valI = vecI.address() == 0 ? null : compI.read(vecI, (selfI ? i : 0) * sizeI);
                J valJ = vecJ.address() == 0 ? null : compJ.read(vecJ, (selfJ ? i : 0) * sizeJ);
                K valK = vecK.address() == 0 ? null : compK.read(vecK, (selfK ? i : 0) * sizeK);
                L valL = vecL.address() == 0 ? null : compL.read(vecL, (selfL ? i : 0) * sizeL);
                M valM = vecM.address() == 0 ? null : compM.read(vecM, (selfM ? i : 0) * sizeM);
                N valN = vecN.address() == 0 ? null : compN.read(vecN, (selfN ? i : 0) * sizeN);
                O valO = vecO.address() == 0 ? null : compO.read(vecO, (selfO ? i : 0) * sizeO);
                P valP = vecP.address() == 0 ? null : compP.read(vecP, (selfP ? i : 0) * sizeP);
                Q valQ = vecQ.address() == 0 ? null : compQ.read(vecQ, (selfQ ? i : 0) * sizeQ);
                R valR = vecR.address() == 0 ? null : compR.read(vecR, (selfR ? i : 0) * sizeR);
                S valS = vecS.address() == 0 ? null : compS.read(vecS, (selfS ? i : 0) * sizeS);
                T valT = vecT.address() == 0 ? null : compT.read(vecT, (selfT ? i : 0) * sizeT);
                U valU = vecU.address() == 0 ? null : compU.read(vecU, (selfU ? i : 0) * sizeU);
                V valV = vecV.address() == 0 ? null : compV.read(vecV, (selfV ? i : 0) * sizeV);
                W valW = vecW.address() == 0 ? null : compW.read(vecW, (selfW ? i : 0) * sizeW);
                X valX = vecX.address() == 0 ? null : compX.read(vecX, (selfX ? i : 0) * sizeX);
                Y valY = vecY.address() == 0 ? null : compY.read(vecY, (selfY ? i : 0) * sizeY);
                Z valZ = vecZ.address() == 0 ? null : compZ.read(vecZ, (selfZ ? i : 0) * sizeZ);
                AA valAA = vecAA.address() == 0 ? null : compAA.read(vecAA, (selfAA ? i : 0) * sizeAA);
                // The entity id comes first, then the values in the same order as the class
                // arguments. A value may be null where its field had no data.
                callback.accept(entity, valA, valB, valC, valD, valE, valF, valG, valH, valI, valJ, valK, valL, valM, valN, valO, valP, valQ, valR, valS, valT, valU, valV, valW, valX, valY, valZ, valAA);
            }
        }, world.arena());
        // The callback must be written into the descriptor before build(), because build() creates
        // the observer from this descriptor.
        ecs_observer_desc_t.callback(desc, action);
        return this.build();
    }

}
