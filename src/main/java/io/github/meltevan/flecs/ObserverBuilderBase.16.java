package io.github.meltevan.flecs;

import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;

// Overloads of each that register an observer callback over twelve component types
// and read each component per row.
@SuppressWarnings("unchecked")
public abstract class ObserverBuilderBase extends QueryTermBuilder<ObserverBuilder> {

    /**
     * Observer descriptor filled in by the builder. Each overload writes its callback into it just
     * before build().
     */
    protected final MemorySegment desc;

    /**
     * Registers a callback that gets the twelve components of each matched row, in the order the
     * classes are given. Class n is read from field n, so the classes must follow the order of the
     * terms added to this builder.
     */
    @SuppressWarnings("unchecked")
    public <A, B, C, D, E, F, G, H, I, J, K, L> Observer each(
            Class<A> classA, Class<B> classB, Class<C> classC, Class<D> classD,
            Class<E> classE, Class<F> classF, Class<G> classG, Class<H> classH,
            Class<I> classI, Class<J> classJ, Class<K> classK, Class<L> classL,
            Component12Callback<A, B, C, D, E, F, G, H, I, J, K, L> callback) {
        // Components and their sizes are looked up once, when the observer is registered. The
        // native callback only captures the results.
        Component<A> tA = world.componentRegistry().getComponent(classA);
        Component<B> tB = world.componentRegistry().getComponent(classB);
        Component<C> tC = world.componentRegistry().getComponent(classC);
        Component<D> tD = world.componentRegistry().getComponent(classD);
        Component<E> tE = world.componentRegistry().getComponent(classE);
        Component<F> tF = world.componentRegistry().getComponent(classF);
        Component<G> tG = world.componentRegistry().getComponent(classG);
        Component<H> tH = world.componentRegistry().getComponent(classH);
        Component<I> tI = world.componentRegistry().getComponent(classI);
        Component<J> tJ = world.componentRegistry().getComponent(classJ);
        Component<K> tK = world.componentRegistry().getComponent(classK);
        Component<L> tL = world.componentRegistry().getComponent(classL);
        // Each byte size is passed to ecs_field_w_size and also used as the row stride. For
        // example, with sA = 12, row 3 of a self field starts at byte 36.
        long sA = tA.size(), sB = tB.size(), sC = tC.size(), sD = tD.size(),
             sE = tE.size(), sF = tF.size(), sG = tG.size(), sH = tH.size(),
             sI = tI.size(), sJ = tJ.size(), sK = tK.size(), sL = tL.size();
        // The upcall stub is allocated in the world's arena, so it stays callable only as long as
        // that arena is open. It keeps the components and the callback reachable.
        MemorySegment stub = ecs_iter_action_t.allocate(it -> {
            // Field index n is the nth query term. An absent optional term comes back as a segment
            // at address 0.
            MemorySegment f0  = flecs_h.ecs_field_w_size(it, sA, (byte) 0);
            MemorySegment f1  = flecs_h.ecs_field_w_size(it, sB, (byte) 1);
            MemorySegment f2  = flecs_h.ecs_field_w_size(it, sC, (byte) 2);
            MemorySegment f3  = flecs_h.ecs_field_w_size(it, sD, (byte) 3);
            MemorySegment f4  = flecs_h.ecs_field_w_size(it, sE, (byte) 4);
            MemorySegment f5  = flecs_h.ecs_field_w_size(it, sF, (byte) 5);
            MemorySegment f6  = flecs_h.ecs_field_w_size(it, sG, (byte) 6);
            MemorySegment f7  = flecs_h.ecs_field_w_size(it, sH, (byte) 7);
            MemorySegment f8  = flecs_h.ecs_field_w_size(it, sI, (byte) 8);
            MemorySegment f9  = flecs_h.ecs_field_w_size(it, sJ, (byte) 9);
            MemorySegment f10 = flecs_h.ecs_field_w_size(it, sK, (byte) 10);
            MemorySegment f11 = flecs_h.ecs_field_w_size(it, sL, (byte) 11);
            int count = ecs_iter_t.count(it);
            // When there are no rows and no table, count is raised to 1 so the callback still runs
            // once. Only this overload does that. The other two skip the loop whenever count is 0.
            if (count == 0) {
                MemorySegment tbl = ecs_iter_t.table(it);
                if (tbl.address() == 0) count = 1;
            }
            // Whether a field is self is checked on every invocation. It can differ per matched
            // table, for example when one table matches a term on the entity itself and another
            // matches it through traversal.
            boolean s0  = flecs_h.ecs_field_is_self(it, (byte) 0);
            boolean s1  = flecs_h.ecs_field_is_self(it, (byte) 1);
            boolean s2  = flecs_h.ecs_field_is_self(it, (byte) 2);
            boolean s3  = flecs_h.ecs_field_is_self(it, (byte) 3);
            boolean s4  = flecs_h.ecs_field_is_self(it, (byte) 4);
            boolean s5  = flecs_h.ecs_field_is_self(it, (byte) 5);
            boolean s6  = flecs_h.ecs_field_is_self(it, (byte) 6);
            boolean s7  = flecs_h.ecs_field_is_self(it, (byte) 7);
            boolean s8  = flecs_h.ecs_field_is_self(it, (byte) 8);
            boolean s9  = flecs_h.ecs_field_is_self(it, (byte) 9);
            boolean s10 = flecs_h.ecs_field_is_self(it, (byte) 10);
            boolean s11 = flecs_h.ecs_field_is_self(it, (byte) 11);
            // Fields at address 0 become null arguments, so the callback must accept null for
            // optional terms.
            for (int i = 0; i < count; i++) {
                // A self field holds one value per row at offset i * size. A non-self field holds
                // a single shared value at offset 0 that every row sees. For example, with sA = 8,
                // row 5 reads offset 40 when self and offset 0 when not.
                A o0  = f0.address()  == 0 ? null : tA.read(f0,  (s0  ? i : 0) * sA);
                B o1  = f1.address()  == 0 ? null : tB.read(f1,  (s1  ? i : 0) * sB);
                C o2  = f2.address()  == 0 ? null : tC.read(f2,  (s2  ? i : 0) * sC);
                D o3  = f3.address()  == 0 ? null : tD.read(f3,  (s3  ? i : 0) * sD);
                E o4  = f4.address()  == 0 ? null : tE.read(f4,  (s4  ? i : 0) * sE);
                F o5  = f5.address()  == 0 ? null : tF.read(f5,  (s5  ? i : 0) * sF);
                G o6  = f6.address()  == 0 ? null : tG.read(f6,  (s6  ? i : 0) * sG);
                H o7  = f7.address()  == 0 ? null : tH.read(f7,  (s7  ? i : 0) * sH);
                I o8  = f8.address()  == 0 ? null : tI.read(f8,  (s8  ? i : 0) * sI);
                J o9  = f9.address()  == 0 ? null : tJ.read(f9,  (s9  ? i : 0) * sJ);
                K o10 = f10.address() == 0 ? null : tK.read(f10, (s10 ? i : 0) * sK);
                L o11 = f11.address() == 0 ? null : tL.read(f11, (s11 ? i : 0) * sL);
                callback.accept(o0, o1, o2, o3, o4, o5, o6, o7, o8, o9, o10, o11);
            }
        }, world.arena());
        // The callback has to be in the descriptor before build() reads it. Calling build() first
        // would create an observer without this action.
        ecs_observer_desc_t.callback(desc, stub);
        return build();
    }

    /**
     * Same as the plain overload, but it also passes the id of each row's entity. It has no
     * zero-count adjustment, so with count 0 the callback is never called.
     */
    @SuppressWarnings("unchecked")
    public <A, B, C, D, E, F, G, H, I, J, K, L> Observer each(
            Class<A> classA, Class<B> classB, Class<C> classC, Class<D> classD,
            Class<E> classE, Class<F> classF, Class<G> classG, Class<H> classH,
            Class<I> classI, Class<J> classJ, Class<K> classK, Class<L> classL,
            Component12WithEntityCallback<A, B, C, D, E, F, G, H, I, J, K, L> callback) {
        Component<A> tA = world.componentRegistry().getComponent(classA);
        Component<B> tB = world.componentRegistry().getComponent(classB);
        Component<C> tC = world.componentRegistry().getComponent(classC);
        Component<D> tD = world.componentRegistry().getComponent(classD);
        Component<E> tE = world.componentRegistry().getComponent(classE);
        Component<F> tF = world.componentRegistry().getComponent(classF);
        Component<G> tG = world.componentRegistry().getComponent(classG);
        Component<H> tH = world.componentRegistry().getComponent(classH);
        Component<I> tI = world.componentRegistry().getComponent(classI);
        Component<J> tJ = world.componentRegistry().getComponent(classJ);
        Component<K> tK = world.componentRegistry().getComponent(classK);
        Component<L> tL = world.componentRegistry().getComponent(classL);
        long sA = tA.size(), sB = tB.size(), sC = tC.size(), sD = tD.size(),
             sE = tE.size(), sF = tF.size(), sG = tG.size(), sH = tH.size(),
             sI = tI.size(), sJ = tJ.size(), sK = tK.size(), sL = tL.size();
        MemorySegment stub = ecs_iter_action_t.allocate(it -> {
            // The entities array is indexed by the same row index i as the self fields. Only the
            // first count entries are read.
            MemorySegment entities = ecs_iter_t.entities(it);
            MemorySegment f0  = flecs_h.ecs_field_w_size(it, sA, (byte) 0);
            MemorySegment f1  = flecs_h.ecs_field_w_size(it, sB, (byte) 1);
            MemorySegment f2  = flecs_h.ecs_field_w_size(it, sC, (byte) 2);
            MemorySegment f3  = flecs_h.ecs_field_w_size(it, sD, (byte) 3);
            MemorySegment f4  = flecs_h.ecs_field_w_size(it, sE, (byte) 4);
            MemorySegment f5  = flecs_h.ecs_field_w_size(it, sF, (byte) 5);
            MemorySegment f6  = flecs_h.ecs_field_w_size(it, sG, (byte) 6);
            MemorySegment f7  = flecs_h.ecs_field_w_size(it, sH, (byte) 7);
            MemorySegment f8  = flecs_h.ecs_field_w_size(it, sI, (byte) 8);
            MemorySegment f9  = flecs_h.ecs_field_w_size(it, sJ, (byte) 9);
            MemorySegment f10 = flecs_h.ecs_field_w_size(it, sK, (byte) 10);
            MemorySegment f11 = flecs_h.ecs_field_w_size(it, sL, (byte) 11);
            int count = ecs_iter_t.count(it);
            boolean s0  = flecs_h.ecs_field_is_self(it, (byte) 0);
            boolean s1  = flecs_h.ecs_field_is_self(it, (byte) 1);
            boolean s2  = flecs_h.ecs_field_is_self(it, (byte) 2);
            boolean s3  = flecs_h.ecs_field_is_self(it, (byte) 3);
            boolean s4  = flecs_h.ecs_field_is_self(it, (byte) 4);
            boolean s5  = flecs_h.ecs_field_is_self(it, (byte) 5);
            boolean s6  = flecs_h.ecs_field_is_self(it, (byte) 6);
            boolean s7  = flecs_h.ecs_field_is_self(it, (byte) 7);
            boolean s8  = flecs_h.ecs_field_is_self(it, (byte) 8);
            boolean s9  = flecs_h.ecs_field_is_self(it, (byte) 9);
            boolean s10 = flecs_h.ecs_field_is_self(it, (byte) 10);
            boolean s11 = flecs_h.ecs_field_is_self(it, (byte) 11);
            for (int i = 0; i < count; i++) {
                // Entity ids are 64-bit values, read here as JAVA_LONG at index i.
                long entity = entities.getAtIndex(ValueLayout.JAVA_LONG, i);
                A o0  = f0.address()  == 0 ? null : tA.read(f0,  (s0  ? i : 0) * sA);
                B o1  = f1.address()  == 0 ? null : tB.read(f1,  (s1  ? i : 0) * sB);
                C o2  = f2.address()  == 0 ? null : tC.read(f2,  (s2  ? i : 0) * sC);
                D o3  = f3.address()  == 0 ? null : tD.read(f3,  (s3  ? i : 0) * sD);
                E o4  = f4.address()  == 0 ? null : tE.read(f4,  (s4  ? i : 0) * sE);
                F o5  = f5.address()  == 0 ? null : tF.read(f5,  (s5  ? i : 0) * sF);
                G o6  = f6.address()  == 0 ? null : tG.read(f6,  (s6  ? i : 0) * sG);
                H o7  = f7.address()  == 0 ? null : tH.read(f7,  (s7  ? i : 0) * sH);
                I o8  = f8.address()  == 0 ? null : tI.read(f8,  (s8  ? i : 0) * sI);
                J o9  = f9.address()  == 0 ? null : tJ.read(f9,  (s9  ? i : 0) * sJ);
                K o10 = f10.address() == 0 ? null : tK.read(f10, (s10 ? i : 0) * sK);
                L o11 = f11.address() == 0 ? null : tL.read(f11, (s11 ? i : 0) * sL);
                callback.accept(entity, o0, o1, o2, o3, o4, o5, o6, o7, o8, o9, o10, o11);
            }
        }, world.arena());
        ecs_observer_desc_t.callback(desc, stub);
        return build();
    }

    /**
     * Same as the plain overload, but it passes an Iter wrapper and the row index instead of the
     * entity. With count 0 the callback is never called.
     */
    @SuppressWarnings("unchecked")
    public <A, B, C, D, E, F, G, H, I, J, K, L> Observer each(
            Class<A> classA, Class<B> classB, Class<C> classC, Class<D> classD,
            Class<E> classE, Class<F> classF, Class<G> classG, Class<H> classH,
            Class<I> classI, Class<J> classJ, Class<K> classK, Class<L> classL,
            Component12WithIterCallback<A, B, C, D, E, F, G, H, I, J, K, L> callback) {
        Component<A> tA = world.componentRegistry().getComponent(classA);
        Component<B> tB = world.componentRegistry().getComponent(classB);
        Component<C> tC = world.componentRegistry().getComponent(classC);
        Component<D> tD = world.componentRegistry().getComponent(classD);
        Component<E> tE = world.componentRegistry().getComponent(classE);
        Component<F> tF = world.componentRegistry().getComponent(classF);
        Component<G> tG = world.componentRegistry().getComponent(classG);
        Component<H> tH = world.componentRegistry().getComponent(classH);
        Component<I> tI = world.componentRegistry().getComponent(classI);
        Component<J> tJ = world.componentRegistry().getComponent(classJ);
        Component<K> tK = world.componentRegistry().getComponent(classK);
        Component<L> tL = world.componentRegistry().getComponent(classL);
        long sA = tA.size(), sB = tB.size(), sC = tC.size(), sD = tD.size(),
             sE = tE.size(), sF = tF.size(), sG = tG.size(), sH = tH.size(),
             sI = tI.size(), sJ = tJ.size(), sK = tK.size(), sL = tL.size();
        MemorySegment stub = ecs_iter_action_t.allocate(it -> {
            // One Iter wraps this native iterator for the whole invocation, and every row shares
            // it. Together with i, the callback can reach per-row data beyond the twelve fields.
            Iter iter = iterFor(it);
            MemorySegment f0  = flecs_h.ecs_field_w_size(it, sA, (byte) 0);
            MemorySegment f1  = flecs_h.ecs_field_w_size(it, sB, (byte) 1);
            MemorySegment f2  = flecs_h.ecs_field_w_size(it, sC, (byte) 2);
            MemorySegment f3  = flecs_h.ecs_field_w_size(it, sD, (byte) 3);
            MemorySegment f4  = flecs_h.ecs_field_w_size(it, sE, (byte) 4);
            MemorySegment f5  = flecs_h.ecs_field_w_size(it, sF, (byte) 5);
            MemorySegment f6  = flecs_h.ecs_field_w_size(it, sG, (byte) 6);
            MemorySegment f7  = flecs_h.ecs_field_w_size(it, sH, (byte) 7);
            MemorySegment f8  = flecs_h.ecs_field_w_size(it, sI, (byte) 8);
            MemorySegment f9  = flecs_h.ecs_field_w_size(it, sJ, (byte) 9);
            MemorySegment f10 = flecs_h.ecs_field_w_size(it, sK, (byte) 10);
            MemorySegment f11 = flecs_h.ecs_field_w_size(it, sL, (byte) 11);
            int count = ecs_iter_t.count(it);
            boolean s0  = flecs_h.ecs_field_is_self(it, (byte) 0);
            boolean s1  = flecs_h.ecs_field_is_self(it, (byte) 1);
            boolean s2  = flecs_h.ecs_field_is_self(it, (byte) 2);
            boolean s3  = flecs_h.ecs_field_is_self(it, (byte) 3);
            boolean s4  = flecs_h.ecs_field_is_self(it, (byte) 4);
            boolean s5  = flecs_h.ecs_field_is_self(it, (byte) 5);
            boolean s6  = flecs_h.ecs_field_is_self(it, (byte) 6);
            boolean s7  = flecs_h.ecs_field_is_self(it, (byte) 7);
            boolean s8  = flecs_h.ecs_field_is_self(it, (byte) 8);
            boolean s9  = flecs_h.ecs_field_is_self(it, (byte) 9);
            boolean s10 = flecs_h.ecs_field_is_self(it, (byte) 10);
            boolean s11 = flecs_h.ecs_field_is_self(it, (byte) 11);
            for (int i = 0; i < count; i++) {
                A o0  = f0.address()  == 0 ? null : tA.read(f0,  (s0  ? i : 0) * sA);
                B o1  = f1.address()  == 0 ? null : tB.read(f1,  (s1  ? i : 0) * sB);
                C o2  = f2.address()  == 0 ? null : tC.read(f2,  (s2  ? i : 0) * sC);
                D o3  = f3.address()  == 0 ? null : tD.read(f3,  (s3  ? i : 0) * sD);
                E o4  = f4.address()  == 0 ? null : tE.read(f4,  (s4  ? i : 0) * sE);
                F o5  = f5.address()  == 0 ? null : tF.read(f5,  (s5  ? i : 0) * sF);
                G o6  = f6.address()  == 0 ? null : tG.read(f6,  (s6  ? i : 0) * sG);
                H o7  = f7.address()  == 0 ? null : tH.read(f7,  (s7  ? i : 0) * sH);
                I o8  = f8.address()  == 0 ? null : tI.read(f8,  (s8  ? i : 0) * sI);
                J o9  = f9.address()  == 0 ? null : tJ.read(f9,  (s9  ? i : 0) * sJ);
                K o10 = f10.address() == 0 ? null : tK.read(f10, (s10 ? i : 0) * sK);
                L o11 = f11.address() == 0 ? null : tL.read(f11, (s11 ? i : 0) * sL);
                // The row index i is passed alongside iter because iter alone does not identify
                // which row is being visited.
                callback.accept(iter, i, o0, o1, o2, o3, o4, o5, o6, o7, o8, o9, o10, o11);
            }
        }, world.arena());
        ecs_observer_desc_t.callback(desc, stub);
        return build();
    }
}
