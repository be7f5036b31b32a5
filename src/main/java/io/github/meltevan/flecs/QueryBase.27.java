package io.github.meltevan.flecs;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;

import static io.github.meltevan.flecs.flecs_h.*;

/**
 * Shared base for query wrappers: holds the owning world and the native query handle that every
 * iteration method runs against.
 */
public abstract class QueryBase {
    protected final World world;
    protected final MemorySegment querySeg;

    /**
     * Finds the first entity matching the predicate for 13 components.
     *
     * @param <A> first component type
     * @param <B> second component type
     * @param <C> third component type
     * @param <D> fourth component type
     * @param <E> fifth component type
     * @param <F> sixth component type
     * @param <G> seventh component type
     * @param <H> eighth component type
     * @param <I> ninth component type
     * @param <J> tenth component type
     * @param <K> eleventh component type
     * @param <L> twelfth component type
     * @param <M> thirteenth component type
     * @param cA first component class type
     * @param cB second component class type
     * @param cC third component class type
     * @param cD fourth component class type
     * @param cE fifth component class type
     * @param cF sixth component class type
     * @param cG seventh component class type
     * @param cH eighth component class type
     * @param cI ninth component class type
     * @param cJ tenth component class type
     * @param cK eleventh component class type
     * @param cL twelfth component class type
     * @param cM thirteenth component class type
     * @param p13 the predicate to test components
     * @return the entity ID if found, or 0 if not found
     */
    public <A, B, C, D, E, F, G, H, I, J, K, L, M> long find(Class<A> cA, Class<B> cB, Class<C> cC, Class<D> cD, Class<E> cE, Class<F> cF, Class<G> cG, Class<H> cH, Class<I> cI, Class<J> cJ, Class<K> cK, Class<L> cL, Class<M> cM, Component13Predicate<A, B, C, D, E, F, G, H, I, J, K, L, M> p13) {
        // Fails fast if the query was already destroyed, before any native iterator is created
        // over it.
        checkDestroyed();
        // The iterator struct lives in this confined arena, so it is freed when the try block ends
        // and must not be used after that or from another thread.
        try (Arena tmpArena = Arena.ofConfined()) {
            MemorySegment iter = ecs_query_iter(tmpArena, world.worldSeg(), this.querySeg);
            if (iter.address() == 0) {
                throw new IllegalStateException("ecs_query_iter returned a null iterator");
            }

            // Component classes map to query fields by position: cA is read as field 0, cB as
            // field 1 and so on. They must be passed in the same order as the query's terms, or
            // each field is read with another component's size and layout.
            Component<A> comp0 = world.componentRegistry().getComponent(cA);
            Component<B> comp1 = world.componentRegistry().getComponent(cB);
            Component<C> comp2 = world.componentRegistry().getComponent(cC);
            Component<D> comp3 = world.componentRegistry().getComponent(cD);
            Component<E> comp4 = world.componentRegistry().getComponent(cE);
            Component<F> comp5 = world.componentRegistry().getComponent(cF);
            Component<G> comp6 = world.componentRegistry().getComponent(cG);
            Component<H> comp7 = world.componentRegistry().getComponent(cH);
            Component<I> comp8 = world.componentRegistry().getComponent(cI);
            Component<J> comp9 = world.componentRegistry().getComponent(cJ);
            Component<K> comp10 = world.componentRegistry().getComponent(cK);
            Component<L> comp11 = world.componentRegistry().getComponent(cL);
            Component<M> comp12 = world.componentRegistry().getComponent(cM);

            // Sizes are fetched once, outside the loop, because each one serves both as the
            // expected field size and as the byte stride between rows.
            long s0 = comp0.size();
            long s1 = comp1.size();
            long s2 = comp2.size();
            long s3 = comp3.size();
            long s4 = comp4.size();
            long s5 = comp5.size();
            long s6 = comp6.size();
            long s7 = comp7.size();
            long s8 = comp8.size();
            long s9 = comp9.size();
            long s10 = comp10.size();
            long s11 = comp11.size();
            long s12 = comp12.size();

            while (ecs_iter_next(iter)) {
                MemorySegment entities = ecs_iter_t.entities(iter);
                MemorySegment d0 = ecs_field_w_size(iter, s0, (byte) 0);
                MemorySegment d1 = ecs_field_w_size(iter, s1, (byte) 1);
                MemorySegment d2 = ecs_field_w_size(iter, s2, (byte) 2);
                MemorySegment d3 = ecs_field_w_size(iter, s3, (byte) 3);
                MemorySegment d4 = ecs_field_w_size(iter, s4, (byte) 4);
                MemorySegment d5 = ecs_field_w_size(iter, s5, (byte) 5);
                MemorySegment d6 = ecs_field_w_size(iter, s6, (byte) 6);
                MemorySegment d7 = ecs_field_w_size(iter, s7, (byte) 7);
                MemorySegment d8 = ecs_field_w_size(iter, s8, (byte) 8);
                MemorySegment d9 = ecs_field_w_size(iter, s9, (byte) 9);
                MemorySegment d10 = ecs_field_w_size(iter, s10, (byte) 10);
                MemorySegment d11 = ecs_field_w_size(iter, s11, (byte) 11);
                MemorySegment d12 = ecs_field_w_size(iter, s12, (byte) 12);

                // count is the number of entity rows in this batch. A batch with zero rows runs no
                // predicate calls.
                int count = ecs_iter_t.count(iter);
                // A field that is not "self" comes from another entity rather than from each
                // matched row, so it holds a single value for the whole batch.
                boolean self0 = ecs_field_is_self(iter, (byte) 0);
                boolean self1 = ecs_field_is_self(iter, (byte) 1);
                boolean self2 = ecs_field_is_self(iter, (byte) 2);
                boolean self3 = ecs_field_is_self(iter, (byte) 3);
                boolean self4 = ecs_field_is_self(iter, (byte) 4);
                boolean self5 = ecs_field_is_self(iter, (byte) 5);
                boolean self6 = ecs_field_is_self(iter, (byte) 6);
                boolean self7 = ecs_field_is_self(iter, (byte) 7);
                boolean self8 = ecs_field_is_self(iter, (byte) 8);
                boolean self9 = ecs_field_is_self(iter, (byte) 9);
                boolean self10 = ecs_field_is_self(iter, (byte) 10);
                boolean self11 = ecs_field_is_self(iter, (byte) 11);
                boolean self12 = ecs_field_is_self(iter, (byte) 12);

                // Self fields are read at row i, e.g. size 12 and i = 3 gives byte offset 36.
                // Shared fields are always read at offset 0.
                for (int i = 0; i < count; i++) {
                    // A zero field address means the field has no data in this batch, so the
                    // predicate receives null for it and must handle null arguments.
                    A c0 = d0.address() == 0 ? null : comp0.read(d0, (self0 ? i : 0) * s0);
                    B c1 = d1.address() == 0 ? null : comp1.read(d1, (self1 ? i : 0) * s1);
                    C c2 = d2.address() == 0 ? null : comp2.read(d2, (self2 ? i : 0) * s2);
                    D c3 = d3.address() == 0 ? null : comp3.read(d3, (self3 ? i : 0) * s3);
                    E c4 = d4.address() == 0 ? null : comp4.read(d4, (self4 ? i : 0) * s4);
                    F c5 = d5.address() == 0 ? null : comp5.read(d5, (self5 ? i : 0) * s5);
                    G c6 = d6.address() == 0 ? null : comp6.read(d6, (self6 ? i : 0) * s6);
                    H c7 = d7.address() == 0 ? null : comp7.read(d7, (self7 ? i : 0) * s7);
                    I c8 = d8.address() == 0 ? null : comp8.read(d8, (self8 ? i : 0) * s8);
                    J c9 = d9.address() == 0 ? null : comp9.read(d9, (self9 ? i : 0) * s9);
                    K c10 = d10.address() == 0 ? null : comp10.read(d10, (self10 ? i : 0) * s10);
                    L c11 = d11.address() == 0 ? null : comp11.read(d11, (self11 ? i : 0) * s11);
                    M c12 = d12.address() == 0 ? null : comp12.read(d12, (self12 ? i : 0) * s12);

                    // The first row that passes ends the search. Later rows and batches are never
                    // tested.
                    if (p13.test(c0, c1, c2, c3, c4, c5, c6, c7, c8, c9, c10, c11, c12)) {
                        // Returning early leaves the iterator unfinished, so it is finalized here.
                        // When ecs_iter_next runs out on its own, the loop ends without this call.
                        ecs_iter_fini(iter);
                        // Entity ids are 64-bit values laid out one per row, in the same order as
                        // the component data.
                        return entities.getAtIndex(java.lang.foreign.ValueLayout.JAVA_LONG, i);
                    }
                }
            }
        }
        // 0 signals that no entity matched, including when the query matched nothing at all.
        return 0;
    }

    /**
     * Executes an action for 13 components using component views.
     *
     * @param <A> first component type
     * @param <B> second component type
     * @param <C> third component type
     * @param <D> fourth component type
     * @param <E> fifth component type
     * @param <F> sixth component type
     * @param <G> seventh component type
     * @param <H> eighth component type
     * @param <I> ninth component type
     * @param <J> tenth component type
     * @param <K> eleventh component type
     * @param <L> twelfth component type
     * @param <M> thirteenth component type
     * @param <VA> first component view type
     * @param <VB> second component view type
     * @param <VC> third component view type
     * @param <VD> fourth component view type
     * @param <VE> fifth component view type
     * @param <VF> sixth component view type
     * @param <VG> seventh component view type
     * @param <VH> eighth component view type
     * @param <VI> ninth component view type
     * @param <VJ> tenth component view type
     * @param <VK> eleventh component view type
     * @param <VL> twelfth component view type
     * @param <VM> thirteenth component view type
     * @param cA first component class type
     * @param cB second component class type
     * @param cC third component class type
     * @param cD fourth component class type
     * @param cE fifth component class type
     * @param cF sixth component class type
     * @param cG seventh component class type
     * @param cH eighth component class type
     * @param cI ninth component class type
     * @param cJ tenth component class type
     * @param cK eleventh component class type
     * @param cL twelfth component class type
     * @param cM thirteenth component class type
     * @param callback the component view callback
     */
    @SuppressWarnings("unchecked")
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, VA extends ComponentView, VB extends ComponentView, VC extends ComponentView, VD extends ComponentView, VE extends ComponentView, VF extends ComponentView, VG extends ComponentView, VH extends ComponentView, VI extends ComponentView, VJ extends ComponentView, VK extends ComponentView, VL extends ComponentView, VM extends ComponentView> void eachView(Class<A> cA, Class<B> cB, Class<C> cC, Class<D> cD, Class<E> cE, Class<F> cF, Class<G> cG, Class<H> cH, Class<I> cI, Class<J> cJ, Class<K> cK, Class<L> cL, Class<M> cM, ComponentView13Callback<VA, VB, VC, VD, VE, VF, VG, VH, VI, VJ, VK, VL, VM> callback) {
        // Fails fast if the query was already destroyed, before any native iterator is created
        // over it.
        checkDestroyed();
        try (Arena tmpArena = Arena.ofConfined()) {
            MemorySegment iter = ecs_query_iter(tmpArena, world.worldSeg(), this.querySeg);
            if (iter.address() == 0) {
                throw new IllegalStateException("ecs_query_iter returned a null iterator");
            }

            Component<?> comp0 = world.componentRegistry().getComponent(cA);
            Component<?> comp1 = world.componentRegistry().getComponent(cB);
            Component<?> comp2 = world.componentRegistry().getComponent(cC);
            Component<?> comp3 = world.componentRegistry().getComponent(cD);
            Component<?> comp4 = world.componentRegistry().getComponent(cE);
            Component<?> comp5 = world.componentRegistry().getComponent(cF);
            Component<?> comp6 = world.componentRegistry().getComponent(cG);
            Component<?> comp7 = world.componentRegistry().getComponent(cH);
            Component<?> comp8 = world.componentRegistry().getComponent(cI);
            Component<?> comp9 = world.componentRegistry().getComponent(cJ);
            Component<?> comp10 = world.componentRegistry().getComponent(cK);
            Component<?> comp11 = world.componentRegistry().getComponent(cL);
            Component<?> comp12 = world.componentRegistry().getComponent(cM);

            long s0 = comp0.size();
            long s1 = comp1.size();
            long s2 = comp2.size();
            long s3 = comp3.size();
            long s4 = comp4.size();
            long s5 = comp5.size();
            long s6 = comp6.size();
            long s7 = comp7.size();
            long s8 = comp8.size();
            long s9 = comp9.size();
            long s10 = comp10.size();
            long s11 = comp11.size();
            long s12 = comp12.size();

            // This is paired with exitIteration in the finally block, so the cache's iteration
            // state is restored even if the callback throws.
            world.viewCache().enterIteration();
            try {
                // Each view is acquired once and reused for every row. Its base address is moved
                // before each call, so a callback must not keep a view past its own invocation.
                // These casts are not checked here, so a view type that does not fit the component
                // class fails only where the callback uses it.
                VA c0 = (VA) world.viewCache().acquireComponentMutView(cA);
                VB c1 = (VB) world.viewCache().acquireComponentMutView(cB);
                VC c2 = (VC) world.viewCache().acquireComponentMutView(cC);
                VD c3 = (VD) world.viewCache().acquireComponentMutView(cD);
                VE c4 = (VE) world.viewCache().acquireComponentMutView(cE);
                VF c5 = (VF) world.viewCache().acquireComponentMutView(cF);
                VG c6 = (VG) world.viewCache().acquireComponentMutView(cG);
                VH c7 = (VH) world.viewCache().acquireComponentMutView(cH);
                VI c8 = (VI) world.viewCache().acquireComponentMutView(cI);
                VJ c9 = (VJ) world.viewCache().acquireComponentMutView(cJ);
                VK c10 = (VK) world.viewCache().acquireComponentMutView(cK);
                VL c11 = (VL) world.viewCache().acquireComponentMutView(cL);
                VM c12 = (VM) world.viewCache().acquireComponentMutView(cM);

                while (ecs_iter_next(iter)) {
                    long a0 = ecs_field_w_size(iter, s0, (byte) 0).address();
                    long a1 = ecs_field_w_size(iter, s1, (byte) 1).address();
                    long a2 = ecs_field_w_size(iter, s2, (byte) 2).address();
                    long a3 = ecs_field_w_size(iter, s3, (byte) 3).address();
                    long a4 = ecs_field_w_size(iter, s4, (byte) 4).address();
                    long a5 = ecs_field_w_size(iter, s5, (byte) 5).address();
                    long a6 = ecs_field_w_size(iter, s6, (byte) 6).address();
                    long a7 = ecs_field_w_size(iter, s7, (byte) 7).address();
                    long a8 = ecs_field_w_size(iter, s8, (byte) 8).address();
                    long a9 = ecs_field_w_size(iter, s9, (byte) 9).address();
                    long a10 = ecs_field_w_size(iter, s10, (byte) 10).address();
                    long a11 = ecs_field_w_size(iter, s11, (byte) 11).address();
                    long a12 = ecs_field_w_size(iter, s12, (byte) 12).address();

                    int count = ecs_iter_t.count(iter);
                    // A result with no table has no entity rows but still has field data, so the
                    // callback runs once for it instead of being skipped.
                    if (count == 0 && ecs_iter_t.table(iter).address() == 0) {
                        count = 1;
                    }

                    boolean self0 = ecs_field_is_self(iter, (byte) 0);
                    boolean self1 = ecs_field_is_self(iter, (byte) 1);
                    boolean self2 = ecs_field_is_self(iter, (byte) 2);
                    boolean self3 = ecs_field_is_self(iter, (byte) 3);
                    boolean self4 = ecs_field_is_self(iter, (byte) 4);
                    boolean self5 = ecs_field_is_self(iter, (byte) 5);
                    boolean self6 = ecs_field_is_self(iter, (byte) 6);
                    boolean self7 = ecs_field_is_self(iter, (byte) 7);
                    boolean self8 = ecs_field_is_self(iter, (byte) 8);
                    boolean self9 = ecs_field_is_self(iter, (byte) 9);
                    boolean self10 = ecs_field_is_self(iter, (byte) 10);
                    boolean self11 = ecs_field_is_self(iter, (byte) 11);
                    boolean self12 = ecs_field_is_self(iter, (byte) 12);

                    // Self fields advance by one component size per row, e.g. size 8 from address
                    // A puts row 2 at A + 16. Shared fields have step 0 and stay on the single
                    // value.
                    long step0 = self0 ? s0 : 0;
                    long base0 = a0;
                    // A shared field's address is the same for every row, so it is set once per
                    // batch rather than inside the row loop.
                    if (!self0) c0.setBaseAddress(a0);

                    long step1 = self1 ? s1 : 0;
                    long base1 = a1;
                    if (!self1) c1.setBaseAddress(a1);

                    long step2 = self2 ? s2 : 0;
                    long base2 = a2;
                    if (!self2) c2.setBaseAddress(a2);

                    long step3 = self3 ? s3 : 0;
                    long base3 = a3;
                    if (!self3) c3.setBaseAddress(a3);

                    long step4 = self4 ? s4 : 0;
                    long base4 = a4;
                    if (!self4) c4.setBaseAddress(a4);

                    long step5 = self5 ? s5 : 0;
                    long base5 = a5;
                    if (!self5) c5.setBaseAddress(a5);

                    long step6 = self6 ? s6 : 0;
                    long base6 = a6;
                    if (!self6) c6.setBaseAddress(a6);

                    long step7 = self7 ? s7 : 0;
                    long base7 = a7;
                    if (!self7) c7.setBaseAddress(a7);

                    long step8 = self8 ? s8 : 0;
                    long base8 = a8;
                    if (!self8) c8.setBaseAddress(a8);

                    long step9 = self9 ? s9 : 0;
                    long base9 = a9;
                    if (!self9) c9.setBaseAddress(a9);

                    long step10 = self10 ? s10 : 0;
                    long base10 = a10;
                    if (!self10) c10.setBaseAddress(a10);

                    long step11 = self11 ? s11 : 0;
                    long base11 = a11;
                    if (!self11) c11.setBaseAddress(a11);

                    long step12 = self12 ? s12 : 0;
                    long base12 = a12;
                    if (!self12) c12.setBaseAddress(a12);

                    for (int i = 0; i < count; i++) {
                        // Self views are repositioned before every call because they share one
                        // view object across all rows.
                        if (self0) c0.setBaseAddress(base0);
                        if (self1) c1.setBaseAddress(base1);
                        if (self2) c2.setBaseAddress(base2);
                        if (self3) c3.setBaseAddress(base3);
                        if (self4) c4.setBaseAddress(base4);
                        if (self5) c5.setBaseAddress(base5);
                        if (self6) c6.setBaseAddress(base6);
                        if (self7) c7.setBaseAddress(base7);
                        if (self8) c8.setBaseAddress(base8);
                        if (self9) c9.setBaseAddress(base9);
                        if (self10) c10.setBaseAddress(base10);
                        if (self11) c11.setBaseAddress(base11);
                        if (self12) c12.setBaseAddress(base12);

                        callback.accept(c0, c1, c2, c3, c4, c5, c6, c7, c8, c9, c10, c11, c12);

                        // Bases advance only after the callback, so row i always sees base + i *
                        // step.
                        base0 += step0; base1 += step1; base2 += step2; base3 += step3; base4 += step4;
                        base5 += step5; base6 += step6; base7 += step7; base8 += step8; base9 += step9;
                        base10 += step10; base11 += step11; base12 += step12;
                    }
                }
            } finally {
                world.viewCache().exitIteration();
            }
        }
    }

}
