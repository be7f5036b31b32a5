package io.github.meltevan.flecs;
import java.lang.foreign.MemorySegment;

/**
 * Base for observer builders. It turns a typed per-row callback into a native iterator action,
 * stores that action in desc, and then builds the observer.
 */
public abstract class ObserverBuilderBase extends QueryTermBuilder<ObserverBuilder> {
    /**
     * Native observer descriptor. The methods below write the callback stub into it just before
     * calling build().
     */
    protected final MemorySegment desc;

    /**
     * Registers an observer over 16 terms. For each matched row the callback gets one component
     * view per term, each pointing at that row's data in native memory. Returns the built
     * observer.
     */
    public <
            A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P,
            VA extends ComponentView,
            VB extends ComponentView,
            VC extends ComponentView,
            VD extends ComponentView,
            VE extends ComponentView,
            VF extends ComponentView,
            VG extends ComponentView,
            VH extends ComponentView,
            VI extends ComponentView,
            VJ extends ComponentView,
            VK extends ComponentView,
            VL extends ComponentView,
            VM extends ComponentView,
            VN extends ComponentView,
            VO extends ComponentView,
            VP extends ComponentView
            > Observer eachView(
            Class<A> aClass, Class<B> bClass, Class<C> cClass, Class<D> dClass, Class<E> eClass,
            Class<F> fClass, Class<G> gClass, Class<H> hClass, Class<I> iClass, Class<J> jClass,
            Class<K> kClass, Class<L> lClass, Class<M> mClass, Class<N> nClass, Class<O> oClass,
            Class<P> pClass,
            ComponentView16WithIterCallback<VA, VB, VC, VD, VE, VF, VG, VH, VI, VJ, VK, VL, VM, VN, VO, VP> callback) {

        // Component lookups happen once, at registration, not on every event.
        Component<?> rawAComponent = this.world.componentRegistry().getComponent(aClass);
        Component<?> rawBComponent = this.world.componentRegistry().getComponent(bClass);
        Component<?> rawCComponent = this.world.componentRegistry().getComponent(cClass);
        Component<?> rawDComponent = this.world.componentRegistry().getComponent(dClass);
        Component<?> rawEComponent = this.world.componentRegistry().getComponent(eClass);
        Component<?> rawFComponent = this.world.componentRegistry().getComponent(fClass);
        Component<?> rawGComponent = this.world.componentRegistry().getComponent(gClass);
        Component<?> rawHComponent = this.world.componentRegistry().getComponent(hClass);
        Component<?> rawIComponent = this.world.componentRegistry().getComponent(iClass);
        Component<?> rawJComponent = this.world.componentRegistry().getComponent(jClass);
        Component<?> rawKComponent = this.world.componentRegistry().getComponent(kClass);
        Component<?> rawLComponent = this.world.componentRegistry().getComponent(lClass);
        Component<?> rawMComponent = this.world.componentRegistry().getComponent(mClass);
        Component<?> rawNComponent = this.world.componentRegistry().getComponent(nClass);
        Component<?> rawOComponent = this.world.componentRegistry().getComponent(oClass);
        Component<?> rawPComponent = this.world.componentRegistry().getComponent(pClass);

        // Sizes are read once, when the observer is registered, and captured by the lambda, so no
        // registry lookup happens per event.
        long aSize = rawAComponent.size();
        long bSize = rawBComponent.size();
        long cSize = rawCComponent.size();
        long dSize = rawDComponent.size();
        long eSize = rawEComponent.size();
        long fSize = rawFComponent.size();
        long gSize = rawGComponent.size();
        long hSize = rawHComponent.size();
        long iSize = rawIComponent.size();
        long jSize = rawJComponent.size();
        long kSize = rawKComponent.size();
        long lSize = rawLComponent.size();
        long mSize = rawMComponent.size();
        long nSize = rawNComponent.size();
        long oSize = rawOComponent.size();
        long pSize = rawPComponent.size();

        // The stub is allocated in the world arena, so it stays callable only while that arena is
        // open. Each call to this method allocates a new stub.
        MemorySegment actionStub = ecs_iter_action_t.allocate(
                (iter) -> {
                    // Every view below is acquired inside this enter/exit bracket.
                    this.world.viewCache().enterIteration();
                    try {
                        // The casts are unchecked because VA erases to ComponentView. A view of
                        // the wrong type only fails with ClassCastException where the callback
                        // uses it.
                        VA aView = (VA) this.world.viewCache().acquireComponentMutView(aClass);
                        VB bView = (VB) this.world.viewCache().acquireComponentMutView(bClass);
                        VC cView = (VC) this.world.viewCache().acquireComponentMutView(cClass);
                        VD dView = (VD) this.world.viewCache().acquireComponentMutView(dClass);
                        VE eView = (VE) this.world.viewCache().acquireComponentMutView(eClass);
                        VF fView = (VF) this.world.viewCache().acquireComponentMutView(fClass);
                        VG gView = (VG) this.world.viewCache().acquireComponentMutView(gClass);
                        VH hView = (VH) this.world.viewCache().acquireComponentMutView(hClass);
                        VI iView = (VI) this.world.viewCache().acquireComponentMutView(iClass);
                        VJ jView = (VJ) this.world.viewCache().acquireComponentMutView(jClass);
                        VK kView = (VK) this.world.viewCache().acquireComponentMutView(kClass);
                        VL lView = (VL) this.world.viewCache().acquireComponentMutView(lClass);
                        VM mView = (VM) this.world.viewCache().acquireComponentMutView(mClass);
                        VN nView = (VN) this.world.viewCache().acquireComponentMutView(nClass);
                        VO oView = (VO) this.world.viewCache().acquireComponentMutView(oClass);
                        VP pView = (VP) this.world.viewCache().acquireComponentMutView(pClass);

                        // One Iter wrapper serves every row of this invocation. Rows are told
                        // apart only by rowIdx.
                        Iter iterObj = this.iterFor(iter);

                        // The byte argument is the field position, so the n-th class argument must
                        // describe the n-th term of the observer. The cursor starts at row 0 of
                        // that field.
                        long aCursor = flecs_h.ecs_field_w_size(iter, aSize, (byte) 0).address();
                        long bCursor = flecs_h.ecs_field_w_size(iter, bSize, (byte) 1).address();
                        long cCursor = flecs_h.ecs_field_w_size(iter, cSize, (byte) 2).address();
                        long dCursor = flecs_h.ecs_field_w_size(iter, dSize, (byte) 3).address();
                        long eCursor = flecs_h.ecs_field_w_size(iter, eSize, (byte) 4).address();
                        long fCursor = flecs_h.ecs_field_w_size(iter, fSize, (byte) 5).address();
                        // Sixteen fields are fetched in term order. Reordering these calls changes
                        // nothing, but changing an index detaches a view from its term.
                        long gCursor = flecs_h.ecs_field_w_size(iter, gSize, (byte) 6).address();
                        long hCursor = flecs_h.ecs_field_w_size(iter, hSize, (byte) 7).address();
                        long iCursor = flecs_h.ecs_field_w_size(iter, iSize, (byte) 8).address();
                        long jCursor = flecs_h.ecs_field_w_size(iter, jSize, (byte) 9).address();
                        long kCursor = flecs_h.ecs_field_w_size(iter, kSize, (byte) 10).address();
                        long lCursor = flecs_h.ecs_field_w_size(iter, lSize, (byte) 11).address();
                        long mCursor = flecs_h.ecs_field_w_size(iter, mSize, (byte) 12).address();
                        long nCursor = flecs_h.ecs_field_w_size(iter, nSize, (byte) 13).address();
                        long oCursor = flecs_h.ecs_field_w_size(iter, oSize, (byte) 14).address();
                        long pCursor = flecs_h.ecs_field_w_size(iter, pSize, (byte) 15).address();

                        // When count is 0 the loop body never runs, so the callback is not invoked
                        // for this event.
                        int count = ecs_iter_t.count(iter);

                        // A field that is not self has one value shared by every row of this
                        // event.
                        boolean aIsSelf = flecs_h.ecs_field_is_self(iter, (byte) 0);
                        boolean bIsSelf = flecs_h.ecs_field_is_self(iter, (byte) 1);
                        boolean cIsSelf = flecs_h.ecs_field_is_self(iter, (byte) 2);
                        boolean dIsSelf = flecs_h.ecs_field_is_self(iter, (byte) 3);
                        boolean eIsSelf = flecs_h.ecs_field_is_self(iter, (byte) 4);
                        boolean fIsSelf = flecs_h.ecs_field_is_self(iter, (byte) 5);
                        boolean gIsSelf = flecs_h.ecs_field_is_self(iter, (byte) 6);
                        boolean hIsSelf = flecs_h.ecs_field_is_self(iter, (byte) 7);
                        boolean iIsSelf = flecs_h.ecs_field_is_self(iter, (byte) 8);
                        boolean jIsSelf = flecs_h.ecs_field_is_self(iter, (byte) 9);
                        boolean kIsSelf = flecs_h.ecs_field_is_self(iter, (byte) 10);
                        boolean lIsSelf = flecs_h.ecs_field_is_self(iter, (byte) 11);
                        boolean mIsSelf = flecs_h.ecs_field_is_self(iter, (byte) 12);
                        boolean nIsSelf = flecs_h.ecs_field_is_self(iter, (byte) 13);
                        boolean oIsSelf = flecs_h.ecs_field_is_self(iter, (byte) 14);
                        boolean pIsSelf = flecs_h.ecs_field_is_self(iter, (byte) 15);

                        // Fields not owned by the matched entities point at a single value and never advance
                        long aStep = aIsSelf ? aSize : 0;
                        long bStep = bIsSelf ? bSize : 0;
                        long cStep = cIsSelf ? cSize : 0;
                        long dStep = dIsSelf ? dSize : 0;
                        long eStep = eIsSelf ? eSize : 0;
                        long fStep = fIsSelf ? fSize : 0;
                        long gStep = gIsSelf ? gSize : 0;
                        long hStep = hIsSelf ? hSize : 0;
                        long iStep = iIsSelf ? iSize : 0;
                        long jStep = jIsSelf ? jSize : 0;
                        long kStep = kIsSelf ? kSize : 0;
                        long lStep = lIsSelf ? lSize : 0;
                        long mStep = mIsSelf ? mSize : 0;
                        long nStep = nIsSelf ? nSize : 0;
                        long oStep = oIsSelf ? oSize : 0;
                        long pStep = pIsSelf ? pSize : 0;

                        // Shared fields are bound once, before the loop. Their step is 0, so their
                        // cursor never moves and every row sees the same value.
                        if (!aIsSelf) aView.setBaseAddress(aCursor);
                        if (!bIsSelf) bView.setBaseAddress(bCursor);
                        if (!cIsSelf) cView.setBaseAddress(cCursor);
                        if (!dIsSelf) dView.setBaseAddress(dCursor);
                        if (!eIsSelf) eView.setBaseAddress(eCursor);
                        if (!fIsSelf) fView.setBaseAddress(fCursor);
                        if (!gIsSelf) gView.setBaseAddress(gCursor);
                        if (!hIsSelf) hView.setBaseAddress(hCursor);
                        if (!iIsSelf) iView.setBaseAddress(iCursor);
                        if (!jIsSelf) jView.setBaseAddress(jCursor);
                        if (!kIsSelf) kView.setBaseAddress(kCursor);
                        if (!lIsSelf) lView.setBaseAddress(lCursor);
                        if (!mIsSelf) mView.setBaseAddress(mCursor);
                        if (!nIsSelf) nView.setBaseAddress(nCursor);
                        if (!oIsSelf) oView.setBaseAddress(oCursor);
                        if (!pIsSelf) pView.setBaseAddress(pCursor);

                        // The same view objects are reused for every row. Self fields get a new
                        // base address before each callback, so a view kept after the callback
                        // returns will point at a later row by the time it is read.
                        for (int rowIdx = 0; rowIdx < count; rowIdx++) {
                            if (aIsSelf) aView.setBaseAddress(aCursor);
                            if (bIsSelf) bView.setBaseAddress(bCursor);
                            if (cIsSelf) cView.setBaseAddress(cCursor);
                            if (dIsSelf) dView.setBaseAddress(dCursor);
                            if (eIsSelf) eView.setBaseAddress(eCursor);
                            if (fIsSelf) fView.setBaseAddress(fCursor);
                            if (gIsSelf) gView.setBaseAddress(gCursor);
                            if (hIsSelf) hView.setBaseAddress(hCursor);
                            if (iIsSelf) iView.setBaseAddress(iCursor);
                            if (jIsSelf) jView.setBaseAddress(jCursor);
                            if (kIsSelf) kView.setBaseAddress(kCursor);
                            if (lIsSelf) lView.setBaseAddress(lCursor);
                            if (mIsSelf) mView.setBaseAddress(mCursor);
                            if (nIsSelf) nView.setBaseAddress(nCursor);
                            if (oIsSelf) oView.setBaseAddress(oCursor);
                            if (pIsSelf) pView.setBaseAddress(pCursor);

                            // The callback gets the live views and the row index. Anything it
                            // needs beyond the current row has to be read before it returns.
                            callback.accept(iterObj, rowIdx, aView, bView, cView, dView, eView, fView, gView, hView,
                                    iView, jView, kView, lView, mView, nView, oView, pView);

                            // Advance each self cursor by one element. For a 16-byte component,
                            // rows 0, 1 and 2 are at base, base+16 and base+32. Shared cursors add
                            // 0 and stay put.
                            aCursor += aStep;
                            bCursor += bStep;
                            cCursor += cStep;
                            dCursor += dStep;
                            eCursor += eStep;
                            fCursor += fStep;
                            gCursor += gStep;
                            hCursor += hStep;
                            iCursor += iStep;
                            jCursor += jStep;
                            kCursor += kStep;
                            lCursor += lStep;
                            mCursor += mStep;
                            nCursor += nStep;
                            oCursor += oStep;
                            pCursor += pStep;
                        }
                    } finally {
                        // This runs even when the callback throws, so every enterIteration is
                        // matched by exactly one exitIteration.
                        this.world.viewCache().exitIteration();
                    }
                },
                this.world.arena()
        );

        // The callback has to be in the descriptor before build() is called. Calling this method
        // again on the same builder overwrites the previously stored callback.
        ecs_observer_desc_t.callback(this.desc, actionStub);

        return this.build();
    }

    /**
     * Registers an observer over 17 terms. For each row the callback receives one value per term,
     * produced by Component.read, in the order of the class arguments.
     */
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q> Observer each(
            Class<A> aClass, Class<B> bClass, Class<C> cClass, Class<D> dClass, Class<E> eClass,
            Class<F> fClass, Class<G> gClass, Class<H> hClass, Class<I> iClass, Class<J> jClass,
            Class<K> kClass, Class<L> lClass, Class<M> mClass, Class<N> nClass, Class<O> oClass,
            Class<P> pClass, Class<Q> qClass,
            Component17Callback<A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q> callback) {

        // Typed components are kept so that read() returns the declared Java type for each
        // argument.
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

        // Sizes are captured at registration and used both to fetch each field and to compute each
        // row's offset.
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

        MemorySegment actionStub = ecs_iter_action_t.allocate(
                (iter) -> {
                    // Field pointers are fetched once per event. The byte index must follow the
                    // term order of the class arguments.
                    MemorySegment aPtr = flecs_h.ecs_field_w_size(iter, aSize, (byte) 0);
                    MemorySegment bPtr = flecs_h.ecs_field_w_size(iter, bSize, (byte) 1);
                    MemorySegment cPtr = flecs_h.ecs_field_w_size(iter, cSize, (byte) 2);
                    MemorySegment dPtr = flecs_h.ecs_field_w_size(iter, dSize, (byte) 3);
                    MemorySegment ePtr = flecs_h.ecs_field_w_size(iter, eSize, (byte) 4);
                    MemorySegment fPtr = flecs_h.ecs_field_w_size(iter, fSize, (byte) 5);
                    MemorySegment gPtr = flecs_h.ecs_field_w_size(iter, gSize, (byte) 6);
                    MemorySegment hPtr = flecs_h.ecs_field_w_size(iter, hSize, (byte) 7);
                    MemorySegment iPtr = flecs_h.ecs_field_w_size(iter, iSize, (byte) 8);
                    MemorySegment jPtr = flecs_h.ecs_field_w_size(iter, jSize, (byte) 9);
                    MemorySegment kPtr = flecs_h.ecs_field_w_size(iter, kSize, (byte) 10);
                    MemorySegment lPtr = flecs_h.ecs_field_w_size(iter, lSize, (byte) 11);
                    MemorySegment mPtr = flecs_h.ecs_field_w_size(iter, mSize, (byte) 12);
                    MemorySegment nPtr = flecs_h.ecs_field_w_size(iter, nSize, (byte) 13);
                    MemorySegment oPtr = flecs_h.ecs_field_w_size(iter, oSize, (byte) 14);
                    MemorySegment pPtr = flecs_h.ecs_field_w_size(iter, pSize, (byte) 15);
                    MemorySegment qPtr = flecs_h.ecs_field_w_size(iter, qSize, (byte) 16);

                    int count = ecs_iter_t.count(iter);

                    // Without a table the callback still runs once
                    if (count == 0) {
                        if (ecs_iter_t.table(iter).address() == 0) {
                            // A present but empty table leaves count at 0, and then the callback
                            // does not run. With the forced count of 1, self fields are read at
                            // offset 0.
                            count = 1;
                        }
                    }

                    // Self flags decide whether a field advances per row or stays at its single
                    // value for the whole event.
                    boolean aIsSelf = flecs_h.ecs_field_is_self(iter, (byte) 0);
                    boolean bIsSelf = flecs_h.ecs_field_is_self(iter, (byte) 1);
                    boolean cIsSelf = flecs_h.ecs_field_is_self(iter, (byte) 2);
                    boolean dIsSelf = flecs_h.ecs_field_is_self(iter, (byte) 3);
                    boolean eIsSelf = flecs_h.ecs_field_is_self(iter, (byte) 4);
                    boolean fIsSelf = flecs_h.ecs_field_is_self(iter, (byte) 5);
                    boolean gIsSelf = flecs_h.ecs_field_is_self(iter, (byte) 6);
                    boolean hIsSelf = flecs_h.ecs_field_is_self(iter, (byte) 7);
                    boolean iIsSelf = flecs_h.ecs_field_is_self(iter, (byte) 8);
                    boolean jIsSelf = flecs_h.ecs_field_is_self(iter, (byte) 9);
                    boolean kIsSelf = flecs_h.ecs_field_is_self(iter, (byte) 10);
                    boolean lIsSelf = flecs_h.ecs_field_is_self(iter, (byte) 11);
                    boolean mIsSelf = flecs_h.ecs_field_is_self(iter, (byte) 12);
                    boolean nIsSelf = flecs_h.ecs_field_is_self(iter, (byte) 13);
                    boolean oIsSelf = flecs_h.ecs_field_is_self(iter, (byte) 14);
                    boolean pIsSelf = flecs_h.ecs_field_is_self(iter, (byte) 15);
                    boolean qIsSelf = flecs_h.ecs_field_is_self(iter, (byte) 16);

                    // Iterates rows in table order, from 0 to count - 1.
                    for (int i = 0; i < count; i++) {
                        // A field whose pointer has address 0 is passed to the callback as null.
                        // Self fields read row i, while shared fields always read offset 0. The
                        // offset is computed in long, so row 3 of a 24-byte component sits at 72
                        // without int overflow.
                        A a = (aPtr.address() == 0) ? null : aComponent.read(aPtr, (aIsSelf ? i : 0) * aSize);
                        B b = (bPtr.address() == 0) ? null : bComponent.read(bPtr, (bIsSelf ? i : 0) * bSize);
                        C c = (cPtr.address() == 0) ? null : cComponent.read(cPtr, (cIsSelf ? i : 0) * cSize);
                        D d = (dPtr.address() == 0) ? null : dComponent.read(dPtr, (dIsSelf ? i : 0) * dSize);
                        E e = (ePtr.address() == 0) ? null : eComponent.read(ePtr, (eIsSelf ? i : 0) * eSize);
                        F f = (fPtr.address() == 0) ? null : fComponent.read(fPtr, (fIsSelf ? i : 0) * fSize);
                        G g = (gPtr.address() == 0) ? null : gComponent.read(gPtr, (gIsSelf ? i : 0) * gSize);
                        H h = (hPtr.address() == 0) ? null : hComponent.read(hPtr, (hIsSelf ? i : 0) * hSize);
                        I iCom = (iPtr.address() == 0) ? null : iComponent.read(iPtr, (iIsSelf ? i : 0) * iSize);
                        J j = (jPtr.address() == 0) ? null : jComponent.read(jPtr, (jIsSelf ? i : 0) * jSize);
                        K k = (kPtr.address() == 0) ? null : kComponent.read(kPtr, (kIsSelf ? i : 0) * kSize);
                        L l = (lPtr.address() == 0) ? null : lComponent.read(lPtr, (lIsSelf ? i : 0) * lSize);
                        M m = (mPtr.address() == 0) ? null : mComponent.read(mPtr, (mIsSelf ? i : 0) * mSize);
                        N n = (nPtr.address() == 0) ? null : nComponent.read(nPtr, (nIsSelf ? i : 0) * nSize);
                        O o = (oPtr.address() == 0) ? null : oComponent.read(oPtr, (oIsSelf ? i : 0) * oSize);
                        P p = (pPtr.address() == 0) ? null : pComponent.read(pPtr, (pIsSelf ? i : 0) * pSize);
                        Q q = (qPtr.address() == 0) ? null : qComponent.read(qPtr, (qIsSelf ? i : 0) * qSize);

                        // Values are read fresh for every row before the callback runs. Nothing is
                        // written back to the fields after it returns.
                        callback.accept(a, b, c, d, e, f, g, h, iCom, j, k, l, m, n, o, p, q);
                    }
                },
                this.world.arena()
        );

        // Stores the stub in the descriptor. build() then registers the observer with this
        // callback.
        ecs_observer_desc_t.callback(this.desc, actionStub);

        return this.build();
    }

}
