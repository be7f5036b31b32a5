package io.github.meltevan.flecs;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;

/**
 * Abstract base class that provides common query functionality.
 */
public abstract class QueryBase {

    protected final World world;
    protected final MemorySegment querySeg;

    /**
     * Finds the first entity that matches the query and satisfies the given predicate.
     *
     * <p>The iteration stops at the first match. A component whose field is not set
     * for the current table is passed to the predicate as {@code null}.</p>
     *
     * @return the id of the first matching entity, or {@code 0} if none matches
     */
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P> long find(
            Class<A> componentClassA, Class<B> componentClassB, Class<C> componentClassC, Class<D> componentClassD,
            Class<E> componentClassE, Class<F> componentClassF, Class<G> componentClassG, Class<H> componentClassH,
            Class<I> componentClassI, Class<J> componentClassJ, Class<K> componentClassK, Class<L> componentClassL,
            Class<M> componentClassM, Class<N> componentClassN, Class<O> componentClassO, Class<P> componentClassP,
            Component16Predicate<A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P> predicate) {
        // Fails early if the query or world has been torn down, before querySeg is passed to
        // native code.
        checkDestroyed();

        // The iterator struct lives in this confined arena. It is freed when the try block exits,
        // so iterSeg must not escape this method or be used from another thread.
        try (Arena tmpArena = Arena.ofConfined()) {
            MemorySegment iterSeg = flecs_h.ecs_query_iter(tmpArena, world.worldSeg(), querySeg);
            if (iterSeg.address() == 0) {
                throw new IllegalStateException("ecs_query_iter returned a null iterator");
            }

            // Components and their sizes are resolved once before iterating. The same size is then
            // used to fetch each field and to compute each row offset.
            Component<A> c1 = world.componentRegistry().getComponent(componentClassA); long s1 = c1.size();
            Component<B> c2 = world.componentRegistry().getComponent(componentClassB); long s2 = c2.size();
            Component<C> c3 = world.componentRegistry().getComponent(componentClassC); long s3 = c3.size();
            Component<D> c4 = world.componentRegistry().getComponent(componentClassD); long s4 = c4.size();
            Component<E> c5 = world.componentRegistry().getComponent(componentClassE); long s5 = c5.size();
            Component<F> c6 = world.componentRegistry().getComponent(componentClassF); long s6 = c6.size();
            Component<G> c7 = world.componentRegistry().getComponent(componentClassG); long s7 = c7.size();
            Component<H> c8 = world.componentRegistry().getComponent(componentClassH); long s8 = c8.size();
            Component<I> c9 = world.componentRegistry().getComponent(componentClassI); long s9 = c9.size();
            Component<J> c10 = world.componentRegistry().getComponent(componentClassJ); long s10 = c10.size();
            Component<K> c11 = world.componentRegistry().getComponent(componentClassK); long s11 = c11.size();
            Component<L> c12 = world.componentRegistry().getComponent(componentClassL); long s12 = c12.size();
            Component<M> c13 = world.componentRegistry().getComponent(componentClassM); long s13 = c13.size();
            Component<N> c14 = world.componentRegistry().getComponent(componentClassN); long s14 = c14.size();
            Component<O> c15 = world.componentRegistry().getComponent(componentClassO); long s15 = c15.size();
            Component<P> c16 = world.componentRegistry().getComponent(componentClassP); long s16 = c16.size();

            // Each step yields one matched table, and its fields and count are valid only until
            // the next call.
            while (flecs_h.ecs_iter_next(iterSeg)) {
                MemorySegment entities = ecs_iter_t.entities(iterSeg);

                // Field indexes follow the parameter order, so componentClassA must be the query's
                // term 0, B term 1, and so on up to P as term 15. A mismatch would read the wrong
                // column with the wrong size.
                MemorySegment seg1 = flecs_h.ecs_field_w_size(iterSeg, s1, (byte) 0);
                MemorySegment seg2 = flecs_h.ecs_field_w_size(iterSeg, s2, (byte) 1);
                MemorySegment seg3 = flecs_h.ecs_field_w_size(iterSeg, s3, (byte) 2);
                MemorySegment seg4 = flecs_h.ecs_field_w_size(iterSeg, s4, (byte) 3);
                MemorySegment seg5 = flecs_h.ecs_field_w_size(iterSeg, s5, (byte) 4);
                MemorySegment seg6 = flecs_h.ecs_field_w_size(iterSeg, s6, (byte) 5);
                MemorySegment seg7 = flecs_h.ecs_field_w_size(iterSeg, s7, (byte) 6);
                MemorySegment seg8 = flecs_h.ecs_field_w_size(iterSeg, s8, (byte) 7);
                MemorySegment seg9 = flecs_h.ecs_field_w_size(iterSeg, s9, (byte) 8);
                MemorySegment seg10 = flecs_h.ecs_field_w_size(iterSeg, s10, (byte) 9);
                MemorySegment seg11 = flecs_h.ecs_field_w_size(iterSeg, s11, (byte) 10);
                MemorySegment seg12 = flecs_h.ecs_field_w_size(iterSeg, s12, (byte) 11);
                MemorySegment seg13 = flecs_h.ecs_field_w_size(iterSeg, s13, (byte) 12);
                MemorySegment seg14 = flecs_h.ecs_field_w_size(iterSeg, s14, (byte) 13);
                MemorySegment seg15 = flecs_h.ecs_field_w_size(iterSeg, s15, (byte) 14);
                MemorySegment seg16 = flecs_h.ecs_field_w_size(iterSeg, s16, (byte) 15);

                // Every field and entity index below must stay under this table's count.
                int count = ecs_iter_t.count(iterSeg);
                
                // Fields not owned by the entity itself are shared and read from index 0
                boolean isSelf1 = flecs_h.ecs_field_is_self(iterSeg, (byte) 0);
                boolean isSelf2 = flecs_h.ecs_field_is_self(iterSeg, (byte) 1);
                boolean isSelf3 = flecs_h.ecs_field_is_self(iterSeg, (byte) 2);
                boolean isSelf4 = flecs_h.ecs_field_is_self(iterSeg, (byte) 3);
                boolean isSelf5 = flecs_h.ecs_field_is_self(iterSeg, (byte) 4);
                boolean isSelf6 = flecs_h.ecs_field_is_self(iterSeg, (byte) 5);
                boolean isSelf7 = flecs_h.ecs_field_is_self(iterSeg, (byte) 6);
                boolean isSelf8 = flecs_h.ecs_field_is_self(iterSeg, (byte) 7);
                boolean isSelf9 = flecs_h.ecs_field_is_self(iterSeg, (byte) 8);
                boolean isSelf10 = flecs_h.ecs_field_is_self(iterSeg, (byte) 9);
                boolean isSelf11 = flecs_h.ecs_field_is_self(iterSeg, (byte) 10);
                boolean isSelf12 = flecs_h.ecs_field_is_self(iterSeg, (byte) 11);
                boolean isSelf13 = flecs_h.ecs_field_is_self(iterSeg, (byte) 12);
                boolean isSelf14 = flecs_h.ecs_field_is_self(iterSeg, (byte) 13);
                boolean isSelf15 = flecs_h.ecs_field_is_self(iterSeg, (byte) 14);
                boolean isSelf16 = flecs_h.ecs_field_is_self(iterSeg, (byte) 15);

                for (int idx = 0; idx < count; idx++) {
                    // Byte offset is row times component size. For example, size 8 at idx 3 gives
                    // offset 24, while a shared field always reads offset 0. A zero address means
                    // the field is not set for this table, so the predicate gets null.
                    A v1 = seg1.address() == 0 ? null : c1.read(seg1, (isSelf1 ? idx : 0) * s1);
                    B v2 = seg2.address() == 0 ? null : c2.read(seg2, (isSelf2 ? idx : 0) * s2);
                    C v3 = seg3.address() == 0 ? null : c3.read(seg3, (isSelf3 ? idx : 0) * s3);
                    D v4 = seg4.address() == 0 ? null : c4.read(seg4, (isSelf4 ? idx : 0) * s4);
                    E v5 = seg5.address() == 0 ? null : c5.read(seg5, (isSelf5 ? idx : 0) * s5);
                    F v6 = seg6.address() == 0 ? null : c6.read(seg6, (isSelf6 ? idx : 0) * s6);
                    G v7 = seg7.address() == 0 ? null : c7.read(seg7, (isSelf7 ? idx : 0) * s7);
                    H v8 = seg8.address() == 0 ? null : c8.read(seg8, (isSelf8 ? idx : 0) * s8);
                    I v9 = seg9.address() == 0 ? null : c9.read(seg9, (isSelf9 ? idx : 0) * s9);
                    J v10 = seg10.address() == 0 ? null : c10.read(seg10, (isSelf10 ? idx : 0) * s10);
                    K v11 = seg11.address() == 0 ? null : c11.read(seg11, (isSelf11 ? idx : 0) * s11);
                    L v12 = seg12.address() == 0 ? null : c12.read(seg12, (isSelf12 ? idx : 0) * s12);
                    M v13 = seg13.address() == 0 ? null : c13.read(seg13, (isSelf13 ? idx : 0) * s13);
                    N v14 = seg14.address() == 0 ? null : c14.read(seg14, (isSelf14 ? idx : 0) * s14);
                    O v15 = seg15.address() == 0 ? null : c15.read(seg15, (isSelf15 ? idx : 0) * s15);
                    P v16 = seg16.address() == 0 ? null : c16.read(seg16, (isSelf16 ? idx : 0) * s16);
                    
                    if (predicate.test(v1, v2, v3, v4, v5, v6, v7, v8, v9, v10, v11, v12, v13, v14, v15, v16)) {
                        // Stopping before ecs_iter_next has returned false leaves the iterator
                        // open, so it is finalized here. When the loop runs out, the exhausted
                        // iterator has already been finalized and no second call is made.
                        flecs_h.ecs_iter_fini(iterSeg);
                        // Entity ids are stored as 64-bit values, one per row, in the same order
                        // as the field rows.
                        return entities.getAtIndex(ValueLayout.JAVA_LONG, idx);
                    }
                }
            }
            // 0 is the no-match result, also returned when the query matches no tables at all.
            return 0;
        }
    }
}
