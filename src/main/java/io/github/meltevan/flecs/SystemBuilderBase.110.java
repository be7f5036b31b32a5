package io.github.meltevan.flecs;
import java.lang.foreign.MemorySegment;

/**
 * Base for system builders. It holds the native system descriptor that each() fills in before
 * building.
 */
public abstract class SystemBuilderBase extends QueryTermBuilder<SystemBuilder> {
    /**
     * Native system descriptor. each() writes its run action here before build().
     */
    protected final MemorySegment desc;

    /**
     * Builds a system whose callback receives the iterator, the row index and thirty components per entity.
     * A component whose field is not set is passed as null.
     */
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X, Y, Z, AA, AB, AC, AD> FlecsSystem each(
            Class<A> ca, Class<B> cb, Class<C> cc, Class<D> cd, Class<E> ce_,
            Class<F> cf, Class<G> cg, Class<H> ch, Class<I> ci, Class<J> cj,
            Class<K> ck, Class<L> cl, Class<M> cm, Class<N> cn, Class<O> co,
            Class<P> cp, Class<Q> cq, Class<R> cr, Class<S> cs, Class<T> ct,
            Class<U> cu, Class<V> cv, Class<W> cw, Class<X> cx, Class<Y> cy,
            Class<Z> cz, Class<AA> caa, Class<AB> cab, Class<AC> cac, Class<AD> cad,
            Component30WithIterCallback<A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X, Y, Z, AA, AB, AC, AD> callback) {

            // Components are resolved from the registry when the system is built, not on each run.
            Component<A> c0 = this.world.componentRegistry().getComponent(ca);
            Component<B> c1 = this.world.componentRegistry().getComponent(cb);
            Component<C> c2 = this.world.componentRegistry().getComponent(cc);
            Component<D> c3 = this.world.componentRegistry().getComponent(cd);
            Component<E> c4 = this.world.componentRegistry().getComponent(ce_);
            Component<F> c5 = this.world.componentRegistry().getComponent(cf);
            Component<G> c6 = this.world.componentRegistry().getComponent(cg);
            Component<H> c7 = this.world.componentRegistry().getComponent(ch);
            Component<I> c8 = this.world.componentRegistry().getComponent(ci);
            Component<J> c9 = this.world.componentRegistry().getComponent(cj);
            Component<K> c10 = this.world.componentRegistry().getComponent(ck);
            Component<L> c11 = this.world.componentRegistry().getComponent(cl);
            Component<M> c12 = this.world.componentRegistry().getComponent(cm);
            Component<N> c13 = this.world.componentRegistry().getComponent(cn);
            Component<O> c14 = this.world.componentRegistry().getComponent(co);
            Component<P> c15 = this.world.componentRegistry().getComponent(cp);
            Component<Q> c16 = this.world.componentRegistry().getComponent(cq);
            Component<R> c17 = this.world.componentRegistry().getComponent(cr);
            Component<S> c18 = this.world.componentRegistry().getComponent(cs);
            Component<T> c19 = this.world.componentRegistry().getComponent(ct);
            Component<U> c20 = this.world.componentRegistry().getComponent(cu);
            Component<V> c21 = this.world.componentRegistry().getComponent(cv);
            Component<W> c22 = this.world.componentRegistry().getComponent(cw);
            Component<X> c23 = this.world.componentRegistry().getComponent(cx);
            Component<Y> c24 = this.world.componentRegistry().getComponent(cy);
            Component<Z> c25 = this.world.componentRegistry().getComponent(cz);
            Component<AA> c26 = this.world.componentRegistry().getComponent(caa);
            Component<AB> c27 = this.world.componentRegistry().getComponent(cab);
            Component<AC> c28 = this.world.componentRegistry().getComponent(cac);
            Component<AD> c29 = this.world.componentRegistry().getComponent(cad);

            // Sizes are read once here and captured by the run action. Each row offset is then a
            // multiplication with no registry lookup.
            long s0 = c0.size(); long s1 = c1.size(); long s2 = c2.size(); long s3 = c3.size();
            long s4 = c4.size(); long s5 = c5.size(); long s6 = c6.size(); long s7 = c7.size();
            long s8 = c8.size(); long s9 = c9.size(); long s10 = c10.size(); long s11 = c11.size();
            long s12 = c12.size(); long s13 = c13.size(); long s14 = c14.size(); long s15 = c15.size();
            long s16 = c16.size(); long s17 = c17.size(); long s18 = c18.size(); long s19 = c19.size();
            long s20 = c20.size(); long s21 = c21.size(); long s22 = c22.size(); long s23 = c23.size();
            long s24 = c24.size(); long s25 = c25.size(); long s26 = c26.size(); long s27 = c27.size();
            long s28 = c28.size(); long s29 = c29.size();

            // The run action drives the iteration itself, calling ecs_iter_next until it returns
            // false, so the callback sees every matched table batch. The stub is allocated in the
            // world's arena and lives as long as that arena.
            MemorySegment stub = ecs_run_action_t.allocate(it -> {
                while (flecs_h.ecs_iter_next(it)) {
                    // One iterator wrapper is made per batch and passed unchanged to every row of
                    // that batch.
                    var iter = this.iterFor(it);
                    // Field k is read with the size of the k-th class, so the classes must follow
                    // the order of the query terms. A mismatch would read another component's
                    // column with the wrong stride. The index is passed as a byte, so it only
                    // covers small field counts such as 0 to 29.
                    MemorySegment p0 = flecs_h.ecs_field_w_size(it, s0, (byte) 0);
                    MemorySegment p1 = flecs_h.ecs_field_w_size(it, s1, (byte) 1);
                    MemorySegment p2 = flecs_h.ecs_field_w_size(it, s2, (byte) 2);
                    MemorySegment p3 = flecs_h.ecs_field_w_size(it, s3, (byte) 3);
                    MemorySegment p4 = flecs_h.ecs_field_w_size(it, s4, (byte) 4);
                    MemorySegment p5 = flecs_h.ecs_field_w_size(it, s5, (byte) 5);
                    MemorySegment p6 = flecs_h.ecs_field_w_size(it, s6, (byte) 6);
                    MemorySegment p7 = flecs_h.ecs_field_w_size(it, s7, (byte) 7);
                    MemorySegment p8 = flecs_h.ecs_field_w_size(it, s8, (byte) 8);
                    MemorySegment p9 = flecs_h.ecs_field_w_size(it, s9, (byte) 9);
                    MemorySegment p10 = flecs_h.ecs_field_w_size(it, s10, (byte) 10);
                    MemorySegment p11 = flecs_h.ecs_field_w_size(it, s11, (byte) 11);
                    MemorySegment p12 = flecs_h.ecs_field_w_size(it, s12, (byte) 12);
                    MemorySegment p13 = flecs_h.ecs_field_w_size(it, s13, (byte) 13);
                    MemorySegment p14 = flecs_h.ecs_field_w_size(it, s14, (byte) 14);
                    MemorySegment p15 = flecs_h.ecs_field_w_size(it, s15, (byte) 15);
                    MemorySegment p16 = flecs_h.ecs_field_w_size(it, s16, (byte) 16);
                    MemorySegment p17 = flecs_h.ecs_field_w_size(it, s17, (byte) 17);
                    MemorySegment p18 = flecs_h.ecs_field_w_size(it, s18, (byte) 18);
                    MemorySegment p19 = flecs_h.ecs_field_w_size(it, s19, (byte) 19);
                    MemorySegment p20 = flecs_h.ecs_field_w_size(it, s20, (byte) 20);
                    MemorySegment p21 = flecs_h.ecs_field_w_size(it, s21, (byte) 21);
                    MemorySegment p22 = flecs_h.ecs_field_w_size(it, s22, (byte) 22);
                    MemorySegment p23 = flecs_h.ecs_field_w_size(it, s23, (byte) 23);
                    MemorySegment p24 = flecs_h.ecs_field_w_size(it, s24, (byte) 24);
                    MemorySegment p25 = flecs_h.ecs_field_w_size(it, s25, (byte) 25);
                    MemorySegment p26 = flecs_h.ecs_field_w_size(it, s26, (byte) 26);
                    MemorySegment p27 = flecs_h.ecs_field_w_size(it, s27, (byte) 27);
                    MemorySegment p28 = flecs_h.ecs_field_w_size(it, s28, (byte) 28);
                    MemorySegment p29 = flecs_h.ecs_field_w_size(it, s29, (byte) 29);
                    // Column pointers, the row count and the self flags are fetched once per
                    // batch, not per row. They hold only until the next ecs_iter_next call.
                    int count = ecs_iter_t.count(it);
                    // The self flag can differ from batch to batch, so it is queried again for
                    // each batch instead of once at build time.
                    boolean self0 = flecs_h.ecs_field_is_self(it, (byte) 0);
                    boolean self1 = flecs_h.ecs_field_is_self(it, (byte) 1);
                    boolean self2 = flecs_h.ecs_field_is_self(it, (byte) 2);
                    boolean self3 = flecs_h.ecs_field_is_self(it, (byte) 3);
                    boolean self4 = flecs_h.ecs_field_is_self(it, (byte) 4);
                    boolean self5 = flecs_h.ecs_field_is_self(it, (byte) 5);
                    boolean self6 = flecs_h.ecs_field_is_self(it, (byte) 6);
                    boolean self7 = flecs_h.ecs_field_is_self(it, (byte) 7);
                    boolean self8 = flecs_h.ecs_field_is_self(it, (byte) 8);
                    boolean self9 = flecs_h.ecs_field_is_self(it, (byte) 9);
                    boolean self10 = flecs_h.ecs_field_is_self(it, (byte) 10);
                    boolean self11 = flecs_h.ecs_field_is_self(it, (byte) 11);
                    boolean self12 = flecs_h.ecs_field_is_self(it, (byte) 12);
                    boolean self13 = flecs_h.ecs_field_is_self(it, (byte) 13);
                    boolean self14 = flecs_h.ecs_field_is_self(it, (byte) 14);
                    boolean self15 = flecs_h.ecs_field_is_self(it, (byte) 15);
                    boolean self16 = flecs_h.ecs_field_is_self(it, (byte) 16);
                    boolean self17 = flecs_h.ecs_field_is_self(it, (byte) 17);
                    boolean self18 = flecs_h.ecs_field_is_self(it, (byte) 18);
                    boolean self19 = flecs_h.ecs_field_is_self(it, (byte) 19);
                    boolean self20 = flecs_h.ecs_field_is_self(it, (byte) 20);
                    boolean self21 = flecs_h.ecs_field_is_self(it, (byte) 21);
                    boolean self22 = flecs_h.ecs_field_is_self(it, (byte) 22);
                    boolean self23 = flecs_h.ecs_field_is_self(it, (byte) 23);
                    boolean self24 = flecs_h.ecs_field_is_self(it, (byte) 24);
                    boolean self25 = flecs_h.ecs_field_is_self(it, (byte) 25);
                    boolean self26 = flecs_h.ecs_field_is_self(it, (byte) 26);
                    boolean self27 = flecs_h.ecs_field_is_self(it, (byte) 27);
                    boolean self28 = flecs_h.ecs_field_is_self(it, (byte) 28);
                    boolean self29 = flecs_h.ecs_field_is_self(it, (byte) 29);
                    for (int i = 0; i < count; i++) {
                        // A zero address means the field has no data for this batch, so the
                        // callback gets null instead of a read from an empty pointer. When a field
                        // is matched on the entity itself, each row has its own value at i times
                        // the size. Otherwise one value is shared by the whole batch and is read
                        // at offset 0. Example: with s0 = 8 and i = 3, a self field is read at
                        // offset 24 and a shared field at offset 0.
                        A comp0 = p0.address() == 0 ? null : c0.read(p0, (self0 ? i : 0) * s0);
                        B comp1 = p1.address() == 0 ? null : c1.read(p1, (self1 ? i : 0) * s1);
                        C comp2 = p2.address() == 0 ? null : c2.read(p2, (self2 ? i : 0) * s2);
                        D comp3 = p3.address() == 0 ? null : c3.read(p3, (self3 ? i : 0) * s3);
                        E comp4 = p4.address() == 0 ? null : c4.read(p4, (self4 ? i : 0) * s4);
                        F comp5 = p5.address() == 0 ? null : c5.read(p5, (self5 ? i : 0) * s5);
                        G comp6 = p6.address() == 0 ? null : c6.read(p6, (self6 ? i : 0) * s6);
                        H comp7 = p7.address() == 0 ? null : c7.read(p7, (self7 ? i : 0) * s7);
                        I comp8 = p8.address() == 0 ? null : c8.read(p8, (self8 ? i : 0) * s8);
                        J comp9 = p9.address() == 0 ? null : c9.read(p9, (self9 ? i : 0) * s9);
                        K comp10 = p10.address() == 0 ? null : c10.read(p10, (self10 ? i : 0) * s10);
                        L comp11 = p11.address() == 0 ? null : c11.read(p11, (self11 ? i : 0) * s11);
                        M comp12 = p12.address() == 0 ? null : c12.read(p12, (self12 ? i : 0) * s12);
                        N comp13 = p13.address() == 0 ? null : c13.read(p13, (self13 ? i : 0) * s13);
                        O comp14 = p14.address() == 0 ? null : c14.read(p14, (self14 ? i : 0) * s14);
                        P comp15 = p15.address() == 0 ? null : c15.read(p15, (self15 ? i : 0) * s15);
                        Q comp16 = p16.address() == 0 ? null : c16.read(p16, (self16 ? i : 0) * s16);
                        R comp17 = p17.address() == 0 ? null : c17.read(p17, (self17 ? i : 0) * s17);
                        S comp18 = p18.address() == 0 ? null : c18.read(p18, (self18 ? i : 0) * s18);
                        T comp19 = p19.address() == 0 ? null : c19.read(p19, (self19 ? i : 0) * s19);
                        U comp20 = p20.address() == 0 ? null : c20.read(p20, (self20 ? i : 0) * s20);
                        V comp21 = p21.address() == 0 ? null : c21.read(p21, (self21 ? i : 0) * s21);
                        W comp22 = p22.address() == 0 ? null : c22.read(p22, (self22 ? i : 0) * s22);
                        X comp23 = p23.address() == 0 ? null : c23.read(p23, (self23 ? i : 0) * s23);
                        Y comp24 = p24.address() == 0 ? null : c24.read(p24, (self24 ? i : 0) * s24);
                        Z comp25 = p25.address() == 0 ? null : c25.read(p25, (self25 ? i : 0) * s25);
                        AA comp26 = p26.address() == 0 ? null : c26.read(p26, (self26 ? i : 0) * s26);
                        AB comp27 = p27.address() == 0 ? null : c27.read(p27, (self27 ? i : 0) * s27);
                        AC comp28 = p28.address() == 0 ? null : c28.read(p28, (self28 ? i : 0) * s28);
                        AD comp29 = p29.address() == 0 ? null : c29.read(p29, (self29 ? i : 0) * s29);
                        // The row index i is relative to the current batch, not a global entity
                        // index.
                        callback.accept(iter, i, comp0, comp1, comp2, comp3, comp4,
                            comp5, comp6, comp7, comp8, comp9, comp10, comp11, comp12, comp13, comp14,
                            comp15, comp16, comp17, comp18, comp19, comp20, comp21, comp22, comp23,
                            comp24, comp25, comp26, comp27, comp28, comp29);
                    }
                }
            }, this.world.arena());

            // The run action is stored in the descriptor before build() is called on it.
            ecs_system_desc_t.run(this.desc, stub);
            return this.build();
        }

}
