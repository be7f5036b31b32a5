package io.github.meltevan.flecs;
import java.lang.foreign.MemorySegment;

/**
 * Base for observer builders; desc is the native ecs_observer_desc_t that each() fills in with the
 * callback before building.
 */
public abstract class ObserverBuilderBase extends QueryTermBuilder<ObserverBuilder> {
    protected final MemorySegment desc;

    /**
     * Binds a callback taking 24 components in the order of the Class arguments. The Nth class is
     * read from field N-1, so the terms of this builder must be in the same order. Returns the
     * observer made by build().
     */
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X> Observer each(Class<A> aClass, Class<B> bClass, Class<C> cClass, Class<D> dClass, Class<E> eClass, Class<F> fClass, Class<G> gClass, Class<H> hClass, Class<I> iClass, Class<J> jClass, Class<K> kClass, Class<L> lClass, Class<M> mClass, Class<N> nClass, Class<O> oClass, Class<P> pClass, Class<Q> qClass, Class<R> rClass, Class<S> sClass, Class<T> tClass, Class<U> uClass, Class<V> vClass, Class<W> wClass, Class<X> xClass, Component24Callback<A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X> callback) {
        // Components are looked up once here, not on every event, so the native callback does no
        // registry lookups.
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
        Component<W> componentW = this.world.componentRegistry().getComponent(wClass);
        Component<X> componentX = this.world.componentRegistry().getComponent(xClass);

        // Sizes are captured as plain longs so the lambda can compute offsets without calling back
        // into the components.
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
        long sizeW = componentW.size();
        long sizeX = componentX.size();

        // The upcall stub is allocated in the world's arena, so it stays callable only while that
        // arena is open. A shorter-lived arena would free the stub while the observer can still
        // fire.
        MemorySegment callbackStub = ecs_iter_action_t.allocate(iter -> {
            // Field indices 0 to 23 are passed as bytes to match the native int8 field index.
            // Index N is the field for the Nth class argument.
            MemorySegment rawA = flecs_h.ecs_field_w_size(iter, sizeA, (byte)0);
            MemorySegment rawB = flecs_h.ecs_field_w_size(iter, sizeB, (byte)1);
            MemorySegment rawC = flecs_h.ecs_field_w_size(iter, sizeC, (byte)2);
            MemorySegment rawD = flecs_h.ecs_field_w_size(iter, sizeD, (byte)3);
            MemorySegment rawE = flecs_h.ecs_field_w_size(iter, sizeE, (byte)4);
            MemorySegment rawF = flecs_h.ecs_field_w_size(iter, sizeF, (byte)5);
            MemorySegment rawG = flecs_h.ecs_field_w_size(iter, sizeG, (byte)6);
            MemorySegment rawH = flecs_h.ecs_field_w_size(iter, sizeH, (byte)7);
            MemorySegment rawI = flecs_h.ecs_field_w_size(iter, sizeI, (byte)8);
            MemorySegment rawJ = flecs_h.ecs_field_w_size(iter, sizeJ, (byte)9);
            MemorySegment rawK = flecs_h.ecs_field_w_size(iter, sizeK, (byte)10);
            MemorySegment rawL = flecs_h.ecs_field_w_size(iter, sizeL, (byte)11);
            MemorySegment rawM = flecs_h.ecs_field_w_size(iter, sizeM, (byte)12);
            MemorySegment rawN = flecs_h.ecs_field_w_size(iter, sizeN, (byte)13);
            MemorySegment rawO = flecs_h.ecs_field_w_size(iter, sizeO, (byte)14);
            MemorySegment rawP = flecs_h.ecs_field_w_size(iter, sizeP, (byte)15);
            MemorySegment rawQ = flecs_h.ecs_field_w_size(iter, sizeQ, (byte)16);
            MemorySegment rawR = flecs_h.ecs_field_w_size(iter, sizeR, (byte)17);
            MemorySegment rawS = flecs_h.ecs_field_w_size(iter, sizeS, (byte)18);
            MemorySegment rawT = flecs_h.ecs_field_w_size(iter, sizeT, (byte)19);
            MemorySegment rawU = flecs_h.ecs_field_w_size(iter, sizeU, (byte)20);
            MemorySegment rawV = flecs_h.ecs_field_w_size(iter, sizeV, (byte)21);
            MemorySegment rawW = flecs_h.ecs_field_w_size(iter, sizeW, (byte)22);
            MemorySegment rawX = flecs_h.ecs_field_w_size(iter, sizeX, (byte)23);

            int count = ecs_iter_t.count(iter);
            // An iteration without a table still invokes the callback once
            if (count == 0 && ecs_iter_t.table(iter).address() == 0) {
                count = 1;
            }

            // A field that is not self is matched on another entity and holds one value shared by
            // every row, so its offset stays 0 below.
            boolean isSelfA = flecs_h.ecs_field_is_self(iter, (byte)0);
            boolean isSelfB = flecs_h.ecs_field_is_self(iter, (byte)1);
            boolean isSelfC = flecs_h.ecs_field_is_self(iter, (byte)2);
            boolean isSelfD = flecs_h.ecs_field_is_self(iter, (byte)3);
            boolean isSelfE = flecs_h.ecs_field_is_self(iter, (byte)4);
            boolean isSelfF = flecs_h.ecs_field_is_self(iter, (byte)5);
            boolean isSelfG = flecs_h.ecs_field_is_self(iter, (byte)6);
            boolean isSelfH = flecs_h.ecs_field_is_self(iter, (byte)7);
            boolean isSelfI = flecs_h.ecs_field_is_self(iter, (byte)8);
            boolean isSelfJ = flecs_h.ecs_field_is_self(iter, (byte)9);
            boolean isSelfK = flecs_h.ecs_field_is_self(iter, (byte)10);
            boolean isSelfL = flecs_h.ecs_field_is_self(iter, (byte)11);
            boolean isSelfM = flecs_h.ecs_field_is_self(iter, (byte)12);
            boolean isSelfN = flecs_h.ecs_field_is_self(iter, (byte)13);
            boolean isSelfO = flecs_h.ecs_field_is_self(iter, (byte)14);
            boolean isSelfP = flecs_h.ecs_field_is_self(iter, (byte)15);
            boolean isSelfQ = flecs_h.ecs_field_is_self(iter, (byte)16);
            boolean isSelfR = flecs_h.ecs_field_is_self(iter, (byte)17);
            boolean isSelfS = flecs_h.ecs_field_is_self(iter, (byte)18);
            boolean isSelfT = flecs_h.ecs_field_is_self(iter, (byte)19);
            boolean isSelfU = flecs_h.ecs_field_is_self(iter, (byte)20);
            boolean isSelfV = flecs_h.ecs_field_is_self(iter, (byte)21);
            boolean isSelfW = flecs_h.ecs_field_is_self(iter, (byte)22);
            boolean isSelfX = flecs_h.ecs_field_is_self(iter, (byte)23);

            for (int i = 0; i < count; i++) {
                // A zero address means the iterator has no data for this field, and the callback
                // then gets null. Otherwise the offset is size times row for self fields and 0 for
                // shared ones. For example, size 8 at row 3 reads from byte 24.
                A compA = rawA.address() == 0 ? null : componentA.read(rawA, sizeA * (isSelfA ? i : 0));
                B compB = rawB.address() == 0 ? null : componentB.read(rawB, sizeB * (isSelfB ? i : 0));
                C compC = rawC.address() == 0 ? null : componentC.read(rawC, sizeC * (isSelfC ? i : 0));
                D compD = rawD.address() == 0 ? null : componentD.read(rawD, sizeD * (isSelfD ? i : 0));
                E compE = rawE.address() == 0 ? null : componentE.read(rawE, sizeE * (isSelfE ? i : 0));
                F compF = rawF.address() == 0 ? null : componentF.read(rawF, sizeF * (isSelfF ? i : 0));
                G compG = rawG.address() == 0 ? null : componentG.read(rawG, sizeG * (isSelfG ? i : 0));
                H compH = rawH.address() == 0 ? null : componentH.read(rawH, sizeH * (isSelfH ? i : 0));
                I compI = rawI.address() == 0 ? null : componentI.read(rawI, sizeI * (isSelfI ? i : 0));
                J compJ = rawJ.address() == 0 ? null : componentJ.read(rawJ, sizeJ * (isSelfJ ? i : 0));
                K compK = rawK.address() == 0 ? null : componentK.read(rawK, sizeK * (isSelfK ? i : 0));
                L compL = rawL.address() == 0 ? null : componentL.read(rawL, sizeL * (isSelfL ? i : 0));
                M compM = rawM.address() == 0 ? null : componentM.read(rawM, sizeM * (isSelfM ? i : 0));
                N compN = rawN.address() == 0 ? null : componentN.read(rawN, sizeN * (isSelfN ? i : 0));
                O compO = rawO.address() == 0 ? null : componentO.read(rawO, sizeO * (isSelfO ? i : 0));
                P compP = rawP.address() == 0 ? null : componentP.read(rawP, sizeP * (isSelfP ? i : 0));
                Q compQ = rawQ.address() == 0 ? null : componentQ.read(rawQ, sizeQ * (isSelfQ ? i : 0));
                R compR = rawR.address() == 0 ? null : componentR.read(rawR, sizeR * (isSelfR ? i : 0));
                S compS = rawS.address() == 0 ? null : componentS.read(rawS, sizeS * (isSelfS ? i : 0));
                T compT = rawT.address() == 0 ? null : componentT.read(rawT, sizeT * (isSelfT ? i : 0));
                U compU = rawU.address() == 0 ? null : componentU.read(rawU, sizeU * (isSelfU ? i : 0));
                V compV = rawV.address() == 0 ? null : componentV.read(rawV, sizeV * (isSelfV ? i : 0));
                W compW = rawW.address() == 0 ? null : componentW.read(rawW, sizeW * (isSelfW ? i : 0));
                X compX = rawX.address() == 0 ? null : componentX.read(rawX, sizeX * (isSelfX ? i : 0));

                // Called once per row. When count was forced to 1 above, it runs once with row 0.
                callback.accept(compA, compB, compC, compD, compE, compF, compG, compH, compI, compJ, compK, compL, compM, compN, compO, compP, compQ, compR, compS, compT, compU, compV, compW, compX);
            }
        }, this.world.arena());

        // The stub is stored in the descriptor before build() so the observer is created with this
        // callback.
        ecs_observer_desc_t.callback(this.desc, callbackStub);
        return build();
    }
}
