package io.github.meltevan.flecs;
import java.lang.foreign.MemorySegment;

/**
 * Base for observer builders. It holds the native observer descriptor that the each method fills
 * in before building.
 */
public abstract class ObserverBuilderBase extends QueryTermBuilder<ObserverBuilder> {
    protected final MemorySegment desc;

    // Registers a callback that reads 22 components for each matched entity, then builds the observer.
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V> Observer each(
            Class<A> componentClassA, Class<B> componentClassB, Class<C> componentClassC, Class<D> componentClassD, Class<E> componentClassE,
            Class<F> componentClassF, Class<G> componentClassG, Class<H> componentClassH, Class<I> componentClassI, Class<J> componentClassJ,
            Class<K> componentClassK, Class<L> componentClassL, Class<M> componentClassM, Class<N> componentClassN, Class<O> componentClassO,
            Class<P> componentClassP, Class<Q> componentClassQ, Class<R> componentClassR, Class<S> componentClassS, Class<T> componentClassT,
            Class<U> componentClassU, Class<V> componentClassV,
            Component22Callback<A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V> callback) {
        Component<A> aType = this.world.componentRegistry().getComponent(componentClassA);
        Component<B> bType = this.world.componentRegistry().getComponent(componentClassB);
        Component<C> cType = this.world.componentRegistry().getComponent(componentClassC);
        Component<D> dType = this.world.componentRegistry().getComponent(componentClassD);
        Component<E> eType = this.world.componentRegistry().getComponent(componentClassE);
        Component<F> fType = this.world.componentRegistry().getComponent(componentClassF);
        Component<G> gType = this.world.componentRegistry().getComponent(componentClassG);
        Component<H> hType = this.world.componentRegistry().getComponent(componentClassH);
        Component<I> iType = this.world.componentRegistry().getComponent(componentClassI);
        Component<J> jType = this.world.componentRegistry().getComponent(componentClassJ);
        Component<K> kType = this.world.componentRegistry().getComponent(componentClassK);
        Component<L> lType = this.world.componentRegistry().getComponent(componentClassL);
        Component<M> mType = this.world.componentRegistry().getComponent(componentClassM);
        Component<N> nType = this.world.componentRegistry().getComponent(componentClassN);
        Component<O> oType = this.world.componentRegistry().getComponent(componentClassO);
        Component<P> pType = this.world.componentRegistry().getComponent(componentClassP);
        Component<Q> qType = this.world.componentRegistry().getComponent(componentClassQ);
        Component<R> rType = this.world.componentRegistry().getComponent(componentClassR);
        Component<S> sType = this.world.componentRegistry().getComponent(componentClassS);
        Component<T> tType = this.world.componentRegistry().getComponent(componentClassT);
        Component<U> uType = this.world.componentRegistry().getComponent(componentClassU);
        Component<V> vType = this.world.componentRegistry().getComponent(componentClassV);

        // The sizes are read once, outside the native callback. They are used both as the stride
        // for each field and as the size handed to ecs_field_w_size.
        long aSize = aType.size(), bSize = bType.size(), cSize = cType.size(), dSize = dType.size();
        long eSize = eType.size(), fSize = fType.size(), gSize = gType.size(), hSize = hType.size();
        long iSize = iType.size(), jSize = jType.size(), kSize = kType.size(), lSize = lType.size();
        long mSize = mType.size(), nSize = nType.size(), oSize = oType.size(), pSize = pType.size();
        long qSize = qType.size(), rSize = rType.size(), sSize = sType.size(), tSize = tType.size();
        long uSize = uType.size(), vSize = vType.size();

        // The native stub is allocated in the world arena and lives as long as that arena. Each
        // call to each allocates a new stub.
        MemorySegment cb = ecs_iter_action_t.allocate((iterSegment) -> {
            // Field indexes 0 to 21 map to A through V in order, so the terms on this builder must
            // be declared in that same order, or each pointer is read with the wrong type and
            // size.
            MemorySegment aptr = flecs_h.ecs_field_w_size(iterSegment, aSize, (byte) 0);
            MemorySegment bptr = flecs_h.ecs_field_w_size(iterSegment, bSize, (byte) 1);
            MemorySegment cptr = flecs_h.ecs_field_w_size(iterSegment, cSize, (byte) 2);
            MemorySegment dptr = flecs_h.ecs_field_w_size(iterSegment, dSize, (byte) 3);
            MemorySegment eptr = flecs_h.ecs_field_w_size(iterSegment, eSize, (byte) 4);
            MemorySegment fptr = flecs_h.ecs_field_w_size(iterSegment, fSize, (byte) 5);
            MemorySegment gptr = flecs_h.ecs_field_w_size(iterSegment, gSize, (byte) 6);
            MemorySegment hptr = flecs_h.ecs_field_w_size(iterSegment, hSize, (byte) 7);
            MemorySegment iptr = flecs_h.ecs_field_w_size(iterSegment, iSize, (byte) 8);
            MemorySegment jptr = flecs_h.ecs_field_w_size(iterSegment, jSize, (byte) 9);
            MemorySegment kptr = flecs_h.ecs_field_w_size(iterSegment, kSize, (byte) 10);
            MemorySegment lptr = flecs_h.ecs_field_w_size(iterSegment, lSize, (byte) 11);
            MemorySegment mptr = flecs_h.ecs_field_w_size(iterSegment, mSize, (byte) 12);
            MemorySegment nptr = flecs_h.ecs_field_w_size(iterSegment, nSize, (byte) 13);
            MemorySegment optr = flecs_h.ecs_field_w_size(iterSegment, oSize, (byte) 14);
            MemorySegment pptr = flecs_h.ecs_field_w_size(iterSegment, pSize, (byte) 15);
            MemorySegment qptr = flecs_h.ecs_field_w_size(iterSegment, qSize, (byte) 16);
            MemorySegment rptr = flecs_h.ecs_field_w_size(iterSegment, rSize, (byte) 17);
            MemorySegment sptr = flecs_h.ecs_field_w_size(iterSegment, sSize, (byte) 18);
            MemorySegment tptr = flecs_h.ecs_field_w_size(iterSegment, tSize, (byte) 19);
            MemorySegment uptr = flecs_h.ecs_field_w_size(iterSegment, uSize, (byte) 20);
            MemorySegment vptr = flecs_h.ecs_field_w_size(iterSegment, vSize, (byte) 21);

            int count = ecs_iter_t.count(iterSegment);
            // Without a table the observer still fires once
            if (count == 0 && ecs_iter_t.table(iterSegment).address() == 0L) {
                count = 1;
            }
            // Whether a field is self does not change between entities of one invocation, so it is
            // looked up once here rather than inside the loop.
            boolean aIsSelf = flecs_h.ecs_field_is_self(iterSegment, (byte) 0);
            boolean bIsSelf = flecs_h.ecs_field_is_self(iterSegment, (byte) 1);
            boolean cIsSelf = flecs_h.ecs_field_is_self(iterSegment, (byte) 2);
            boolean dIsSelf = flecs_h.ecs_field_is_self(iterSegment, (byte) 3);
            boolean eIsSelf = flecs_h.ecs_field_is_self(iterSegment, (byte) 4);
            boolean fIsSelf = flecs_h.ecs_field_is_self(iterSegment, (byte) 5);
            boolean gIsSelf = flecs_h.ecs_field_is_self(iterSegment, (byte) 6);
            boolean hIsSelf = flecs_h.ecs_field_is_self(iterSegment, (byte) 7);
            boolean iIsSelf = flecs_h.ecs_field_is_self(iterSegment, (byte) 8);
            boolean jIsSelf = flecs_h.ecs_field_is_self(iterSegment, (byte) 9);
            boolean kIsSelf = flecs_h.ecs_field_is_self(iterSegment, (byte) 10);
            boolean lIsSelf = flecs_h.ecs_field_is_self(iterSegment, (byte) 11);
            boolean mIsSelf = flecs_h.ecs_field_is_self(iterSegment, (byte) 12);
            boolean nIsSelf = flecs_h.ecs_field_is_self(iterSegment, (byte) 13);
            boolean oIsSelf = flecs_h.ecs_field_is_self(iterSegment, (byte) 14);
            boolean pIsSelf = flecs_h.ecs_field_is_self(iterSegment, (byte) 15);
            boolean qIsSelf = flecs_h.ecs_field_is_self(iterSegment, (byte) 16);
            boolean rIsSelf = flecs_h.ecs_field_is_self(iterSegment, (byte) 17);
            boolean sIsSelf = flecs_h.ecs_field_is_self(iterSegment, (byte) 18);
            boolean tIsSelf = flecs_h.ecs_field_is_self(iterSegment, (byte) 19);
            boolean uIsSelf = flecs_h.ecs_field_is_self(iterSegment, (byte) 20);
            boolean vIsSelf = flecs_h.ecs_field_is_self(iterSegment, (byte) 21);

            for (int idx = 0; idx < count; idx++) {
                // When the field belongs to the matched entities, the pointer is an array and the
                // offset steps by the component size (aSize 8, idx 3 reads at byte 24). Otherwise
                // every entity reads the one value at offset 0. A zero address means the field has
                // no data, and the callback gets null for it.
                A inst_a = (aptr.address() == 0L) ? null : aType.read(aptr, (aIsSelf ? idx : 0) * aSize);
                B inst_b = (bptr.address() == 0L) ? null : bType.read(bptr, (bIsSelf ? idx : 0) * bSize);
                C inst_c = (cptr.address() == 0L) ? null : cType.read(cptr, (cIsSelf ? idx : 0) * cSize);
                D inst_d = (dptr.address() == 0L) ? null : dType.read(dptr, (dIsSelf ? idx : 0) * dSize);
                E inst_e = (eptr.address() == 0L) ? null : eType.read(eptr, (eIsSelf ? idx : 0) * eSize);
                F inst_f = (fptr.address() == 0L) ? null : fType.read(fptr, (fIsSelf ? idx : 0) * fSize);
                G inst_g = (gptr.address() == 0L) ? null : gType.read(gptr, (gIsSelf ? idx : 0) * gSize);
                H inst_h = (hptr.address() == 0L) ? null : hType.read(hptr, (hIsSelf ? idx : 0) * hSize);
                I inst_i = (iptr.address() == 0L) ? null : iType.read(iptr, (iIsSelf ? idx : 0) * iSize);
                J inst_j = (jptr.address() == 0L) ? null : jType.read(jptr, (jIsSelf ? idx : 0) * jSize);
                K inst_k = (kptr.address() == 0L) ? null : kType.read(kptr, (kIsSelf ? idx : 0) * kSize);
                L inst_l = (lptr.address() == 0L) ? null : lType.read(lptr, (lIsSelf ? idx : 0) * lSize);
                M inst_m = (mptr.address() == 0L) ? null : mType.read(mptr, (mIsSelf ? idx : 0) * mSize);
                N inst_n = (nptr.address() == 0L) ? null : nType.read(nptr, (nIsSelf ? idx : 0) * nSize);
                O inst_o = (optr.address() == 0L) ? null : oType.read(optr, (oIsSelf ? idx : 0) * oSize);
                P inst_p = (pptr.address() == 0L) ? null : pType.read(pptr, (pIsSelf ? idx : 0) * pSize);
                Q inst_q = (qptr.address() == 0L) ? null : qType.read(qptr, (qIsSelf ? idx : 0) * qSize);
                R inst_r = (rptr.address() == 0L) ? null : rType.read(rptr, (rIsSelf ? idx : 0) * rSize);
                S inst_s = (sptr.address() == 0L) ? null : sType.read(sptr, (sIsSelf ? idx : 0) * sSize);
                T inst_t = (tptr.address() == 0L) ? null : tType.read(tptr, (tIsSelf ? idx : 0) * tSize);
                U inst_u = (uptr.address() == 0L) ? null : uType.read(uptr, (uIsSelf ? idx : 0) * uSize);
                V inst_v = (vptr.address() == 0L) ? null : vType.read(vptr, (vIsSelf ? idx : 0) * vSize);

                callback.accept(
                        inst_a, inst_b, inst_c, inst_d, inst_e,
                        inst_f, inst_g, inst_h, inst_i, inst_j,
                        inst_k, inst_l, inst_m, inst_n, inst_o,
                        inst_p, inst_q, inst_r, inst_s, inst_t,
                        inst_u, inst_v
                );
            }
        }, world.arena());
        // The callback must be set on the descriptor before build, because build creates the
        // observer from this descriptor.
        ecs_observer_desc_t.callback(this.desc, cb);

        return this.build();
    }
}
