package io.github.meltevan.flecs;
import java.lang.foreign.MemorySegment;

public abstract class SystemBuilderBase extends QueryTermBuilder<SystemBuilder> {
    protected final MemorySegment desc;

    /**
     * Builds a system whose run action invokes the callback for each entity matching the twenty
     * components. This version passes an Iter object allowing access to iteration/entity metadata.
     * A component whose field has no data is passed as null.
     *
     * @param callback The callback to execute for each entity.
     * @return A FlecsSystem proxy representing the constructed system entity.
     */
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T> FlecsSystem each(Class<A> aClass, Class<B> bClass, Class<C> cClass, Class<D> dClass, Class<E> eClass, Class<F> fClass, Class<G> gClass, Class<H> hClass, Class<I> iClass, Class<J> jClass, Class<K> kClass, Class<L> lClass, Class<M> mClass, Class<N> nClass, Class<O> oClass, Class<P> pClass, Class<Q> qClass, Class<R> rClass, Class<S> sClass, Class<T> tClass, Component20WithIterCallback<A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T> callback) {
        Component<A> aComponent = this.world.componentRegistry().getComponent(aClass);
        Component<B> bComponent = this.world.componentRegistry().getComponent(bClass);
        Component<C> cComponent = this.world.componentRegistry().getComponent(cClass);
        Component<D> dComponent = this.world.componentRegistry().getComponent(dClass);
        Component<E> eComponent = this.world.componentRegistry().getComponent(eClass);
        Component<F> fComponent = this.world.componentRegistry().getComponent(fClass);
        Component<G> gComponent = this.world.componentRegistry().getComponent(gClass);
        Component<H> hComponent = this.world.componentRegistry().getComponent(hClass);
        Component<I> iComponent = this.world.componentRegistry().getComponent(iClass);
        Component<J> jComponent = this.world.componentRegistry().getComponent(jClass);
        Component<K> kComponent = this.world.componentRegistry().getComponent(kClass);
        Component<L> lComponent = this.world.componentRegistry().getComponent(lClass);
        Component<M> mComponent = this.world.componentRegistry().getComponent(mClass);
        Component<N> nComponent = this.world.componentRegistry().getComponent(nClass);
        Component<O> oComponent = this.world.componentRegistry().getComponent(oClass);
        Component<P> pComponent = this.world.componentRegistry().getComponent(pClass);
        Component<Q> qComponent = this.world.componentRegistry().getComponent(qClass);
        Component<R> rComponent = this.world.componentRegistry().getComponent(rClass);
        Component<S> sComponent = this.world.componentRegistry().getComponent(sClass);
        Component<T> tComponent = this.world.componentRegistry().getComponent(tClass);

        long aSize = aComponent.size();
        long bSize = bComponent.size();
        long cSize = cComponent.size();
        long dSize = dComponent.size();
        long eSize = eComponent.size();
        long fSize = fComponent.size();
        long gSize = gComponent.size();
        long hSize = hComponent.size();
        long iSize = iComponent.size();
        long jSize = jComponent.size();
        long kSize = kComponent.size();
        long lSize = lComponent.size();
        long mSize = mComponent.size();
        long nSize = nComponent.size();
        long oSize = oComponent.size();
        long pSize = pComponent.size();
        long qSize = qComponent.size();
        long rSize = rComponent.size();
        long sSize = sComponent.size();
        long tSize = tComponent.size();

        // The upcall stub is allocated in the world's arena, so it stays valid as long as that
        // arena does. It captures the twenty components and sizes resolved above.
        MemorySegment wrappedCallback = ecs_run_action_t.allocate(it -> {
            // A run action must drive the iterator itself. This loop advances batch by batch until
            // ecs_iter_next returns false, and each batch is a set of rows with a common layout.
            while (flecs_h.ecs_iter_next(it)) {
                // One Iter is obtained per batch and passed unchanged to every row of that batch.
                Iter iter = iterFor(it);
                // Field N is paired with the Nth class argument. The size passed must match that
                // component's size, and the field's data is read with that same size as the
                // stride.
                MemorySegment aData = flecs_h.ecs_field_w_size(it, aSize, (byte) 0);
                MemorySegment bData = flecs_h.ecs_field_w_size(it, bSize, (byte) 1);
                MemorySegment cData = flecs_h.ecs_field_w_size(it, cSize, (byte) 2);
                MemorySegment dData = flecs_h.ecs_field_w_size(it, dSize, (byte) 3);
                MemorySegment eData = flecs_h.ecs_field_w_size(it, eSize, (byte) 4);
                MemorySegment fData = flecs_h.ecs_field_w_size(it, fSize, (byte) 5);
                MemorySegment gData = flecs_h.ecs_field_w_size(it, gSize, (byte) 6);
                MemorySegment hData = flecs_h.ecs_field_w_size(it, hSize, (byte) 7);
                MemorySegment iData = flecs_h.ecs_field_w_size(it, iSize, (byte) 8);
                MemorySegment jData = flecs_h.ecs_field_w_size(it, jSize, (byte) 9);
                MemorySegment kData = flecs_h.ecs_field_w_size(it, kSize, (byte) 10);
                MemorySegment lData = flecs_h.ecs_field_w_size(it, lSize, (byte) 11);
                MemorySegment mData = flecs_h.ecs_field_w_size(it, mSize, (byte) 12);
                MemorySegment nData = flecs_h.ecs_field_w_size(it, nSize, (byte) 13);
                MemorySegment oData = flecs_h.ecs_field_w_size(it, oSize, (byte) 14);
                MemorySegment pData = flecs_h.ecs_field_w_size(it, pSize, (byte) 15);
                MemorySegment qData = flecs_h.ecs_field_w_size(it, qSize, (byte) 16);
                MemorySegment rData = flecs_h.ecs_field_w_size(it, rSize, (byte) 17);
                MemorySegment sData = flecs_h.ecs_field_w_size(it, sSize, (byte) 18);
                MemorySegment tData = flecs_h.ecs_field_w_size(it, tSize, (byte) 19);

                // This is the row count of the current batch. A batch with zero rows skips the
                // inner loop entirely.
                int count = ecs_iter_t.count(it);

                // These flags are fixed for the whole batch. A field that is not self-owned holds
                // a single value shared by every row, rather than one value per row.
                boolean aIsSelf = flecs_h.ecs_field_is_self(it, (byte) 0);
                boolean bIsSelf = flecs_h.ecs_field_is_self(it, (byte) 1);
                boolean cIsSelf = flecs_h.ecs_field_is_self(it, (byte) 2);
                boolean dIsSelf = flecs_h.ecs_field_is_self(it, (byte) 3);
                boolean eIsSelf = flecs_h.ecs_field_is_self(it, (byte) 4);
                boolean fIsSelf = flecs_h.ecs_field_is_self(it, (byte) 5);
                boolean gIsSelf = flecs_h.ecs_field_is_self(it, (byte) 6);
                boolean hIsSelf = flecs_h.ecs_field_is_self(it, (byte) 7);
                boolean iIsSelf = flecs_h.ecs_field_is_self(it, (byte) 8);
                boolean jIsSelf = flecs_h.ecs_field_is_self(it, (byte) 9);
                boolean kIsSelf = flecs_h.ecs_field_is_self(it, (byte) 10);
                boolean lIsSelf = flecs_h.ecs_field_is_self(it, (byte) 11);
                boolean mIsSelf = flecs_h.ecs_field_is_self(it, (byte) 12);
                boolean nIsSelf = flecs_h.ecs_field_is_self(it, (byte) 13);
                boolean oIsSelf = flecs_h.ecs_field_is_self(it, (byte) 14);
                boolean pIsSelf = flecs_h.ecs_field_is_self(it, (byte) 15);
                boolean qIsSelf = flecs_h.ecs_field_is_self(it, (byte) 16);
                boolean rIsSelf = flecs_h.ecs_field_is_self(it, (byte) 17);
                boolean sIsSelf = flecs_h.ecs_field_is_self(it, (byte) 18);
                boolean tIsSelf = flecs_h.ecs_field_is_self(it, (byte) 19);

                for (int i = 0; i < count; i++) {
                    // A zero address means the field has no data for this batch, so the callback
                    // receives null. Otherwise the offset is row times size for self fields, and
                    // always 0 for shared ones. For example, with a 12-byte component at row 3, a
                    // self field is read at offset 36 and a shared field at offset 0. The int
                    // index is widened to long before the multiply, so the offset cannot overflow
                    // as an int.
                    A a = aData.address() == 0 ? null : aComponent.read(aData, (aIsSelf ? i : 0) * aSize);
                    B b = bData.address() == 0 ? null : bComponent.read(bData, (bIsSelf ? i : 0) * bSize);
                    C c = cData.address() == 0 ? null : cComponent.read(cData, (cIsSelf ? i : 0) * cSize);
                    D d = dData.address() == 0 ? null : dComponent.read(dData, (dIsSelf ? i : 0) * dSize);
                    E e = eData.address() == 0 ? null : eComponent.read(eData, (eIsSelf ? i : 0) * eSize);
                    F f = fData.address() == 0 ? null : fComponent.read(fData, (fIsSelf ? i : 0) * fSize);
                    G g = gData.address() == 0 ? null : gComponent.read(gData, (gIsSelf ? i : 0) * gSize);
                    H h = hData.address() == 0 ? null : hComponent.read(hData, (hIsSelf ? i : 0) * hSize);
                    // This variable is named i2 because i is already the row index.
                    I i2 = iData.address() == 0 ? null : iComponent.read(iData, (iIsSelf ? i : 0) * iSize);
                    J j = jData.address() == 0 ? null : jComponent.read(jData, (jIsSelf ? i : 0) * jSize);
                    K k = kData.address() == 0 ? null : kComponent.read(kData, (kIsSelf ? i : 0) * kSize);
                    L l = lData.address() == 0 ? null : lComponent.read(lData, (lIsSelf ? i : 0) * lSize);
                    M m = mData.address() == 0 ? null : mComponent.read(mData, (mIsSelf ? i : 0) * mSize);
                    N n = nData.address() == 0 ? null : nComponent.read(nData, (nIsSelf ? i : 0) * nSize);
                    O o = oData.address() == 0 ? null : oComponent.read(oData, (oIsSelf ? i : 0) * oSize);
                    P p = pData.address() == 0 ? null : pComponent.read(pData, (pIsSelf ? i : 0) * pSize);
                    Q q = qData.address() == 0 ? null : qComponent.read(qData, (qIsSelf ? i : 0) * qSize);
                    R r = rData.address() == 0 ? null : rComponent.read(rData, (rIsSelf ? i : 0) * rSize);
                    S s = sData.address() == 0 ? null : sComponent.read(sData, (sIsSelf ? i : 0) * sSize);
                    T t = tData.address() == 0 ? null : tComponent.read(tData, (tIsSelf ? i : 0) * tSize);

                    // The second argument is the row index within the current batch, not an entity
                    // id.
                    callback.accept(iter, i, a, b, c, d, e, f, g, h, i2, j, k, l, m, n, o, p, q, r, s, t);
                }
            }
        }, this.world.arena());

        // The run action has to be stored in the descriptor before build() reads it.
        ecs_system_desc_t.run(this.desc, wrappedCallback);
        return this.build();
    }
}
