package io.github.meltevan.flecs;
import java.lang.foreign.MemorySegment;

public abstract class SystemBuilderBase extends QueryTermBuilder<SystemBuilder> {

    protected final MemorySegment desc;

    /**
     * Builds a system over 25 components whose callback runs once per matched row. Argument order
     * fixes field order: classA is read from field 0 and classY from field 24.
     */
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X, Y> FlecsSystem each(
            Class<A> classA, Class<B> classB, Class<C> classC, Class<D> classD, Class<E> classE,
            Class<F> classF, Class<G> classG, Class<H> classH, Class<I> classI, Class<J> classJ,
            Class<K> classK, Class<L> classL, Class<M> classM, Class<N> classN, Class<O> classO,
            Class<P> classP, Class<Q> classQ, Class<R> classR, Class<S> classS, Class<T> classT,
            Class<U> classU, Class<V> classV, Class<W> classW, Class<X> classX, Class<Y> classY,
            Component25Callback<A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X, Y> callback) {

        // Components and their sizes are resolved once, when the system is built, so the native
        // callback does no registry lookups on each run.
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
        Component<W> compW = this.world.componentRegistry().getComponent(classW);
        Component<X> compX = this.world.componentRegistry().getComponent(classX);
        Component<Y> compY = this.world.componentRegistry().getComponent(classY);

        // The sizes are copied into locals so the lambda captures plain values instead of the
        // Component objects' methods.
        long aSize = compA.size();
        long bSize = compB.size();
        long cSize = compC.size();
        long dSize = compD.size();
        long eSize = compE.size();
        long fSize = compF.size();
        long gSize = compG.size();
        long hSize = compH.size();
        long iSize = compI.size();
        long jSize = compJ.size();
        long kSize = compK.size();
        long lSize = compL.size();
        long mSize = compM.size();
        long nSize = compN.size();
        long oSize = compO.size();
        long pSize = compP.size();
        long qSize = compQ.size();
        long rSize = compR.size();
        long sSize = compS.size();
        long tSize = compT.size();
        long uSize = compU.size();
        long vSize = compV.size();
        long wSize = compW.size();
        long xSize = compX.size();
        long ySize = compY.size();

        // The stub is allocated in the world's arena, so it stays valid for as long as that arena
        // lives.
        MemorySegment systemStub = ecs_run_action_t.allocate(iterSegment -> {
            // As a run action, this callback drives iteration itself and must keep calling
            // ecs_iter_next until it returns false, one table result per pass.
            while (flecs_h.ecs_iter_next(iterSegment)) {

                // The field index is passed as a byte and must equal the argument's position. The
                // size lets flecs check the column against the Java layout.
                MemorySegment compASegment = flecs_h.ecs_field_w_size(iterSegment, aSize, (byte) 0);
                MemorySegment compBSegment = flecs_h.ecs_field_w_size(iterSegment, bSize, (byte) 1);
                MemorySegment compCSegment = flecs_h.ecs_field_w_size(iterSegment, cSize, (byte) 2);
                MemorySegment compDSegment = flecs_h.ecs_field_w_size(iterSegment, dSize, (byte) 3);
                MemorySegment compESegment = flecs_h.ecs_field_w_size(iterSegment, eSize, (byte) 4);
                MemorySegment compFSegment = flecs_h.ecs_field_w_size(iterSegment, fSize, (byte) 5);
                MemorySegment compGSegment = flecs_h.ecs_field_w_size(iterSegment, gSize, (byte) 6);
                MemorySegment compHSegment = flecs_h.ecs_field_w_size(iterSegment, hSize, (byte) 7);
                MemorySegment compISegment = flecs_h.ecs_field_w_size(iterSegment, iSize, (byte) 8);
                MemorySegment compJSegment = flecs_h.ecs_field_w_size(iterSegment, jSize, (byte) 9);
                MemorySegment compKSegment = flecs_h.ecs_field_w_size(iterSegment, kSize, (byte) 10);
                MemorySegment compLSegment = flecs_h.ecs_field_w_size(iterSegment, lSize, (byte) 11);
                MemorySegment compMSegment = flecs_h.ecs_field_w_size(iterSegment, mSize, (byte) 12);
                MemorySegment compNSegment = flecs_h.ecs_field_w_size(iterSegment, nSize, (byte) 13);
                MemorySegment compOSegment = flecs_h.ecs_field_w_size(iterSegment, oSize, (byte) 14);
                MemorySegment compPSegment = flecs_h.ecs_field_w_size(iterSegment, pSize, (byte) 15);
                MemorySegment compQSegment = flecs_h.ecs_field_w_size(iterSegment, qSize, (byte) 16);
                MemorySegment compRSegment = flecs_h.ecs_field_w_size(iterSegment, rSize, (byte) 17);
                MemorySegment compSSegment = flecs_h.ecs_field_w_size(iterSegment, sSize, (byte) 18);
                MemorySegment compTSegment = flecs_h.ecs_field_w_size(iterSegment, tSize, (byte) 19);
                MemorySegment compUSegment = flecs_h.ecs_field_w_size(iterSegment, uSize, (byte) 20);
                MemorySegment compVSegment = flecs_h.ecs_field_w_size(iterSegment, vSize, (byte) 21);
                MemorySegment compWSegment = flecs_h.ecs_field_w_size(iterSegment, wSize, (byte) 22);
                MemorySegment compXSegment = flecs_h.ecs_field_w_size(iterSegment, xSize, (byte) 23);
                MemorySegment compYSegment = flecs_h.ecs_field_w_size(iterSegment, ySize, (byte) 24);

                // When a result has no table and a count of zero, it is treated as one row.
                // Without this, a result that matches no entities would never reach the callback.
                int count = ecs_iter_t.count(iterSegment);
                if (count == 0 && ecs_iter_t.table(iterSegment).address() == 0) {
                    count = 1;
                }

                // Whether a field is self can change from one table result to the next, so it is
                // read again on each pass.
                boolean selfA = flecs_h.ecs_field_is_self(iterSegment, (byte) 0);
                boolean selfB = flecs_h.ecs_field_is_self(iterSegment, (byte) 1);
                boolean selfC = flecs_h.ecs_field_is_self(iterSegment, (byte) 2);
                boolean selfD = flecs_h.ecs_field_is_self(iterSegment, (byte) 3);
                boolean selfE = flecs_h.ecs_field_is_self(iterSegment, (byte) 4);
                boolean selfF = flecs_h.ecs_field_is_self(iterSegment, (byte) 5);
                boolean selfG = flecs_h.ecs_field_is_self(iterSegment, (byte) 6);
                boolean selfH = flecs_h.ecs_field_is_self(iterSegment, (byte) 7);
                boolean selfI = flecs_h.ecs_field_is_self(iterSegment, (byte) 8);
                boolean selfJ = flecs_h.ecs_field_is_self(iterSegment, (byte) 9);
                boolean selfK = flecs_h.ecs_field_is_self(iterSegment, (byte) 10);
                boolean selfL = flecs_h.ecs_field_is_self(iterSegment, (byte) 11);
                boolean selfM = flecs_h.ecs_field_is_self(iterSegment, (byte) 12);
                boolean selfN = flecs_h.ecs_field_is_self(iterSegment, (byte) 13);
                boolean selfO = flecs_h.ecs_field_is_self(iterSegment, (byte) 14);
                boolean selfP = flecs_h.ecs_field_is_self(iterSegment, (byte) 15);
                boolean selfQ = flecs_h.ecs_field_is_self(iterSegment, (byte) 16);
                boolean selfR = flecs_h.ecs_field_is_self(iterSegment, (byte) 17);
                boolean selfS = flecs_h.ecs_field_is_self(iterSegment, (byte) 18);
                boolean selfT = flecs_h.ecs_field_is_self(iterSegment, (byte) 19);
                boolean selfU = flecs_h.ecs_field_is_self(iterSegment, (byte) 20);
                boolean selfV = flecs_h.ecs_field_is_self(iterSegment, (byte) 21);
                boolean selfW = flecs_h.ecs_field_is_self(iterSegment, (byte) 22);
                boolean selfX = flecs_h.ecs_field_is_self(iterSegment, (byte) 23);
                boolean selfY = flecs_h.ecs_field_is_self(iterSegment, (byte) 24);

                // The row loop runs count times. For example, a table with 3 entities gives i = 0,
                // 1, 2, and a result with no table gives a single call with i = 0.
                for (int i = 0; i < count; i++) {
                    // A zero address means the field has no data for this result, and the callback
                    // gets null. A self field is read at i * size, so with a size of 8 row 2 is
                    // read at byte 16. A field that is not self is read at offset 0 for every row,
                    // so all rows see the same value.
                    A a = compASegment.address() == 0 ? null : compA.read(compASegment, i * (selfA ? aSize : 0));
                    B b = compBSegment.address() == 0 ? null : compB.read(compBSegment, i * (selfB ? bSize : 0));
                    C c = compCSegment.address() == 0 ? null : compC.read(compCSegment, i * (selfC ? cSize : 0));
                    D d = compDSegment.address() == 0 ? null : compD.read(compDSegment, i * (selfD ? dSize : 0));
                    E e = compESegment.address() == 0 ? null : compE.read(compESegment, i * (selfE ? eSize : 0));
                    F f = compFSegment.address() == 0 ? null : compF.read(compFSegment, i * (selfF ? fSize : 0));
                    G g = compGSegment.address() == 0 ? null : compG.read(compGSegment, i * (selfG ? gSize : 0));
                    H h = compHSegment.address() == 0 ? null : compH.read(compHSegment, i * (selfH ? hSize : 0));
                    I I = compISegment.address() == 0 ? null : compI.read(compISegment, i * (selfI ? iSize : 0));
                    J j = compJSegment.address() == 0 ? null : compJ.read(compJSegment, i * (selfJ ? jSize : 0));
                    K k = compKSegment.address() == 0 ? null : compK.read(compKSegment, i * (selfK ? kSize : 0));
                    L l = compLSegment.address() == 0 ? null : compL.read(compLSegment, i * (selfL ? lSize : 0));
                    M m = compMSegment.address() == 0 ? null : compM.read(compMSegment, i * (selfM ? mSize : 0));
                    N n = compNSegment.address() == 0 ? null : compN.read(compNSegment, i * (selfN ? nSize : 0));
                    O o = compOSegment.address() == 0 ? null : compO.read(compOSegment, i * (selfO ? oSize : 0));
                    P p = compPSegment.address() == 0 ? null : compP.read(compPSegment, i * (selfP ? pSize : 0));
                    Q q = compQSegment.address() == 0 ? null : compQ.read(compQSegment, i * (selfQ ? qSize : 0));
                    R r = compRSegment.address() == 0 ? null : compR.read(compRSegment, i * (selfR ? rSize : 0));
                    S s = compSSegment.address() == 0 ? null : compS.read(compSSegment, i * (selfS ? sSize : 0));
                    T t = compTSegment.address() == 0 ? null : compT.read(compTSegment, i * (selfT ? tSize : 0));
                    U u = compUSegment.address() == 0 ? null : compU.read(compUSegment, i * (selfU ? uSize : 0));
                    V v = compVSegment.address() == 0 ? null : compV.read(compVSegment, i * (selfV ? vSize : 0));
                    W w = compWSegment.address() == 0 ? null : compW.read(compWSegment, i * (selfW ? wSize : 0));
                    X x = compXSegment.address() == 0 ? null : compX.read(compXSegment, i * (selfX ? xSize : 0));
                    Y y = compYSegment.address() == 0 ? null : compY.read(compYSegment, i * (selfY ? ySize : 0));

                    // The callback runs once per row, in row order, and takes exactly one value or
                    // null for each of the 25 fields.
                    callback.accept(a, b, c, d, e, f, g, h, I, j, k, l, m, n, o, p, q, r, s, t, u, v, w, x, y);
                }
            }
        }, this.world.arena());
        // The run action must be stored in the descriptor before build() so that the system is
        // created with it.
        ecs_system_desc_t.run(this.desc, systemStub);
        return this.build();
    }
}
